/*
 * Keeps the running Application instance in a static field for app-wide access.
 */
package prinetec.qrscannerbg

import android.app.Application

class App : Application(){
    companion object {
        lateinit var app: App
    }

    override fun onCreate() {
        super.onCreate()
        app = this
    }
}
