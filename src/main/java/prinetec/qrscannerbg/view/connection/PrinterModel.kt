/*
 * Connects an Android view model to a Bluetooth printer: it discovers nearby devices, opens an
 * RFCOMM socket to a chosen address and writes text commands and packed bitmap data to that
 * socket. A broadcast receiver registered at construction turns discovery and link events into
 * callbacks on the scanner and connection listeners, and fills a device list keyed by address.
 * connectDevice does the bonded-device lookup and the blocking connect on a worker thread, then
 * posts the outcome to the constructing thread through a Handler. On success the socket goes to a
 * Printer, whose ready and error events reach the status listener and a toast. onCleared undoes
 * the receiver registration made in init.
 */
package prinetec.qrscannerbg.view.connection

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.widget.Toast

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix

import prinetec.qrscannerbg.PrinterUtils
import prinetec.qrscannerbg.model.PrinterDevice
import prinetec.qrscannerbg.view.Settings
import prinetec.qrscannerbg.view.base.BaseViewModel

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

class PrinterModel(val settings: Settings) : BaseViewModel() {
    /**
     * Holds one entry per address, filled by discovery and by connecting to a bonded device;
     * isDeviceListFound does the duplicate check before each add.
     */
    var devices: ArrayList<PrinterDevice> = arrayListOf()
    // Standard Serial Port Profile UUID for RFCOMM
    private val MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private var bluetoothAdapter : BluetoothAdapter
    /**
     * Set to CONNECT when connectDevice starts, to ERROR_CONNECT if the socket connect fails, and
     * back to NONE when the connected device's link drops.
     */
    var state = ConnectionStatus.NONE
    lateinit private var bluetoothSocket : BluetoothSocket
    /**
     * Assigned only when socket creation succeeds; the disconnect handler compares incoming
     * addresses against it.
     */
    var connectedDevice: BluetoothDevice? = null
    /**
     * Stays null until a connect succeeds, and every write helper uses a safe call, so commands
     * sent before then are dropped without an error.
     */
    var outputStream: OutputStream? = null
    var inputStream: InputStream? = null

    var isPrinterEnabled: Boolean = false

    var eventsConnection : iConnection? = null
    var printerConnectionStatus : IPrinterStatus? = null
    var eventsBluetoothScanner: IBluetoothDeviceScanner? = null
    /**
     * The no-argument Handler binds to the looper of the thread that builds the model, so
     * construction must happen on a looper thread such as the main thread; worker results are
     * posted here.
     */
    var ui = Handler()

