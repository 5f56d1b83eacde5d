/*
 * Robolectric tests of label printing. scanned logs in, connects a PrinterStub through
 * TestSupport, and feeds a QR frame to the Main page's camera; printed taps Print and waits until
 * the printer holds the expected labels and the server the expected reports. Labels are read back
 * with ZXing through Label.code, so each check compares the printed code text and the report's
 * command and string. Further cases cover a batch window with serial numbers, copies and progress,
 * stopping and closing that window, and AntiA's smoothing of a flat bitmap.
 */
package prinetec.qrscannerbg

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import prinetec.qrscannerbg.ScanTest.Companion.frame
import prinetec.qrscannerbg.view.base.AntiA
import prinetec.qrscannerbg.view.main.FragmentMain
import prinetec.qrscannerbg.view.main.WindowPrint
import stubs.Label
import stubs.PrinterStub
import stubs.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PrintTest {
    private val server = StubServer.local().start()

    @After
    fun stop() = server.stop()

    /** Logged in, the printer connected, and code scanned on the Main page. */
    private fun scanned(code: String): Pair<FragmentMain, PrinterStub> {
        // The token is stored before start so the startup check passes without login.
        TestSupport.fresh().token = server.authenticate("operator", "secret")!!
        TestSupport.settings().bluetoothAddress = TestSupport.PRINTER
        val printer = TestSupport.attachPrinter()
        val activity = TestSupport.start()
        TestSupport.awaitServer()
        TestSupport.awaitPrinter(activity)
        val main = ScanTest.mainPage(activity)
        ScanTest.camera(main).frame(code)
        // The print layer is visible here only if the frame was decoded and handed on.
        assertEquals(View.VISIBLE, main.printLayer.visibility)
        return main to printer
    }

    /** The text of the QR code on a printed label. */
    private fun Label.code(): String {
        // Each byte of a row holds eight pixels, so a row 6 bytes wide is 48 pixels.
        val width = widthBytes * 8
        // Index it maps to column it % width and row it / width. Black becomes opaque 0xFF000000
        // and anything else -1, which is opaque white.
        val pixels = IntArray(width * height) { if (isBlack(it % width, it / width)) 0xFF000000.toInt() else -1 }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, height, pixels)))).text
    }

    private fun printed(main: FragmentMain, printer: PrinterStub, labels: Int, reports: Int) {
        main.buttonPrint.performClick()
        TestSupport.eventually { printer.labels.size == labels }
        // Reports are counted only after awaitServer lets pending requests finish.
        TestSupport.eventually { TestSupport.awaitServer(); server.reports.size == reports }
    }

    @Test
    fun printSendsOneLabelWithTheCodeAndReportsIt() {
        val (main, printer) = scanned("LAMP7;2024-05-06;12345678;hall")
        printed(main, printer, 1, 1)
        assertEquals("LAMP7;2024-05-06;12345678;hall", printer.labels[0].code())
        assertEquals(listOf("print", "LAMP7;2024-05-06;12345678;hall"), server.reports[0].let { listOf(it.cmd, it.qrString) })

        // An ASTRO code prints once whatever the count.
        ScanTest.camera(main).frame("ASTRO5;2024-05-06;12345678")
        main.uniqeCount.setText("3")
        // The totals rise by one, so the count of 3 added a single label and a single report.
        printed(main, printer, 2, 2)
        assertEquals("ASTRO5;2024-05-06;12345678", printer.labels[1].code())
    }

    @Test
    fun aLetteredSerialOrMissingFieldsStillPrint() {
        val (main, printer) = scanned("LAMP7;2024-05-06;AB12CD34;hall")
        printed(main, printer, 1, 1)
        // Each later code adds one label and one report, so i = 0 expects 2 of each and i = 1
        // expects 3.
        for ((i, code) in listOf("LAMP7;2024-05-06;00017", "MAG1;2024-01-01").withIndex()) {
            ScanTest.camera(main).frame(code)
            printed(main, printer, i + 2, i + 2)
            assertEquals(code, printer.labels[i + 1].code())
        }
        // Printing through a WindowPrint directly, with a two-field code, still yields the fourth
        // label.
        WindowPrint(main.requireActivity()).apply { showFragment(); setString("LAMP7;2024-05-06"); print() }
        TestSupport.eventually { printer.labels.size == 4 }
    }

    @Test
    fun smoothingKeepsASolidColour() {
        // A 4 by 4 bitmap of one colour must come back unchanged at an inner pixel.
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        AntiA().smooth(bitmap, 4, 4)
        assertEquals(Color.RED, bitmap.getPixel(1, 1))
    }

    @Test
    fun aBatchPrintsEachSerialsCopiesAndReportsEachSerialOnce() {
        val (main, printer) = scanned("MAG1;2024-01-01;00017;test")
        // Two serials with two copies each open the batch window instead of printing at once.
        main.uniqeCount.setText("2")
        main.copyCount.setText("2")
        main.buttonPrint.performClick()
        val window = ShadowDialog.getLatestDialog()
        // The start serial comes from the third field of the scanned code.
        assertEquals("00017", window.findViewById<TextView>(R.id.snStart).text)

        window.findViewById<View>(R.id.startPrint).performClick()
        TestSupport.eventually { TestSupport.idle(); printer.labels.size == 4 }
        TestSupport.eventually { TestSupport.awaitServer(); server.reports.size == 2 }
        val codes = listOf("MAG1;2024-01-01;00017", "MAG1;2024-01-01;00018")
        // Copies of one serial print together: 00017 twice, then 00018 twice.
        assertEquals(codes.flatMap { listOf(it, it) }, printer.labels.map { it.code() })
        // Reports are sent per serial, not per copy.
        assertEquals(codes, server.reports.map { it.qrString })
        val progress = window.findViewById<ProgressBar>(R.id.progress)
        // The maximum is 2 serials times 2 copies, which is 4, and progress reaches it.
        assertEquals(listOf(4, 4), listOf(progress.max, progress.progress))
        // The info line ends with the last serial printed.
        assertEquals("2/2/00018", window.findViewById<TextView>(R.id.progressInfo).text)
    }

    @Test
    fun stopAndCloseNeedThreeTapsWithinASecond() {
        val (main, printer) = scanned("MAG1;2024-01-01;00017;test")
        // With 50 serials, the batch is still running when stop is tapped.
        main.uniqeCount.setText("50")
        main.buttonPrint.performClick()
        val window = ShadowDialog.getLatestDialog()
        val start = window.findViewById<View>(R.id.startPrint)
        val stop = window.findViewById<View>(R.id.stopPrint)
        start.performClick()

        // Two taps leave the batch running.
        repeat(2) { stop.performClick() }
        assertEquals(View.VISIBLE, stop.visibility)
        stop.performClick()
        assertEquals(View.GONE, stop.visibility)
        // The start button returns within a second after the third tap.
        TestSupport.passTime(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, start.visibility)
        // The socket's pipe hands unflushed bytes to the stand-in's reader within its one-second poll.
        Thread.sleep(2000)
        // The label count, taken twice a second apart, stays the same and below 50, which shows
        // printing has stopped.
        val labels = printer.labels.size
        Thread.sleep(1000)
        TestSupport.idle()
        assertTrue(labels < 50 && labels == printer.labels.size)

        val close = window.findViewById<View>(R.id.cancelWindow)
        // Closing the window likewise needs a third tap.
        repeat(2) { close.performClick() }
        assertTrue(window.isShowing)
        close.performClick()
        assertFalse(window.isShowing)
    }
}
