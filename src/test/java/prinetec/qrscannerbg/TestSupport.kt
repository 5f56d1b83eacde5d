package prinetec.qrscannerbg

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import java.util.UUID
import java.util.Vector
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import prinetec.qrscannerbg.data.AppDataBase
import prinetec.qrscannerbg.utils.ThreadRunPool
import prinetec.qrscannerbg.utils.ViewModelFactory
import prinetec.qrscannerbg.utils.threadRunPool
import prinetec.qrscannerbg.view.Settings
import prinetec.qrscannerbg.view.connection.PrinterModel
import stubs.PrinterStub

/**
 * Starts each test as a new process would: the singletons that hold an earlier test's Application
 * are dropped, and the checker thread forgets the earlier sessions.
 */
object TestSupport {
    val PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    fun reset() {
        for (c in listOf(Settings::class.java, ViewModelFactory::class.java))
            // The static INSTANCE fields are cleared so that the next getInstance builds its
            // object on this test's Application, not on an earlier one.
            c.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        (ThreadRunPool::class.java.getDeclaredField("subscribers").apply { isAccessible = true }.get(threadRunPool) as Vector<*>).clear()
    }

    /** A new process with every permission granted; its settings. */
    fun fresh(): Settings {
        reset()
        grantAll()
        return settings()
    }

    fun settings() = Settings.getInstance(RuntimeEnvironment.getApplication())

    /** The system's answer to the app's last permission request. */
    fun answerPermissions(activity: Activity, granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        // Permissions are granted before the results are dispatched, so permission checks agree
        // with the answer.
        if (granted) grantAll()
        // Every requested permission gets the same answer.
        val results = IntArray(request.requestedPermissions.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
        // Activity sends a result whose who starts with "@android:requestPermissions:" to
        // onRequestPermissionsResult, reading the names and results from these extras.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data)
    }

    fun grantAll() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*PERMISSIONS)

    /** Production mode with every permission: the app opens without login. */
    fun startProduction(): MainActivity {
        fresh().isProduction = true
        return start()
    }

    fun start(): MainActivity = launch().get()

    /**
     * Idling after setup runs the work posted during start before the test looks.
     */
    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    fun printerModel(activity: MainActivity) = ViewModelProvider(activity, ViewModelFactory.getInstance()).get(PrinterModel::class.java)

    const val PRINTER = "00:11:22:33:44:55"

    /** The RFCOMM socket that the app's next connection gets. */
    fun printerSocket(address: String = PRINTER) = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))

    /** The printer stand-in on the RFCOMM socket that the app's next connection gets. */
    fun attachPrinter(address: String = PRINTER): PrinterStub {
        // 00001101-0000-1000-8000-00805F9B34FB is the standard Serial Port Profile UUID. The app's
        // socket must use the same device and UUID to get these streams.
        val socket = printerSocket(address)
        return PrinterStub(shadowOf(socket).outputStreamSink, shadowOf(socket).inputStreamFeeder)
    }

    /** Waits until the connected printer has answered its name and configuration. */
    fun awaitPrinter(activity: MainActivity) = eventually {
        // This advances the main looper's clock so that the app's timers and posted replies run
        // between checks.
        passTime(Duration.ofMillis(100))
        // A DPI other than 0 means the printer's configuration reply has been read.
        printerModel(activity).printer.printerConfig.DPI != 0
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits for the server's reply to reach the main thread, then lets ServerHost's 500 ms quiet timer end it. */
    fun awaitServer() {
        val looper = shadowOf(Looper.getMainLooper())
        // This waits in real time, up to ten seconds, until a message is queued on the main
        // looper. If none arrives, it goes on without failing.
        val end = System.currentTimeMillis() + 10000
        while (looper.isIdle && System.currentTimeMillis() < end) Thread.sleep(10)
        Thread.sleep(200)
        // 600 ms is more than the 500 ms quiet timer, so the timer fires within this idle.
        looper.idleFor(Duration.ofMillis(600))
    }

    fun passTime(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** Room refuses the main thread, which is the test's. */
    fun <T> onWorker(work: () -> T): T {
        var result: T? = null
        // join() makes result visible to this thread before it is returned.
        Thread { result = work() }.apply { start(); join() }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    fun reserve() = AppDataBase.getInstance(RuntimeEnvironment.getApplication()).reserveDao()

    /** Polls real time, up to ten seconds, for work done on other threads. */
    fun eventually(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!check()) {
            // Fails after ten seconds, checking about every 50 ms.
            if (System.currentTimeMillis() > end) throw AssertionError("not reached in 10 s")
            Thread.sleep(50)
        }
    }
}
