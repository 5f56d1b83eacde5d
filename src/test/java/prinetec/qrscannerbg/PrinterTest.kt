/*
 * Robolectric tests of the printer page and PrinterModel. printerPage opens the second
 * MenuSelector entry and returns that fragment's view. broadcast sends a Bluetooth intent to the
 * application and runs the main looper. found makes a shadow device with a name. The cases cover
 * discovery and the device list, connecting to a tapped printer and reconnecting to the saved
 * address on the next start, the panel and toast shown when the printer does not answer, a failed
 * connection reported on the main thread, and the settings window's reading, writing and
 * calibration commands.
 */
package prinetec.qrscannerbg

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import prinetec.qrscannerbg.view.base.MenuSelector
import prinetec.qrscannerbg.view.connection.PrinterModel
import java.time.Duration
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class PrinterTest {

    private fun printerPage(activity: MainActivity): View {
        // Child 1 of MenuSelector is the printer page; idle lets the pager switch before the page
        // is read.
        activity.findViewById<MenuSelector>(R.id.menuSelector).getChildAt(1).performClick()
        TestSupport.idle()
        return activity.mainPagerAdapter.getCurrentFragment()!!.requireView()
    }

    private fun broadcast(action: String, device: BluetoothDevice? = null) {
        // Receivers registered by the page get the intent as if the system had sent it, and idle
        // delivers it.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        TestSupport.idle()
    }

    private fun found(address: String, name: String) =
        ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }

    @Test
    fun scanToggesDiscoveryAndListsEachDeviceOnce() {
        val page = printerPage(TestSupport.startProduction())
        val scan = page.findViewById<TextView>(R.id.startScan)
        val adapter = BluetoothAdapter.getDefaultAdapter()

        scan.performClick()
        // Tapping starts discovery on the adapter at once; the label only changes on
        // DISCOVERY_STARTED.
        assertTrue(adapter.isDiscovering)
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        assertEquals("Сканирование....", scan.text)

        val printer = found(TestSupport.PRINTER, "TSPL-20")
        broadcast(BluetoothDevice.ACTION_FOUND, printer)
        // The same device found twice still gives a single row.
        broadcast(BluetoothDevice.ACTION_FOUND, printer)
        // A device with an empty name is listed with "-" in place of the name.
        broadcast(BluetoothDevice.ACTION_FOUND, found("66:77:88:99:AA:BB", ""))
        val list = page.findViewById<RecyclerView>(R.id.deviceList)
        // RecyclerView binds rows only after measure and layout; a 400 by 400 area has room for
        // both rows.
        list.measure(0, 0)
        list.layout(0, 0, 400, 400)
        val rows = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("TSPL-20 ${TestSupport.PRINTER}", "- 66:77:88:99:AA:BB"),
            rows.map { "${it.findViewById<TextView>(R.id.name).text} ${it.findViewById<TextView>(R.id.address).text}" })

        // A second tap cancels discovery; the label resets on DISCOVERY_FINISHED.
        scan.performClick()
        assertFalse(adapter.isDiscovering)
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        assertEquals("Запустить сканирование", scan.text)
    }

    @Test
    fun aTappedPrinterConnectsAndIsReconnectedOnTheNextStart() {
        // The controller is kept so the activity can later be taken through pause, stop and
        // destroy.
        val controller = TestSupport.run { startProduction(); launch() }
        val activity = controller.get()
        val page = printerPage(activity)
        broadcast(BluetoothDevice.ACTION_FOUND, found(TestSupport.PRINTER, "TSPL-20"))
        val list = page.findViewById<RecyclerView>(R.id.deviceList)
        list.measure(0, 0)
        list.layout(0, 0, 400, 400)
        // The printer is attached before the tap so the connection is answered.
        TestSupport.attachPrinter()

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // A dialog shows while connecting and closes once the printer is connected.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        TestSupport.awaitPrinter(activity)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.isPrinterConnected).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.isPrinterDisconnected).visibility)
        assertEquals("TSPL-20", page.findViewById<TextView>(R.id.deviceName).text)
        assertEquals(TestSupport.PRINTER, page.findViewById<TextView>(R.id.deviceAddress).text)
        // A second layout rebinds the row so it shows the selected state.
        list.layout(0, 0, 400, 400)
        assertTrue(list.findViewHolderForAdapterPosition(0)!!.itemView.isSelected)

        // The printer goes out of range.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, found(TestSupport.PRINTER, "TSPL-20"))
        // An ACL disconnect for the connected address marks the printer as off.
        assertFalse(TestSupport.printerModel(activity).isPrinterEnabled)

        // The next start: a new RFCOMM socket to the saved address.
        controller.pause().stop().destroy()
        // Shadow devices are cleared so the next start has to build a new device and socket.
        ShadowBluetoothDevice.reset()
        TestSupport.attachPrinter()
        val next = TestSupport.start()
        TestSupport.awaitPrinter(next)
        assertEquals(TestSupport.PRINTER, TestSupport.printerModel(next).connectedDevice!!.address)
    }

    @Test
    fun aPrinterThatDoesNotAnswerShowsTheDisconnectedPanel() {
        // An address is saved but no printer is attached, so connecting gets no answer.
        TestSupport.fresh().apply { bluetoothAddress = TestSupport.PRINTER; isProduction = true }
        val page = printerPage(TestSupport.start())
        // The panel is hidden by hand so the test can see the failure make it visible again.
        page.findViewById<View>(R.id.isPrinterDisconnected).visibility = View.GONE

        TestSupport.passTime(Duration.ofSeconds(5))
        TestSupport.eventually { TestSupport.idle(); ShadowToast.getTextOfLatestToast() == "Ошибка, устройство не отвечает" }
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.isPrinterDisconnected).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.isPrinterConnected).visibility)
    }

    @Test
    fun aFailedConnectionIsReportedOnTheMainThread() {
        val model = TestSupport.printerModel(TestSupport.startProduction())
        // The stand-in's socket refuses to connect once closed, as to a printer out of reach.
        TestSupport.printerSocket().close()
        // The list is synchronized because onConnectEnd could be called from any thread.
        val threads = Collections.synchronizedList(ArrayList<Thread>())
        model.eventsConnection = object : PrinterModel.iConnection {
            override fun onConnectStart() {}
            override fun onConnectEnd() { threads.add(Thread.currentThread()) }
        }

        model.connectDevice(TestSupport.PRINTER)
        TestSupport.eventually { TestSupport.idle(); ShadowToast.getTextOfLatestToast() == "Ошибка, устройство не отвечает" }
        // There is exactly one onConnectEnd call, and it runs on the test thread, which
        // Robolectric treats as the main thread.
        assertEquals(listOf(Thread.currentThread()), threads)
        assertEquals(PrinterModel.ConnectionStatus.ERROR_CONNECT, model.state)
    }

    @Test
    fun settingsWindowShowsSetsAndReloadsThePrinterSettings() {
        TestSupport.fresh().apply { bluetoothAddress = TestSupport.PRINTER; isProduction = true }
        val printer = TestSupport.attachPrinter()
        val activity = TestSupport.start()
        TestSupport.awaitPrinter(activity)
        printerPage(activity).findViewById<View>(R.id.printerConfig).performClick()
        val window = ShadowDialog.getLatestDialog()
        // The fields are in this order: speed, density, width, height, gap.
        val fields = listOf(R.id.printerSpeed, R.id.printerDENSITY, R.id.printerWidth, R.id.printerHeight, R.id.printerGap)
            .map { window.findViewById<EditText>(it) }
        fun shown() = fields.map { it.text.toString() }
        // These are the settings read from the connected printer when the window opens.
        assertEquals(listOf("4", "8", "50.05", "30.03", "2.0"), shown())

        fields[0].setText("6")
        // Empty fields send nothing. No DENSITY or SIZE command goes out, and a reload brings back
        // 8 and 30.03.
        fields[1].setText("")
        fields[3].setText("")
        fields[4].setText("3")
        window.findViewById<View>(R.id.setNewConfig).performClick()
        window.findViewById<View>(R.id.getConfig).performClick()
        // The reload is polled in 100 ms steps until the emptied density field is filled again.
        TestSupport.eventually { TestSupport.passTime(Duration.ofMillis(100)); shown()[1] == "8" }
        assertEquals(listOf("6", "8", "50.05", "30.03", "3.0"), shown())
        // Speed and gap go out as commands, with the gap in mm and a 0 mm offset.
        assertTrue(printer.commands.containsAll(listOf("SPEED 6", "GAP 3 mm,0 mm")))
        assertTrue(printer.commands.none { it.startsWith("DENSITY") || it.startsWith("SIZE") })

        window.findViewById<View>(R.id.calibration).performClick()
        // Calibration sends GAPDETECT as the last command.
        TestSupport.eventually { printer.commands.last() == "GAPDETECT" }
    }
}
