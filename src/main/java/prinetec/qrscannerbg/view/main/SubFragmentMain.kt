/*
 * SubFragmentMain drives FragmentMain's views from one scanned string whose fields are split by
 * semicolons, prints that string as a label, and reports actions to a server. setString stores the
 * string, shows or hides the extra options by a case-insensitive "MAG" prefix, and then fills the
 * views through updateInterface. The buttons wired in init read the stored string when clicked.
 * printAll either prints once or hands a batch to WindowPrintArray, whose callbacks come back to
 * print and sendDataToServer. Failed server sends are saved to the session's reserve database.
 */
package prinetec.qrscannerbg.view.main

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import android.widget.Toast
import prinetec.qrscannerbg.data.reserve.Reserve
import prinetec.qrscannerbg.system.Session
import prinetec.qrscannerbg.view.base.PopupFragmentDialog

/**
 * Holds no views of its own; every view, the printer model, the session and the last location are
 * reached through fMain.
 */
class SubFragmentMain(val fMain: FragmentMain)
{


    private lateinit var popupWindow: PopupFragmentDialog
    val textPaint = Paint()
    /**
     * The string every button acts on; it starts empty until setString is called.
     */
    var printString = ""


    /**
     * The prefix test ignores case, so "mag;..." shows dubleOptions as well as "MAG;...".
     */
    fun setString(string: String)
    {
        printString = string
        val pString = string.toUpperCase()
        if(pString.startsWith("MAG"))
        {
            fMain.dubleOptions.visibility = View.VISIBLE
        }
        else
        {
            fMain.dubleOptions.visibility = View.GONE
        }
        updateInterface()
    }

    /**
     * Runs at construction, so fMain's buttons must already exist; the listeners read printString
     * at click time and use the latest string.
     */
    init
    {
        textPaint.textSize = 23f
        textPaint.strokeWidth = 1.0f
        textPaint.style = Paint.Style.FILL_AND_STROKE
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        textPaint.color = Color.BLACK
        fMain.buttonPrint.setOnClickListener {printAll()}
        fMain.buttonMount.setOnClickListener {
            sendDataToServer("mount", printString)
        }

        fMain.buttonUnmount.setOnClickListener { sendDataToServer("unmount", printString) }

    }


    /**
     * Strings starting with "ASTRO" in any case skip the count fields and the batch window.
     */
    fun printAll()
    {
        val pString = printString.toUpperCase()
        if(pString.startsWith("ASTRO"))
        {
            print(printString)
            sendDataToServer("print", printString)
            return
        }
        // toInt throws NumberFormatException if either count field is empty or not a whole
        // number; a serial that is no number, such as a MAC-like third field, counts as 0.
        val count = fMain.uniqeCount.text.toString().toInt()
        val copyCount = fMain.copyCount.text.toString().toInt()
        val serialIncrement = fMain.serialInc.text.toString().toIntOrNull() ?: 0
        // The field's length is taken, but the two checks leave symbCount at 5 for any length.
        var symbCount = fMain.serialInc.text.toString().length
        if(symbCount < 5)symbCount = 5
        if(symbCount > 5)symbCount = 5
            // Only a count above 1 opens the batch window; a count of 1, 0 or less prints the
            // string once.
            if(count > 1)
            {

                popupWindow = WindowPrintArray(fMain.context!!)
                (popupWindow as WindowPrintArray).setup(this.printString, count, copyCount, serialIncrement, symbCount)
                (popupWindow as WindowPrintArray).let { it.showFragment()
                    it.events = printArrayWindowEvents
                }
                return
            }
            print(printString)
            sendDataToServer("print", printString)
    return
    }

    /**
     * The batch window passes each string it builds, so these callbacks do not use printString.
     */
    private val printArrayWindowEvents = object : WindowPrintArray.IWindowEvents
    {
        override fun onSendToServer(printString: String)
        {
            sendDataToServer("print", printString)
        }
        override fun onPrint(printString: String)
        {
            print(printString)
        }

    }




    /**
     * split always returns at least one element, so strs[0] is safe; fields that are missing keep
     * their earlier text, e.g. "A;B" sets only model and date.
     */
    fun updateInterface()
    {
        val strs = printString.split(";")
        fMain.model?.text = strs[0]
        if(strs.size>1) fMain.date?.text = strs[1]
        if(strs.size>2)
        {
            fMain.mac?.text = strs[2]
            // The third field is also put into serialInc, which printAll later reads for the
            // increment and length.
            fMain.serialInc.setText(strs[2], TextView.BufferType.EDITABLE)
        }
        if(strs.size>3) fMain.comment?.text = strs[3]
        fMain.buttonsLayer.visibility = View.VISIBLE
        if(fMain.printerModel.isPrinterEnabled)
        {
            fMain.printLayer.visibility = View.VISIBLE
        }
        else
        {
            fMain.printLayer.visibility = View.GONE
        }
    }

