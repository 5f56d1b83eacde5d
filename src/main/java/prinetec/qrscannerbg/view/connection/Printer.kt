/*
 * Talks to a Bluetooth label printer over a socket. start takes the socket's streams, launches a
 * background reader thread, and asks for the printer name; once that reply arrives it asks for the
 * configuration and fires onReady. Each request sets readStatus, writes its bytes and arms a
 * 5-second timeout that reports onError. The reader thread collects incoming chunks and posts to
 * the ui Handler, where 300 ms without new data marks a reply as complete. Completion parses the
 * buffered text according to readStatus, resets it to FREE and runs the pending callback.
 * readStatus and currentPrinterCallback are single fields, so one request is tracked at a time.
 */
package prinetec.qrscannerbg.view.connection

import android.bluetooth.BluetoothSocket
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import prinetec.qrscannerbg.model.PrinterConfig
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset

class Printer {
    var name:String = "Unknown"
    var model:String = "Unknown"

    /**
     * Handler() binds to the Looper of the thread that builds the Printer. Timeouts, reply
     * completion and callbacks all run on that thread.
     */
    val ui = Handler()

    /**
     * Tells completeReading how to interpret the buffered reply. Each request sets it, and it
     * returns to FREE after every completed reply.
     */
    private var readStatus = ReadStatus.FREE

    private lateinit var bluetoothSocket: BluetoothSocket
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null

    private var btStreamReader: Thread? = null
    /**
     * Holds at most one follow-up action. A later request that passes a callback replaces it.
     */
    private var currentPrinterCallback: Runnable? = null

    val printerConfig:PrinterConfig = PrinterConfig()

    private var isInit = false

    private var requestTimer: CountDownTimer? = null
    var event: IPrinter? = null
    fun setEvents(events: IPrinter){
        event = events
    }

    fun start(bluetoothSocket: BluetoothSocket){
        this.bluetoothSocket = bluetoothSocket
        inputStream = this.bluetoothSocket.inputStream
        outputStream = this.bluetoothSocket.outputStream
        when {
            // A new reader is created only when none exists or the previous one has finished
            // running.
            btStreamReader == null -> btStreamReader = BTStreamReader(this.bluetoothSocket).also { it.start() }
            !btStreamReader!!.isAlive -> btStreamReader = BTStreamReader(this.bluetoothSocket).also { it.start() }
        }
        isInit = true
        // The config request is chained inside the name callback so the two replies never share
        // the buffer. onReady fires right after the config request is sent, before its reply is
        // parsed.
        getName {
            print("PRINTER_NAME:" + name)
            getConfig()
            event?.onReady()
        }

    }

