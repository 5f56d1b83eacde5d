/*
 * Popup that asks for location, camera and, on newer Android, Bluetooth scan permissions, and
 * reports the outcome through IPermissions. A click on the request text runs needSetPermission,
 * which collects the missing permissions, and then requestPermissions, which hands them to the
 * system. The host must forward the system's answer to responsePermissions, which removes granted
 * names from the same list and either hides the popup and calls onSuccessPermission or calls
 * onErrorPermission.
 */
package prinetec.qrscannerbg.view.windows

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityCompat
import prinetec.qrscannerbg.R
import prinetec.qrscannerbg.view.base.PopupFragmentDialog

class WindowPermissionManager(context: Context) : PopupFragmentDialog(context) {
    interface IPermissions{
        fun onSuccessPermission()
        fun onErrorPermission()
    }

    private var request: TextView? = null
    val PERMISSIONS = arrayListOf<String>(
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION,
        android.Manifest.permission.CAMERA
    )

    init {
        // On API 31 and above BLUETOOTH_SCAN is added, giving four entries there and three below.
        if (Build.VERSION.SDK_INT>=31){
            PERMISSIONS.add(android.Manifest.permission.BLUETOOTH_SCAN)
        }
    }

    private var events:IPermissions? = null

    /**
     * Shared by the three permission methods; holds only names not yet granted and is rebuilt on
     * each needSetPermission call.
     */
    private var mRequestPermissions = ArrayList<String>()

    override fun onCreateView(inflater: LayoutInflater): View {
        return inflater.inflate(R.layout.window_permission_manager, null, false)
    }

    override fun onShowElement() {}

    fun getRequest(): TextView? {
        return request
    }

    fun setRequest(request: TextView?) {
        this.request = request
    }

    fun getEvents(): IPermissions? {
        return events
    }

    fun setEvents(events: IPermissions?) {
        this.events = events
    }
    override fun onActivityCreated(view: View) {
        // mainView must already be set, or !! throws.
        mainView!!.findViewById<TextView>(R.id.request).apply {
            request = this
            this?.setOnClickListener {
                needSetPermission()
                requestPermissions()
            }
        }
    }

    fun needSetPermission():Boolean{
        mRequestPermissions.clear()
        val resp = hasPermissions(context, PERMISSIONS.toTypedArray())
        var needGranted = false
        // resp is indexed like PERMISSIONS, so index i maps back to its name; with only the camera
        // missing, resp is [true, true, false] and the list becomes [CAMERA].
        for (i in resp.indices) {
            if(!resp[i]){
                needGranted=true
                mRequestPermissions.add(PERMISSIONS[i])
            }
        }
        return needGranted
    }

    fun requestPermissions(){
        // context must be an Activity, or this cast throws ClassCastException.
        ActivityCompat.requestPermissions(context as Activity, mRequestPermissions.toTypedArray(), 777)
    }

    fun responsePermissions(permissions:Array<out String>, grantResults:IntArray){
        for (i in permissions.indices) {
            for (j in 0 until mRequestPermissions.size) {
                // A name is removed only if granted; breaking right after removeAt stops the inner
                // loop from using a shifted index.
                if(permissions.get(i) == mRequestPermissions.get(j) && grantResults[i] == PackageManager.PERMISSION_GRANTED){
                    mRequestPermissions.removeAt(j)
                    break
                }
            }
        }

        // For example, a camera request that is granted empties the list, so the popup hides and
        // success fires; a denial leaves the name in the list and error fires.
        if(mRequestPermissions.size == 0){
            hideFragment()
            events?.onSuccessPermission()
        }else{
            events?.onErrorPermission()
        }
    }

    private fun hasPermissions(context: Context, permissions: Array<String>): Array<Boolean> {
        val result = Array(permissions.size) { false }
        for (i in permissions.indices) {
            result[i] = ActivityCompat.checkSelfPermission(context, permissions[i]) == PackageManager.PERMISSION_GRANTED
        }
        return result
    }
}
