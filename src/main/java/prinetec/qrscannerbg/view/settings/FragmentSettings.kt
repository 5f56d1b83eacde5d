/*
 * Shows the settings screen, whose one wired control signs the user out through Session and
 * restarts the hosting activity. onCreateView inflates the layout, then onActivityCreated fills
 * the two lateinit models, wires the view and builds a location Criteria. locList is a
 * LocationListener that logs each fix to standard output.
 */
package prinetec.qrscannerbg.view.settings

import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import prinetec.qrscannerbg.R
import prinetec.qrscannerbg.system.Session
import prinetec.qrscannerbg.view.base.BaseFragment
import prinetec.qrscannerbg.view.connection.PrinterModel

class FragmentSettings : BaseFragment() {

    companion object {
        fun newInstance() =
            FragmentSettings()
    }

    private lateinit var printerModel: PrinterModel
    private lateinit var session: Session

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Both lateinit fields are assigned here, after the view exists; reading either before
        // this point throws UninitializedPropertyAccessException.
        printerModel = ActivityModel(PrinterModel::class.java)
        session = ActivityModel(Session::class.java)
        initView()

        val locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val allProviders = locationManager.getAllProviders();
        // Asks for fine overall accuracy, high horizontal and bearing accuracy, and requires a
        // bearing.
        val mFineCriteria = Criteria();
        mFineCriteria.accuracy = Criteria.ACCURACY_FINE;
        mFineCriteria.horizontalAccuracy = Criteria.ACCURACY_HIGH;
        mFineCriteria.bearingAccuracy = Criteria.ACCURACY_HIGH;
        mFineCriteria.isBearingRequired = true
    }

    private fun initView(){
        // initView runs from onActivityCreated, after onCreateView, so the view is normally
        // present; if it is null, no listener is set.
        val view = view ?: return
        view.findViewById<View>(R.id.exitAccount)
            ?.setOnClickListener {
                session.exitAccount()
                // перезапускаем активити
                val intent = requireActivity().intent
                requireActivity().finish()
                startActivity(intent)
            }
    }

    override fun onBackPress(): Boolean {
        return true
    }

    val locList = object : LocationListener {
        // Prints accuracy in metres, then latitude and longitude, for each update; the other
        // callbacks print fixed marker lines.
        override fun onLocationChanged(location: Location) {
            println("${location.accuracy} ${location.latitude} ${location.longitude}")
            println(":SSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS")
        }

        override fun onProviderEnabled(provider: String) =
            println("CCCCCCCCCCCCCCCCCCCCCCCCCCCCCCC")

        override fun onProviderDisabled(provider: String) =
            println("bbbbbbbbbbbbbbbbbbbbbbbbbb")

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) =
            println("DDDDDDDDDDDDDDDDDDDDDDDDDDDD")
    }
}