    var isModelStarted = false
    /**
     * Reconnects to the saved address once per model; later calls return at once, and a null or
     * empty address skips the connect.
     */
    fun startModel() {
        if (isModelStarted) return
        isModelStarted = true
        var s = settings.bluetoothAddress
        println("CONNECT_ADDRESS::"+s)
        if (s != null) {
            if (s.isNotEmpty()) {
                connectDevice(s)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Pairs with the registerReceiver call in init, so the receiver lives exactly as long as
        // the model.
        settings.context.unregisterReceiver(connectionReceiver)
        printer.free()
    }

    /**
     * Declared above the init block, and Kotlin runs initializers top to bottom, so printer and
     * the receiver exist before init uses them.
     */
    var printer = Printer()

    private val connectionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when(intent.action){
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                    println("=========BL:ACTION_DISCOVERY_STARTED")
                    eventsBluetoothScanner?.onScanStart()
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    println("=========BL:ACTION_DISCOVERY_FINISHED")
                    eventsBluetoothScanner?.onScanEnd()
                }
                BluetoothDevice.ACTION_ACL_CONNECTED -> {
                    println("=========BL:ACTION_ACL_CONNECTED")
                    eventsConnection?.onConnectEnd()
                }
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    // Disconnect reports onConnectEnd, the same as connect, so listeners cannot
                    // tell the two apart from this callback. The connected printer's disconnect
                    // also clears its state, so it is no longer treated as connected.
                    val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    if (device != null && device.address == connectedDevice?.address) {
                        state = ConnectionStatus.NONE
                        isPrinterEnabled = false
                    }
                    eventsConnection?.onConnectEnd()
                    println("=========BL:ACTION_ACL_DISCONNECTED")
                }
                // Only addresses not already listed are added and reported, so repeated broadcasts
                // for one device update the list once.
                BluetoothDevice.ACTION_FOUND -> {
                    println("=========BL:ACTION_FOUND")
                    val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    println(devices.size)
                    device?.let {
                        if (!isDeviceListFound(it.address)) {
                            devices.add(
                                PrinterDevice(
                                    it.address,
                                    if (it.name.isNullOrEmpty()) "-" else it.name
                                )
                            )
                            eventsBluetoothScanner?.updateDeviceList()

                        }
                        println("${device?.address} ${device?.name}")

                    }
                }
            }
        }
    }

    init {
        printer.setEvents(object : Printer.IPrinter {
            override fun onReady() {
                printerReady()
            }

            override fun onError() {
                printerError()
            }
        })

        // These are the actions the receiver is registered for.
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        filter.addAction(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        settings.context.registerReceiver(connectionReceiver, filter)

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    }

    /**
     * Acts as a toggle: a running discovery is cancelled, otherwise a new one starts, and results
     * arrive through the receiver.
     */
    fun startSearch() {
        if (bluetoothAdapter.isDiscovering) {
            bluetoothAdapter.cancelDiscovery()
        }
        else{
            bluetoothAdapter.startDiscovery()
        }



    }

    /**
     * Returns at once; the socket work runs on a new thread, and listeners learn the result
     * through onConnectEnd followed by either onConnectionAvailable or printerError.
     */
    fun connectDevice(address: String) {
            state = ConnectionStatus.CONNECT
            eventsConnection?.onConnectStart()
            // Stops any running scan before connecting and tells the scanner listener directly
            // that scanning has ended.
            bluetoothAdapter.cancelDiscovery()
        eventsBluetoothScanner?.onScanEnd()
            Thread({
                // Saved before connecting, so startModel retries this address next time even if
                // this attempt fails.
                settings.bluetoothAddress = address
                var device: BluetoothDevice? = null


                // A bonded device with the address is used and added to the list; otherwise
                // getRemoteDevice builds one from the address alone.
                val pairedDevices = bluetoothAdapter.bondedDevices
                if (pairedDevices.size > 0) {
                    for (bt in pairedDevices) {
                        if (bt.address == address) {
                            device = bt
                            break
                        }
                    }
                    if (device == null) device = bluetoothAdapter.getRemoteDevice(address)
                    else {
                        device?.let {
                            if (!isDeviceListFound(it.address)) {
                                devices.add(
                                    PrinterDevice(
                                        it.address,
                                        if (it.name.isNullOrEmpty()) "-" else it.name
                                    )
                                )
                                // Posted because this block runs on the worker thread while
                                // listeners expect the Handler's thread.
                                ui.post {
                                    eventsBluetoothScanner?.updateDeviceList()
                                }


                            }
                        }
                    }
                }
                else{ device = bluetoothAdapter.getRemoteDevice(address) }

                try {
                    bluetoothSocket = device!!.createRfcommSocketToServiceRecord(MY_UUID)
                    connectedDevice = device
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                try {
                    // If createRfcommSocketToServiceRecord threw above, bluetoothSocket may still
                    // be uninitialized. Reading it then throws
                    // UninitializedPropertyAccessException, which this catch reports as a failed
                    // connection.
                    if (!bluetoothSocket.isConnected) bluetoothSocket.connect()
                    outputStream = bluetoothSocket.outputStream
                    inputStream = bluetoothSocket.inputStream
                }catch (e: Exception) {
                    // This flag is what the check below reads; state was set to CONNECT at the
                    // start, so only a failure here changes the branch.
                    state = ConnectionStatus.ERROR_CONNECT
                    e.printStackTrace()
                    ui.post { eventsConnection?.onConnectEnd() }
                }

                // On failure the handler runs onConnectEnd first and then printerError, because
                // both were posted in that order.
                if (state != ConnectionStatus.ERROR_CONNECT) {
                    ui.post {
                        isPrinterEnabled = true
                        onConnectionAvailable()
                    }
                } else {
                    ui.post {
                        printerError()
                    }
                }
            }).start()
    }

    enum class ConnectionStatus{
        NONE,
        CONNECT,
        ERROR_CONNECT,
        ERROR_NOTVALID,
        CHECK_PRINTER,
        AVIABLE
    }




    /**
     * Sends idx minus 30 as the first SOUND argument, so play(35) writes "SOUND 5,50".
     */
    fun play(idx: Int) {
        outputStream?.write("SOUND ${idx - 30},50\r\n".toByteArray())
        println(idx)
    }




    /**
     * Listeners hear onConnectEnd before the Printer receives the connected socket.
     */
    private fun onConnectionAvailable(){
        eventsConnection?.onConnectEnd()
        printer.start(bluetoothSocket)



    }

    /**
     * Sleeps between writes on the calling thread, about 2850 ms in total, so that thread is held
     * until the sequence ends.
     */
    fun mario() {
        outputStream?.write("SOUND -5,50\r\n".toByteArray())
        Thread.sleep(150)
        outputStream?.write("SOUND -5,50\r\n".toByteArray())
        Thread.sleep(350)
        outputStream?.write("SOUND -5,50\r\n".toByteArray())
        Thread.sleep(350)
        outputStream?.write("SOUND -10,50\r\n".toByteArray())
        Thread.sleep(150)
        outputStream?.write("SOUND -5,50\r\n".toByteArray())
        Thread.sleep(350)
        outputStream?.write("SOUND 0,50\r\n".toByteArray())
        Thread.sleep(750)
        outputStream?.write("SOUND -15,250\r\n".toByteArray())
        Thread.sleep(750)
    }


    /**
     * Reached through the Printer's onReady event; informs the status listener, then shows a short
     * toast.
     */
    private fun printerReady(){
        printerConnectionStatus?.onReady()

        Toast.makeText(settings.context, "Принтер готов к работе", Toast.LENGTH_SHORT).show()

    }
    /**
     * Reached both from the Printer's onError event and after a failed connect in connectDevice.
     */
    private fun printerError(){
        printerConnectionStatus?.onError()
        Toast.makeText(settings.context, "Ошибка, устройство не отвечает", Toast.LENGTH_SHORT).show()
    }

    interface IPrinterStatus{
        fun onError()
        fun onReady()
    }




    /**
     * Linear search by address; an empty list returns false without looping.
     */
    fun isDeviceListFound(address: String) : Boolean{
        if (devices.isNullOrEmpty()) return false
        for(x in devices){
            if (x.address == address) return true
        }
        return false
    }

    /**
     * Connection listener; onConnectEnd fires on success, on failure and on every link connect or
     * disconnect broadcast.
     */
    interface iConnection{
        fun onConnectStart()
        fun onConnectEnd()
    }
    interface IBluetoothDeviceScanner{
        fun onScanStart()
        fun onScanEnd()
        fun updateDeviceList()
    }







    fun clearbuffer() {
        var msg = "CLS\r\n"
        val msgBuffer = msg.toByteArray()
        outputStream?.write(msgBuffer)
    }
    /**
     * Kotlin's toByteArray defaults to UTF-8, so non-ASCII text goes out as multi-byte sequences.
     */
    fun sendcommand(message:String) {
        val msgBuffer = message.toByteArray()
        outputStream?.write(msgBuffer)
    }
    fun sendcommand(message:ByteArray) {
        outputStream?.write(message)
    }
    /**
     * printlabel(2, 1) writes "PRINT 2, 1" followed by CR LF.
     */
    fun printlabel(quantity:Int,copy:Int) {
        var msg = "PRINT $quantity, $copy\r\n"
        val msgBuffer = msg.toByteArray()
        outputStream?.write(msgBuffer)
    }

    /**
     * Converts the bitmap through PrinterUtils, packs it one bit per pixel with rows padded to
     * whole bytes, and sends a BITMAP header, the raw bytes and a CR LF.
     */
    fun sendpicture(x_coordinates: Int, y_coordinates:Int, original_bitmap: Bitmap) {

        var binary_bitmap = PrinterUtils.gray2Binary(PrinterUtils.bitmap2Gray(original_bitmap))


        var x_axis = x_coordinates.toString()
        var y_axis = y_coordinates.toString()
        // The width field is in bytes, not pixels: a 100-pixel-wide image gives (100 + 7) / 8 =
        // 13.
        var picture_width = ((binary_bitmap.width+7)/8).toString()
        var picture_height = binary_bitmap.height.toString()
        var mode = 0.toString()
        var command = "BITMAP "+x_axis+","+y_axis+","+picture_width+","+picture_height+","+mode+","


        var stream = ByteArray((binary_bitmap.width + 7) / 8 * binary_bitmap.height)
        val Width_bytes = (binary_bitmap.width + 7) / 8
        val Width = binary_bitmap.width
        val Height = binary_bitmap.height
        // Every bit starts as 1, so white pixels and the padding bits at the end of each row stay
        // set.
        for(y in 0..Height*Width_bytes-1){
            stream[y] = 0xFF.toByte()
        }

        for(y in 0..Height-1){
            for(x in 0..Width-1){
                val pixelColor = binary_bitmap.getPixel(x, y)
                val colorR = Color.red(pixelColor)
                val colorG = Color.green(pixelColor)
                val colorB = Color.blue(pixelColor)
                val total = (colorR + colorG + colorB) / 3
                // Only a pixel whose averaged RGB is exactly 0 clears a bit; any other colour
                // stays 1.
                if (total == 0) { // If black
                    // Clears the pixel's bit, most significant first: x = 10 lands in byte 1 of
                    // the row with mask 0x80 shr 2 = 0x20.
                    stream[Width_bytes * y + x / 8] = (stream[Width_bytes * y + x / 8].toInt() xor (0x80 shr (x % 8))).toByte()
                }
            }
        }

        // Header, data and terminator go out as three separate writes in this order.
        sendcommand(command);
        sendcommand(stream);
        sendcommand("\r\n");

    }

     /**
      * Encodes the text as a UTF-8 QR code with no margin and returns an ARGB_8888 black-and-white
      * bitmap, or null if the encoder throws IllegalArgumentException.
      */
     fun textToImage(text: String, width: Int, height: Int): Bitmap? {
        val hintMap = HashMap<EncodeHintType, Any>()
        hintMap[EncodeHintType.MARGIN] = 0
        hintMap[EncodeHintType.CHARACTER_SET] = "UTF-8"
        val writer = MultiFormatWriter()
        val bitMatrix: BitMatrix = try {
            writer.encode(text, BarcodeFormat.QR_CODE, width, height, hintMap)
        } catch (e: IllegalArgumentException) {
            return null
        }
        // The bitmap takes the matrix's own width and height rather than the requested width and
        // height.
        val bitMatrixWidth = bitMatrix.width
        val bitMatrixHeight = bitMatrix.height
        val pixels = IntArray(bitMatrixWidth * bitMatrixHeight)
        for (y in 0 until bitMatrixHeight) {
            val offset = y * bitMatrixWidth
            for (x in 0 until bitMatrixWidth) {
                pixels[offset + x] = if (bitMatrix[x, y]) Color.BLACK else Color.WHITE
            }
        }
        val bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, bitMatrixWidth, 0, 0, bitMatrixWidth, bitMatrixHeight)
        return bitmap
    }

}
