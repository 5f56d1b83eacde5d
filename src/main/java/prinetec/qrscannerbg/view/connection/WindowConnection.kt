/*
 * Shows a popup built from the connection layout, whose cancel view closes it. onShowElement does
 * nothing, so the dialog only displays the layout and waits for cancel.
 */
package prinetec.qrscannerbg.view.connection

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import prinetec.qrscannerbg.R
import prinetec.qrscannerbg.view.base.PopupFragmentDialog

class WindowConnection(context: Context): PopupFragmentDialog(context) {
    private var printerModel: PrinterModel? = null
    var bCancel: TextView? = null


    override fun onCreateView(inflater: LayoutInflater): View {
        return inflater.inflate(R.layout.window_connection, null, false)
    }

    override fun onActivityCreated(view: View) {
        // mainView comes from the base class. The click listener is attached only when the cancel
        // view is found in it.
        bCancel = mainView?.findViewById<TextView>(R.id.cancel)
        bCancel?.setOnClickListener {
            this.hideFragment()
        }
    }


    override fun onShowElement() {

    }
}