    private fun startRequestTimer(){
        requestTimer?.cancel()
        // Each request restarts this 5000 ms countdown. Unless completeReading cancels it first,
        // onFinish reports onError.
        requestTimer = object: CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) { }
            override fun onFinish() { printerErrorTimeout() }
        } .start()
    }

    private fun stopRequestTimer(){
        requestTimer?.cancel()
    }

    private fun printerErrorTimeout(){
        event?.onError()
    }

    interface IPrinter{
        fun onReady()
        fun onError()
    }

    private fun getName(callback:(() -> Unit)? = null) {
        readStatus = ReadStatus.REQ_NAME
        val cmd = "~!T\r\n".toByteArray();
        sendCommand(cmd);
        // The callback is stored after sending, so it waits for completeReading to run it.
        if(callback != null) currentPrinterCallback = Runnable { callback() }
    }

    fun getConfig(callback:(() -> Unit)? = null) {
        readStatus = ReadStatus.REQ_CONFIG
        // Each line asks the printer to output a labelled setting such as "DPI=..." on its own
        // line. getConfigParam later picks these out by the same keys.
        val req = "OUT \"DPI=\";GETSETTING$(\"SYSTEM\",\"INFORMATION\",\"DPI\")\r\n" +
                "OUT \"DENSITY=\";GETSETTING$(\"CONFIG\",\"TSPL\",\"DENSITY\")\r\n" +
                "OUT \"PAPER_SIZE=\";GETSETTING$(\"CONFIG\", \"TSPL\", \"PAPER SIZE\")\r\n" +
                "OUT \"GAP_SIZE=\";GETSETTING$(\"CONFIG\",\"TSPL\",\"GAP SIZE\")\r\n" +
                "OUT \"BLINE_SIZE=\";GETSETTING$(\"CONFIG\", \"TSPL\", \"BLINE SIZE\")\r\n" +
                "OUT \"OFFSET=\";GETSETTING$(\"CONFIG\", \"TSPL\", \"OFFSET\")\r\n" +
                "OUT \"SPEED=\";GETSETTING$(\"CONFIG\", \"TSPL\", \"SPEED\")\r\n" +
                "OUT \"PAPER_WIDTH=\";GETSETTING$(\"CONFIG\", \"TSPL\", \"PAPER WIDTH\")\r\n";
        val cmd = req.toByteArray();
        sendCommand(cmd);
        if(callback != null) currentPrinterCallback = Runnable { callback() }
    }

    /**
     * Returns the digits after "NAME=", otherwise "0"; for "DPI=203" or "DPI=203.5", this gives
     * "203".
     */
    private fun getConfigParam(name: String, str: String):String {
        // Only the first match counts. For "DPI=203\r\nDENSITY=8" with name DENSITY, the result is
        // "8".
        val rg = Regex("$name=([0-9]+)");
        return rg.find(str)?.groupValues?.get(1) ?: "0"
    }

    interface PrinterResponse {
        fun onPrinterNameResponse(name: String)
        fun onPrinterConfig(config: String);
    }

    private val printerResponse = object: PrinterResponse{
        override fun onPrinterNameResponse(name: String) {
            this@Printer.name = name
        }

        override fun onPrinterConfig(config: String) {
            println(config)
            // A missing key falls back to "0", so the field becomes 0. Digits only reach toInt,
            // but a run longer than Int allows would make toInt throw.
            printerConfig.DPI = this@Printer.getConfigParam("DPI", config).toInt()
            printerConfig.DENSITY = this@Printer.getConfigParam("DENSITY", config).toInt()
            printerConfig.PAPER_SIZE = this@Printer.getConfigParam("PAPER_SIZE", config).toInt()
            printerConfig.GAP_SIZE = this@Printer.getConfigParam("GAP_SIZE", config).toInt()
            printerConfig.BLINE_SIZE = this@Printer.getConfigParam("BLINE_SIZE", config).toInt()
            printerConfig.OFFSET = this@Printer.getConfigParam("OFFSET", config).toInt()
            printerConfig.SPEED = this@Printer.getConfigParam("SPEED", config).toInt()
            printerConfig.PAPER_WIDTH = this@Printer.getConfigParam("PAPER_WIDTH", config).toInt()
        }
    }


    fun getStatus(callback:(() -> Unit)? = null){
        readStatus = ReadStatus.REQ_STATUS
        // completeReading has no parsing branch for REQ_STATUS. Its reply only stops the timeout,
        // resets the status and runs the callback.
        sendCommand(byteArrayOf(0x1B.toByte(), '!'.toByte(), 'S'.toByte())); //STATUS REQUEST
        if(callback != null) currentPrinterCallback = Runnable { callback() }
    }

    private fun sendCommand(byteArray:ByteArray){
        // The timer is armed before writing. If start has not run, nothing is sent, but onError
        // still fires after 5 s.
        startRequestTimer()
        outputStream?.write(byteArray)
    }

    fun free(){
        if(btStreamReader == null) return
        if(!btStreamReader!!.isAlive) return
        btStreamReader?.interrupt()
        // Interrupting alone does not end a blocked read; closing the socket makes it throw. That
        // exception is caught in run and reported through onError.
        bluetoothSocket.close();
        Log.e("BTStreamReader:", "CLEARRING...");
    }

    enum class ReadStatus {
        FREE,
        REQ_NAME,
        REQ_CONFIG,
        REQ_STATUS
    }

    inner class BTStreamReader(cSocket: BluetoothSocket): Thread(){
        private val cBluetoothSocket = cSocket
        private val inputStream = cSocket.inputStream
        var startReading = false;
        var fullByteArray = ByteArrayOutputStream();
        var completeTimer:CountDownTimer? = null

        override fun run() {
            // A reply may span many 128-byte reads. They are appended until the quiet period ends.
            var readChunk = ByteArray(128);
            Log.e("BTStreamReader:", "StartReading...")
            try {
                while (true){
                    val len = inputStream.read(readChunk);
                    if(len== -1) break;
                    // The first chunk after completeReading reset the flag starts a fresh buffer
                    // for the next reply.
                    if(!startReading){
                        fullByteArray = ByteArrayOutputStream();
                        startReading = true;
                    }
                    fullByteArray.write(readChunk, 0, len);
                    // Each chunk restarts the quiet-period timer on the ui thread rather than on
                    // this reader thread.
                    ui.post(Runnable { detectCompleteReading() })
                }
            }catch (e: Exception){
                e.printStackTrace()
                // Any read failure, including the socket being closed by free, reaches the
                // listener as onError.
                ui.post(Runnable { printerErrorTimeout() })
            }
            Log.e("BTStreamReader:", "End Stream");
        }


        internal fun completeReading(){
            // Cancelling first keeps the 5-second timeout from firing after a reply has arrived.
            stopRequestTimer();
            if(readStatus == ReadStatus.REQ_NAME) printerResponse.onPrinterNameResponse(String(fullByteArray.toByteArray(), Charset.defaultCharset()));

            if(readStatus == ReadStatus.REQ_CONFIG) {
                printerResponse.onPrinterConfig(String(fullByteArray.toByteArray(), Charset.defaultCharset()))
            }
            // Status and buffer are reset before the callback runs, so a request made inside the
            // callback starts clean.
            readStatus = ReadStatus.FREE;
            startReading = false;
            fullByteArray.flush();
            fullByteArray.close();
            if(currentPrinterCallback != null) {
                currentPrinterCallback?.run()
                // Clearing after the run also discards any callback that a request inside it has
                // just set.
                currentPrinterCallback = null
            }
        }

        // The response is considered complete once no new data arrives for 300 ms
        private fun detectCompleteReading() {
            // Example: chunks at 0, 200 and 450 ms each restart the timer, so completion runs at
            // 750 ms.
            completeTimer?.cancel()
            completeTimer = object: CountDownTimer(300, 100) {
                override fun onTick(millisUntilFinished: Long) { }
                override fun onFinish() {
                    println("--------------completeReading---------------")
                    completeReading()
                }
            } .start()
        }
    }
}
