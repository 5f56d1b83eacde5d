/*
 * Drives the main page through its camera preview callback. It starts the app in production mode
 * and takes the Camera that FragmentMain holds. It paints a QR code into a synthetic NV21 frame
 * and hands it over, then runs the main looper so the result reaches the views. The test checks
 * three things. A blank frame leaves the fields empty and the buttons hidden. A code of four
 * semicolon-separated parts fills model, date, mac and comment. The same code overwrites serialInc
 * again only after a blank frame has come between.
 */
package prinetec.qrscannerbg

import android.hardware.Camera
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import prinetec.qrscannerbg.view.main.FragmentMain

@RunWith(RobolectricTestRunner::class)
class ScanTest {

    @Test
    fun aCodeInTheCropBoxFillsTheFields() {
        val main = mainPage(TestSupport.startProduction())
        val camera = camera(main)

        camera.frame("")
        assertEquals("", main.model.text.toString())
        assertEquals(View.GONE, main.buttonsLayer.visibility)

        camera.frame("MAG1;2024-01-01;AABBCCDDEEFF;test")
        assertEquals(listOf("MAG1", "2024-01-01", "AABBCCDDEEFF", "test"),
            listOf(main.model, main.date, main.mac, main.comment).map { it.text.toString() })
        assertEquals(View.VISIBLE, main.dubleOptions.visibility)
        assertEquals(View.VISIBLE, main.buttonsLayer.visibility)
        assertEquals(View.GONE, main.printLayer.visibility)

        // The same code still in view leaves the user's edits alone; once gone, it is read again.
        main.serialInc.setText("7")
        camera.frame("MAG1;2024-01-01;AABBCCDDEEFF;test")
        assertEquals("7", main.serialInc.text.toString())
        camera.frame("")
        camera.frame("MAG1;2024-01-01;AABBCCDDEEFF;test")
        assertEquals("AABBCCDDEEFF", main.serialInc.text.toString())
    }

    companion object {
        /**
         * single() throws unless exactly one FragmentMain is attached, so a second or missing main
         * page fails here rather than in an assertion.
         */
        fun mainPage(activity: MainActivity) = activity.supportFragmentManager.fragments.filterIsInstance<FragmentMain>().single()

        fun camera(main: FragmentMain) =
            FragmentMain::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(main) as Camera

        /** Hands the app one NV21 preview frame showing the QR code of text (a blank frame for ""). */
        fun Camera.frame(text: String) {
            val size = parameters.previewSize
            // NV21 holds width*height luma bytes followed by half as many chroma bytes; for
            // example a 640x480 preview gives 307200 + 153600 = 460800 bytes. -1 is luma 0xFF
            // (white) and -128 is chroma 0x80, which carries no colour.
            val frame = ByteArray(size.width * size.height * 3 / 2) { if (it < size.width * size.height) -1 else -128 }
            if (text.isNotEmpty()) {
                // The code is half the preview height square and centred by left and top; only
                // luma bytes are set to 0 (black), at index (top + y) * width + left + x.
                val side = size.height / 2
                val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
                val left = (size.width - side) / 2
                val top = (size.height - side) / 2
                for (y in 0 until side) for (x in 0 until side)
                    if (code[x, y]) frame[(top + y) * size.width + left + x] = 0
            }
            shadowOf(this).invokePreviewCallback(frame)
            // The preview callback's results are posted to the main looper, so idling is needed
            // before the views show them.
            TestSupport.idle()
        }
    }
}
