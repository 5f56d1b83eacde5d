/*
 * WindowPrint is a popup dialog that shows the fields of one semicolon-separated string and can
 * print it as the same 150x74 label that SubFragmentMain prints. onActivityCreated finds the
 * views, sets up the paint and gets the PrinterModel. setString only stores the text, and
 * onShowElement copies its fields into the views. print needs onActivityCreated to have run first,
 * because printerModel is assigned there.
 */
package prinetec.qrscannerbg.view.main

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import prinetec.qrscannerbg.R
import prinetec.qrscannerbg.utils.ViewModelFactory
import prinetec.qrscannerbg.view.base.PopupFragmentDialog
import prinetec.qrscannerbg.view.connection.PrinterModel

class WindowPrint(context: Context): PopupFragmentDialog(context)
{
    var model: TextView? = null
    var date: TextView? = null
    var mac: TextView? = null
    var comment: TextView? = null
    var bCancel: TextView? = null
    /**
     * lateinit: calling print before onActivityCreated throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var printerModel: PrinterModel
    val textPaint = Paint()
    var printString = ""
    override fun onCreateView(inflater: LayoutInflater): View
    {
        // Inflated with no parent and not attached; the base dialog places the view.
        return inflater.inflate(R.layout.window_print, null, false)
    }


    override fun onActivityCreated(view: View)
    {
        // Views are looked up in mainView, not in the view parameter.
        model = mainView?.findViewById(R.id.model)
        date = mainView?.findViewById(R.id.date)
        mac = mainView?.findViewById(R.id.mac)
        comment = mainView?.findViewById(R.id.comment)
        bCancel = mainView?.findViewById(R.id.cancel)
        bCancel?.let { it.setOnClickListener { hideFragment() } }
        textPaint.textSize = 23f
        textPaint.strokeWidth = 1.0f
        textPaint.style = Paint.Style.FILL_AND_STROKE
        textPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        textPaint.color = Color.BLACK

        // The model is scoped to the hosting activity, so this window gets the same PrinterModel
        // instance as other code asking that activity's provider with the same factory.
        printerModel = ViewModelProvider(context as AppCompatActivity, ViewModelFactory.getInstance()).get(PrinterModel::class.java)

    }


    /**
     * Unlike SubFragmentMain.print, this does not check for an output stream before sending
     * commands.
     */
    fun print()
    {
        printerModel.clearbuffer()
        printerModel.sendcommand("CODEPAGE UTF-8\r\n")
        printerModel.sendcommand("SET TEAR ON\r\n")
        printerModel.sendcommand("DENSITY 15\r\n")
        printerModel.sendcommand("SET COUNTER @1 1\r\n")
        printerModel.sendcommand("@1 = \"0001\"\r\n")

        val pict = printerModel.textToImage(printString, 37, 37)
        val resized = pict?.let { Bitmap.createScaledBitmap(it, 74, 74, false) }
        val mask  = Bitmap.createBitmap(150, 74, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(mask)
        canvas.drawARGB(255, 255, 255, 255)
        canvas.drawBitmap(resized!!, 0f, 0f, null)

        // This prefix test is case-sensitive, so "mag;..." takes the other branch.
        if(printString.startsWith("MAG"))
        {
            val q = printString.split(";")
            textPaint.style = Paint.Style.FILL
            textPaint.textSize = 20f
            canvas.drawText(q.getOrElse(1) { "" }, 75f, 30f, textPaint)
            canvas.drawText(q.getOrElse(2) { "" }, 75f, 60f, textPaint)
        }
        else
        {
            textPaint.style = Paint.Style.FILL_AND_STROKE
            textPaint.textSize = 23f
            val q = printString.split(";")
            // first 8 characters of the third field, printed as two lines of two pairs; a shorter
            // or missing field leaves the lines empty

             val ss = "(.{2})(.{2})(.{2})(.{2})".toRegex().find(q.getOrElse(2) { "" })


            if (ss != null) {
                canvas.drawText(ss.groupValues[1]+ " "+ss.groupValues[2], 78f, 30f, textPaint)
                canvas.drawText(ss.groupValues[3]+ " "+ss.groupValues[4], 78f, 60f, textPaint)
            }
        }


        printerModel.sendpicture(2, 0, mask)
        mask.recycle()
        printerModel.printlabel(1, 1)
    }

    /**
     * Views are not refreshed here; they change only when onShowElement runs.
     */
    fun setString(str: String)
    {
        printString = str
    }

    /**
     * Fields missing from the string leave their views unchanged, e.g. "A" sets only model.
     */
    override fun onShowElement()
    {
        val strs = printString.split(";")
        model?.text = strs[0]
        if(strs.size>1) date?.text = strs[1]
        if(strs.size>2) mac?.text = strs[2]
        if(strs.size>3) comment?.text = strs[3]
    }
}
