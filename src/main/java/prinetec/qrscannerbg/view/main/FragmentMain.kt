/*
 * Runs the camera preview while the Main page is shown and decodes QR codes from the part of each
 * preview frame under the crop box that CropCameraLayout reports. The show and view-creation
 * callbacks can arrive in either order, so whichever comes second starts the camera. Hiding the
 * page or destroying its view stops and releases the camera. Each frame passes through
 * decodeFrame, and only a new non-empty text is posted to the UI thread for
 * SubFragmentMain.setString. The view fields are public and are read directly by the tests.
 */
package prinetec.qrscannerbg.view.main

import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Bundle
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import prinetec.qrscannerbg.R
import prinetec.qrscannerbg.system.Session
import prinetec.qrscannerbg.view.base.AutoFitTextureView
import prinetec.qrscannerbg.view.base.BaseFragment
import prinetec.qrscannerbg.view.base.CropCameraLayout
import prinetec.qrscannerbg.view.connection.PrinterModel

/**
 * The Main page: reads QR codes from the camera inside the crop box and hands the text to
 * SubFragmentMain, which shows, prints and reports it.
 */
class FragmentMain : BaseFragment() {

    companion object {
        fun newInstance() =
            FragmentMain()
    }

    /**
     * These are set in onActivityCreated; reading any lateinit field here before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var printerModel: PrinterModel
    lateinit var session: Session
    lateinit var subFragmentMain: SubFragmentMain
    lateinit var subFragmentLocation: SubFragmentLocation

    /**
     * They are filled from fragment_main in onActivityCreated, before SubFragmentMain is built
     * with this fragment.
     */
    lateinit var model: TextView
    lateinit var date: TextView
    lateinit var mac: TextView
    lateinit var comment: TextView
    lateinit var uniqeCount: EditText
    lateinit var copyCount: EditText
    lateinit var serialInc: EditText
    lateinit var dubleOptions: View
    lateinit var buttonsLayer: View
    lateinit var printLayer: View
    lateinit var buttonPrint: View
    lateinit var buttonMount: View
    lateinit var buttonUnmount: View

    private lateinit var cropLayout: CropCameraLayout
    private lateinit var textureView: AutoFitTextureView

    /**
     * This is null while no camera is open. startCamera returns early when it is set, so repeated
     * shows open the camera only once.
     */
    private var camera: Camera? = null
    /**
     * It records whether the pager currently shows this page, which lets onActivityCreated start
     * the camera when the show came first.
     */
    private var isShown = false
    /**
     * The crop box is in view coordinates. It stays empty until CropCameraLayout first reports a
     * change, and while it is empty decodeFrame scans the whole frame.
     */
    private val crop = Rect()
    /**
     * One reader serves every frame and is reset after each decode attempt.
     */
    private val reader = QRCodeReader()
    /**
     * The code now in view; it is handed on once, so fields the user edits are not reset.
     */
    private var lastText = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view?.let {
            model = it.findViewById(R.id.model)
            date = it.findViewById(R.id.date)
            mac = it.findViewById(R.id.mac)
            comment = it.findViewById(R.id.comment)
            uniqeCount = it.findViewById(R.id.uniqeCount)
            copyCount = it.findViewById(R.id.copyCount)
            serialInc = it.findViewById(R.id.serialInc)
            dubleOptions = it.findViewById(R.id.dubleOptions)
            buttonsLayer = it.findViewById(R.id.buttonsLayer)
            printLayer = it.findViewById(R.id.printLayer)
            buttonPrint = it.findViewById(R.id.buttonPrint)
            buttonMount = it.findViewById(R.id.buttonMount)
            buttonUnmount = it.findViewById(R.id.buttonUnmount)
            cropLayout = it.findViewById(R.id.cropLayout)
            textureView = it.findViewById(R.id.texture)
        }

        printerModel = ActivityModel(PrinterModel::class.java)
        session = ActivityModel(Session::class.java)
        // The helpers are built after the views and models, because both receive this fragment;
        // SubFragmentLocation calls requireContext on it when constructed.
        subFragmentMain = SubFragmentMain(this)
        subFragmentLocation = SubFragmentLocation(this)

        // Only a copy of the reported rectangle is kept; decodeFrame reads it from the preview
        // callback.
        cropLayout.events = object : CropCameraLayout.ICropLay {
            override fun onCropChange(r: Rect) {
                crop.set(r)
            }
        }
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                // The camera can open before the texture exists; in that case the preview is
                // attached here once the texture arrives.
                camera?.setPreviewTexture(surface)
            }
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
        // The pager shows this page before its view exists.
        if (isShown) startCamera()
    }

    override fun onFragmentShow() {
        isShown = true
        // Until the view exists, the check at the end of onActivityCreated starts the camera
        // instead.
        if (view != null) startCamera()
    }

    override fun onFragmentHide() {
        isShown = false
        stopCamera()
    }

    override fun onDestroyView() {
        // The camera is stopped before the view goes, so no frame callback outlives the views it
        // uses.
        stopCamera()
        super.onDestroyView()
    }

    private fun startCamera() {
        if (camera != null) return
        // Camera.open returns null on a device without a back-facing camera; apply is then skipped
        // and camera stays null.
        camera = Camera.open()?.apply {
            // When the texture is not ready yet, onSurfaceTextureAvailable attaches it later.
            textureView.surfaceTexture?.let { setPreviewTexture(it) }
            setPreviewCallback { data, cam -> decodeFrame(data, cam) }
            startPreview()
        }
    }

    private fun stopCamera() {
        camera?.apply {
            // The callback is cleared first so that no frame is delivered to a camera being
            // released.
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    /**
     * Decodes the part of an NV21 frame under the crop box, scaled from the view onto the frame.
     */
    private fun decodeFrame(data: ByteArray, cam: Camera) {
        val size = cam.parameters.previewSize
        // The crop is scaled from view size to frame size. For example, with a 1080-wide view, a
        // 1920-wide frame and crop.left 270, the frame left is 270*1920/1080 = 480. An empty crop
        // or a zero layout size falls back to the whole frame, which also avoids dividing by zero.
        val area = if (crop.isEmpty || cropLayout.mWidth == 0 || cropLayout.mHeight == 0) Rect(0, 0, size.width, size.height)
        else Rect(crop.left * size.width / cropLayout.mWidth, crop.top * size.height / cropLayout.mHeight,
            crop.right * size.width / cropLayout.mWidth, crop.bottom * size.height / cropLayout.mHeight)
        val text = try {
            // Only the luminance bytes of the NV21 frame within area are read, without horizontal
            // reversal.
            val source = PlanarYUVLuminanceSource(data, size.width, size.height, area.left, area.top, area.width(), area.height(), false)
            reader.decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            ""
        } finally {
            // The reset runs after every attempt, whether decoding succeeded or failed.
            reader.reset()
        }
        // A frame that repeats the previous text is ignored. A frame without a code sets lastText
        // to empty, so the same code is handed on again after it leaves the view and comes back.
        if (text == lastText) return
        lastText = text
        // The text is posted to the UI thread before it reaches SubFragmentMain, which updates
        // views.
        if (text.isNotEmpty()) requireActivity().runOnUiThread { subFragmentMain.setString(text) }
    }
}
