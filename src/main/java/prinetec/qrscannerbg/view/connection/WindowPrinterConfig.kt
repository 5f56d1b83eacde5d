/*
 * Shows a popup dialog for editing label printer settings and sends them to the printer as text
 * commands. Once the view exists, it binds the fields, gets the activity-scoped PrinterModel and
 * wires four buttons. Cancel hides the dialog, and apply builds and sends a command block. Read
 * asks the printer for its config and refills the fields in a callback, and calibrate sends a
 * gap-detect command. Each time the dialog is shown, the fields are refilled from the model's
 * stored config, with lengths converted from dots to millimetres at the printer's DPI.
 */
package prinetec.qrscannerbg.view.connection

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import prinetec.qrscannerbg.R
import prinetec.qrscannerbg.utils.ViewModelFactory
import prinetec.qrscannerbg.view.base.ExtendedEditText
import prinetec.qrscannerbg.view.base.PopupFragmentDialog

import java.util.Locale

class WindowPrinterConfig(context: Context): PopupFragmentDialog(context) {

    private lateinit var printerModel: PrinterModel

    var printerSpeed : EditText? = null
    var printerWidth : EditText? = null
    var printerGap : EditText? = null
    var printerHeight : EditText? = null
    var printerDENSITY : EditText? = null
    var printerHeightCalib : EditText? = null
    var printerGapCalib : EditText? = null
    var setNewConfig: TextView? = null
    var getConfig: TextView? = null
    var calibration: TextView? = null
    var bCancel : TextView? = null

    override fun onCreateView(inflater: LayoutInflater): View {
        return inflater.inflate(R.layout.window_printer_config, null, false)
    }

    override fun onActivityCreated(view: View) {

        // The context must be an AppCompatActivity or this cast throws. Any other lookup on that
        // activity with this factory gets the same PrinterModel instance.
        printerModel = ViewModelProvider(
            context as AppCompatActivity,
            ViewModelFactory.getInstance()
        ).get(PrinterModel::class.java)

        printerSpeed      = mainView?.findViewById<EditText>(R.id.printerSpeed)
        printerDENSITY       = mainView?.findViewById<EditText>(R.id.printerDENSITY)
        printerWidth      = mainView?.findViewById<EditText>(R.id.printerWidth)
        printerHeight     = mainView?.findViewById<EditText>(R.id.printerHeight)
        printerGap        = mainView?.findViewById<EditText>(R.id.printerGap)

        setNewConfig        = mainView?.findViewById<TextView>(R.id.setNewConfig)
        getConfig           = mainView?.findViewById<TextView>(R.id.getConfig)
        calibration         = mainView?.findViewById<TextView>(R.id.calibration)
        bCancel             = mainView?.findViewById<TextView>(R.id.cancel)

        (printerHeight as ExtendedEditText).setSuffix("mm")
        (printerWidth as ExtendedEditText).setSuffix("mm")
        (printerGap as ExtendedEditText).setSuffix("mm")

        bCancel?.setOnClickListener {
            hideFragment()
        }
        setNewConfig?.setOnClickListener {

            // Builds the printer command block from the non-empty fields
            var commands = ""

            if ( (printerSpeed?.text.toString().length > 0) )
                commands += "SPEED " + printerSpeed?.text.toString() + "\r\n"

            if ( (printerDENSITY?.text.toString().length > 0) )
                commands += "DENSITY " + printerDENSITY?.text.toString() + "\r\n"

            // SIZE is sent only when both width and height are filled. Width 50 and height 30 give
            // "SIZE 50 mm,30 mm". Values filled in by updatePrinterDetails, such as "50.05", are
            // sent as typed.
            if ( (printerWidth?.text.toString().length > 0 ) && (printerHeight?.text.toString().length > 0))
                commands += "SIZE " + printerWidth?.text.toString() + " mm" + "," + printerHeight?.text.toString() + " mm" + "\r\n"

            if (printerGap?.text.toString().length > 0)
                // The second GAP value is always sent as 0 mm.
                commands += "GAP " + printerGap?.text.toString() + " mm" + ",0" + " mm" + "\r\n"

            println(commands)
            printerModel.sendcommand(commands)

        }

        // The fields are refreshed only when the callback passed to getConfig runs, not right
        // after the click.
        getConfig?.setOnClickListener {
            printerModel.printer.getConfig {
                updatePrinterDetails()
            }

        }

        // GAPDETECT is sent on its own and does not depend on any field's contents.
        calibration?.setOnClickListener {
            val commands = "GAPDETECT" + "\r\n"
            printerModel.sendcommand(commands)
        }

    }

    /**
     * Refilling on every show replaces any unsent edits with the model's stored values.
     */
    override fun onShowElement() {
        updatePrinterDetails()
    }

    /**
     * Rounds to two decimals through a Locale.US string, so the decimal point is always '.' and
     * toFloat can parse it. For example, 400 dots at 203 dpi is 50.049…, which returns 50.05.
     */
    fun dotsToMm(inp: Int, dpi: Int) : Float {
        return String.format(Locale.US, "%.2f", inp.toFloat() / dpi * 25.4f).toFloat()
    }

    /**
     * Works like dotsToMm in the other direction, with the same rounding. 50 mm at 203 dpi is
     * 399.606…, which returns 399.61.
     */
    fun mmToDots(inp: Int, dpi: Int) : Float {
        return String.format(Locale.US, "%.2f", inp.toFloat() / 25.4 * dpi.toFloat()).toFloat()
    }

    /*
     * Fills the fields from the printer's current config; sizes are converted from dots to mm.
     */
    internal fun updatePrinterDetails() {

        // Width, gap and height below are converted at this DPI, while speed and density are shown
        // exactly as stored.
        val printerDpi = printerModel.printer.printerConfig.DPI

        printerSpeed?.setText( printerModel.printer.printerConfig.SPEED.toString(), TextView.BufferType.EDITABLE)

        printerDENSITY?.setText( printerModel.printer.printerConfig.DENSITY.toString(), TextView.BufferType.EDITABLE)

        printerWidth?.setText( dotsToMm( printerModel.printer.printerConfig.PAPER_WIDTH, printerDpi ).toString(), TextView.BufferType.EDITABLE)

        printerGap?.setText( dotsToMm( printerModel.printer.printerConfig.GAP_SIZE, printerDpi ).toString(),     TextView.BufferType.EDITABLE)

        // The height field is filled from PAPER_SIZE, converted from dots the same way as width
        // and gap.
        printerHeight?.setText( dotsToMm( printerModel.printer.printerConfig.PAPER_SIZE, printerDpi ).toString(),    TextView.BufferType.EDITABLE)

    }

}
