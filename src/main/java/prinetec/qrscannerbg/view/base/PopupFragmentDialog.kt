/*
 * Base for full-screen popups shown in a non-cancelable AlertDialog. On the first showFragment,
 * the subclass builds the view in onCreateView, which is sized to the activity's visible frame;
 * onActivityCreated then runs once. onShowElement runs on every show before the dialog appears.
 * The context must be an AppCompatActivity because of the cast. Back presses and outside taps
 * don't close the dialog, so hideFragment is the way to dismiss it.
 */
package prinetec.qrscannerbg.view.base

import android.app.AlertDialog
import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import prinetec.qrscannerbg.R

abstract class PopupFragmentDialog(context: Context) {
    val context = context

    private var popupWindow: AlertDialog? = null
    var mainView: View? = null

    /**
     * Each flag makes its hook run only once, however often showFragment is called.
     */
    private var isViewCreated = false
    private var isActivityCreated = false

    abstract fun onCreateView(inflater: LayoutInflater): View
    abstract fun onActivityCreated(view: View)
    abstract fun onShowElement()

    fun showFragment() {
        if (!isViewCreated) {

            isViewCreated = true
            popupWindow = AlertDialog.Builder(context, R.style.FullScreenDialogStyle).create()
            val inflater = LayoutInflater.from(context)

            mainView = onCreateView(inflater)

            val displayRectangle = Rect()
            (context as AppCompatActivity).window.decorView.getWindowVisibleDisplayFrame(displayRectangle)

            //expand mainview to fullscreen mode
            mainView!!.minimumWidth = displayRectangle.width()
            mainView!!.minimumHeight = displayRectangle.height()

            popupWindow!!.setCancelable(false)
        }
        if (!isActivityCreated) {
            if (mainView != null) {
                isActivityCreated = true
                onActivityCreated(mainView!!)
            }
        }

        onShowElement()
        // The same view is reattached on every show.
        popupWindow!!.setView(mainView)
        popupWindow!!.show()
    }

    fun isShowing(): Boolean {
        return popupWindow?.isShowing ?: false
    }

    /**
     * Does nothing if the dialog was never created or is already hidden.
     */
    fun hideFragment() {
        popupWindow?.let {
            if (it.isShowing) it.dismiss()
        }
    }

}