    /**
     * Draws a 150x74 label, with the code image 74x74 on the left and two text lines at baselines
     * 30 and 60; without an output stream it returns and prints nothing.
     */
    fun print(pString: String)
    {
        if(null==fMain.printerModel.outputStream)
        {
            println("outPrinterddddddddddddddddd")
            return
        }
        fMain.printerModel.clearbuffer()
        fMain.printerModel.sendcommand("CODEPAGE UTF-8\r\n")
        fMain.printerModel.sendcommand("SET TEAR ON\r\n")
        fMain.printerModel.sendcommand("DENSITY 15\r\n")
        fMain.printerModel.sendcommand("SET COUNTER @1 1\r\n")
        fMain.printerModel.sendcommand("@1 = \"0001\"\r\n")

        // The text is rendered at 37x37 and scaled 2x without filtering, so the modules keep hard
        // edges.
        val pict = fMain.printerModel.textToImage(pString, 37, 37)
        val resized = pict?.let { Bitmap.createScaledBitmap(it, 74, 74, false) }
        val mask  = Bitmap.createBitmap(150, 74, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(mask)
        // The bitmap is filled white before drawing, so the label background is not transparent.
        canvas.drawARGB(255, 255, 255, 255)
        canvas.drawBitmap(resized!!, 0f, 0f, null)

        val upperString = pString.toUpperCase()
        // For "MAG" strings the second and third fields are printed as they are; a missing field
        // prints as an empty line.
        if( upperString.startsWith("MAG"))
        {
            val q = pString.split(";")
            // textPaint is shared across calls, so each branch sets both style and size before
            // drawing.
            textPaint.style = Paint.Style.FILL
            textPaint.textSize = 20f
            canvas.drawText(q.getOrElse(1) { "" }, 75f, 30f, textPaint)
            canvas.drawText(q.getOrElse(2) { "" }, 75f, 60f, textPaint)
        }
        else
        {
            textPaint.style = Paint.Style.FILL_AND_STROKE
            textPaint.textSize = 23f
            val q = pString.split(";")
            // first 8 characters of the third field, printed as two lines of two pairs; a shorter
            // or missing field leaves the lines empty

            val ss = "(.{2})(.{2})(.{2})(.{2})".toRegex().find(q.getOrElse(2) { "" })


            if (ss != null) {
                canvas.drawText(ss.groupValues[1]+ " "+ss.groupValues[2], 78f, 30f, textPaint)
                canvas.drawText(ss.groupValues[3]+ " "+ss.groupValues[4], 78f, 60f, textPaint)
            }
        }


        fMain.printerModel.sendpicture(2, 0, mask)
        // The bitmap is recycled right after sendpicture and is not used again.
        mask.recycle()
        fMain.printerModel.printlabel(1, 1)
    }

    fun sendDataToServer(cmd: String, data: String)
    {
        // When no location is known, these zero strings are sent and saved instead.
        var latitude = "0.000000"
        var longitude = "0.000000"
        var accuracy = "0.000"
        val location = fMain.subFragmentLocation.lastLocation
        if(null!=location)
        {
            latitude = location.latitude.toString()
            longitude = location.longitude.toString()
            accuracy = location.accuracy.toString()
        }
        println("DEEEEEEEEEEEEEEEEEEEEEEEND TO SERVER::"+data)
        fMain.session.sendCommand(cmd, data, latitude, longitude, accuracy, object : Session.IAuth
        {
            override fun onSuccess()
            {
                println("sendDataToServer:success")
                Toast.makeText(fMain.context, "Success send server", Toast.LENGTH_SHORT).show()

            }

            override fun onError(error: Int, message: String)
            {
                println("sendDataToServer:error $error  $message")
                Toast.makeText(fMain.context, "ERROR send server", Toast.LENGTH_SHORT).show()
                // The insert runs on a new thread and stores the current time in milliseconds with
                // the same command, data and coordinates that were sent.
                Thread(Runnable {

                    fMain.session.dbReserve.insert(Reserve(System.currentTimeMillis(), cmd, data, latitude, longitude, accuracy, 2))
                }).start()
            }
        })
    }

}
