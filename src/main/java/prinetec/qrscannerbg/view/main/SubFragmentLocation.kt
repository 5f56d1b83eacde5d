package prinetec.qrscannerbg.view.main

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager

/**
 * Keeps the newest location from the GPS and network providers for the reports sent to the
 * server, starting from their last known fix.
 */
@SuppressLint("MissingPermission")
class SubFragmentLocation(val fMain: FragmentMain) : LocationListener {

    var lastLocation: Location? = null

    init {
        val locationManager = fMain.requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Permissions are granted before the pager, and so this page, is created.
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (!locationManager.allProviders.contains(provider)) continue
            // GPS is asked first, so its last fix wins when both providers have one. Either fix
            // may be null.
            lastLocation = lastLocation ?: locationManager.getLastKnownLocation(provider)
            // Updates come at most every second with no minimum distance. They are delivered on
            // the looper of the calling thread.
            locationManager.requestLocationUpdates(provider, 1000L, 0f, this)
        }
    }

    override fun onLocationChanged(location: Location) {
        // The newest report from either provider wins, whatever its accuracy.
        lastLocation = location
    }
}
