/*
 * Exposes a private SharedPreferences file as typed properties. Every getter reads straight from
 * prefs and every setter writes with apply(), so the object caches no values. The single instance
 * is created lazily by getInstance and kept in a volatile companion field. It always holds the
 * application context rather than the caller's context.
 */
package prinetec.qrscannerbg.view

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.GsonBuilder

class Settings private constructor(var context: Context)  {
    private val gson = Gson()
    private val prefs: SharedPreferences
    private val gsonEx : Gson

    init {
        // gsonEx serializes only fields marked with @Expose, while gson includes all fields.
        gsonEx = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
        prefs = this.context.applicationContext.getSharedPreferences(SHARED_DEFAULT, Context.MODE_PRIVATE)
    }

    var bluetoothAddress: String?
        get() = prefs.getString("BluetoothAdress", "")
        set(value) = prefs.edit().putString("BluetoothAdress", value).apply()

    /**
     * The string template turns the platform String? into a non-null String, and an unset key
     * gives the empty default.
     */
    var login: String
        get() = "${prefs.getString("login", "")}"
        set(value) = prefs.edit().putString("login", value).apply()

    var password: String
        get() = "${prefs.getString("password", "")}"
        set(value) = prefs.edit().putString("password", value).apply()

    var token: String
        get() = "${prefs.getString("token", "")}"
        set(value) = prefs.edit().putString("token", value).apply()

    var isProduction: Boolean
        get() = prefs.getBoolean("isProduction", false)
        set(value) = prefs.edit().putBoolean("isProduction", value).apply()

    // Returns true only once; the flag is cleared on the first call.
    fun isFirstLaunch(): Boolean {
        // The key is absent on a fresh install, so the default true applies. apply() updates the
        // in-memory prefs immediately, so a second call in the same process already returns false.
        return if (prefs.getBoolean("isFirstLaunch", true)) {
            prefs.edit().putBoolean("isFirstLaunch", false).apply()
            true
        } else
            false
    }

    /**
     * Sets the flag that isFirstLaunch reads.
     */
    fun setFirstLaunch(value: Boolean) = prefs.edit().putBoolean("isFirstLaunch", value).apply()

    /**
     * Defaults to true until something stores false.
     */
    var isNeedShowPasswordWindow: Boolean
        get() = prefs.getBoolean("isNeedShowPasswordWindow", true)
        set(value) = prefs.edit().putBoolean("isNeedShowPasswordWindow", value).apply()

    companion object {

        private const val SHARED_DEFAULT = "prinetec.qrscannerbg.SETTINGS"
        @Volatile
        private var INSTANCE: Settings? = null

        // Double-checked locking: the second null check inside synchronized stops two threads that
        // both saw null from each creating an instance.
        fun getInstance(context: Context): Settings =
            INSTANCE ?: synchronized(Settings::class) {
                INSTANCE ?: Settings(context.applicationContext)
                    .also { INSTANCE = it }
            }
    }
}
