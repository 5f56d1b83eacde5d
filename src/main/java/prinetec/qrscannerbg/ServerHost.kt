/*
 * Sends one text command over a TLS socket and returns the whole reply as a string through
 * IResponse. req does the network work on a new thread, and the reply has no end marker. Each
 * received chunk restarts a 500 ms quiet timer on the caller's Looper, and the reply counts as
 * complete once that much time passes with no new data. A 5 s request timer reports an error if
 * nothing finishes first. reqSync blocks the calling thread until the server closes the stream,
 * and each new call replaces the previous call's socket, buffer and callback.
 */
package prinetec.qrscannerbg

import android.os.CountDownTimer
import android.os.Handler
import prinetec.qrscannerbg.system.Network
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket

class ServerHost {

    var socket: SSLSocket? = null
    var mThread: Thread? = null

    private var callback: IResponse? = null
    private var requestTimer: CountDownTimer? = null
    private var completeTimer: CountDownTimer? = null

    /**
     * True while a reply is being collected; the first chunk of a new reply resets the buffer, and
     * completeReading or the finally block in reqSync clears the flag.
     */
    private var startReading = false; //TCP
    private var fullByteArray = ByteArrayOutputStream();  //TCP

    interface IResponse {
        fun onComplete(error: Boolean, res: String)
    }

    fun req(cmd: String, cb: IResponse){
        // Bound to the calling thread's Looper, so req must be called from a Looper thread; chunk
        // notifications and both timers run there.
        val ui = Handler()
        callback = cb
        fullByteArray = ByteArrayOutputStream()
        // Started before the thread, so a connect or handshake that hangs still ends in
        // onComplete(true, ...) after 5 s.
        startRequestTimer()

        mThread = Thread{

            try{
                val sc = SSLContext.getInstance("TLSv1.2")
                // Null key and trust managers select the platform defaults, so the server
                // certificate is checked against the system trust store.
                sc.init(null, null, SecureRandom())

                val factory = sc.socketFactory
                socket = factory.createSocket("tcp-server.example", Network.PORT) as SSLSocket
                socket?.useClientMode = true

                socket?.startHandshake()
                // A raw SSLSocket handshake does not check the hostname, so it is compared with
                // the session certificate before any data is sent.
                verifyHost(socket, "tcp-server.example")
                // Carriage returns are removed, so a command written with \r\n line endings goes
                // out with \n only.
                socket?.outputStream?.write((Regex("\r").replace(cmd, "")).toByteArray())

                // Reads in chunks of at most 128 bytes; a 300-byte reply might arrive as 128, 128
                // and 44, and each chunk restarts the quiet timer.
                var data = ByteArray(128)
                while (true){
                    val read = socket?.inputStream!!.read(data)
                    if(read == -1) break

                    if(startReading == false){
                        fullByteArray = ByteArrayOutputStream()
                        startReading = true
                    }

                    fullByteArray.write(data, 0, read)

                    // CountDownTimer must be created on the Looper thread, which is why this call
                    // is posted instead of made directly.
                    ui.post {
                        detectCompleteReading()
                    }
                }

            } catch ( e: Exception) {
                // No callback is made here; the request timer started above still fires after 5 s
                // and reports an error with whatever was buffered.
                e.printStackTrace()
            }
        }
        mThread?.start()

    }

    fun reqSync(cmd: String, cb: IResponse){
        callback = cb
        println(cmd)
        try{
            val sc = SSLContext.getInstance("TLSv1.2")
            sc.init(null, null, SecureRandom())

            val factory = sc.socketFactory
            socket = factory.createSocket("tcp-server.example", Network.PORT) as SSLSocket
            socket?.useClientMode = true

            socket?.startHandshake()
            verifyHost(socket, "tcp-server.example")
            socket?.outputStream?.write((Regex("\r").replace(cmd, "")).toByteArray())

            var data = ByteArray(128)
            while (true){
                val read = socket?.inputStream!!.read(data)
                if(read == -1) break

                if(startReading == false){
                    fullByteArray = ByteArrayOutputStream()
                    startReading = true
                }

                fullByteArray.write(data, 0, read)

            }
            // Decoded with the platform default charset, the same as in completeReading.
            callback?.onComplete(false, fullByteArray.toByteArray().toString(Charset.defaultCharset()))

        }catch(e: Exception){
            e.printStackTrace()
            // Any failure, including a hostname mismatch from verifyHost, is reported as an error
            // with an empty string.
            callback?.onComplete(true, "")
        } finally {
            startReading = false
            socket?.close()
        }


    }

    /**
     * Closes the socket and throws when there is no session or the default HTTPS hostname verifier
     * rejects the host, which aborts the surrounding try.
     */
    private fun verifyHost(s: SSLSocket?, host: String) {
        val session = s?.session
        if (session == null || !HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)) {
            s?.close()
            throw SSLPeerUnverifiedException("Hostname mismatch: $host")
        }
    }

    /**
     * Each call cancels the pending timer and starts a new 500 ms one, so completion fires only
     * after 500 ms without a new chunk.
     */
    private fun detectCompleteReading() {
        if (completeTimer != null) {
            completeTimer!!.cancel()
            completeTimer = null
        }
        completeTimer = object : CountDownTimer(500, 100) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                println("--------------completeReadingTCP---------------")
                completeReading(false)
            }
        }.start()

    }

    /**
     * Reached from the quiet timer with error set to false or from the request timer with error
     * set to true; on timeout the partial buffer is still returned.
     */
    private fun completeReading(error: Boolean){
        stopRequestTimer()
        startReading = false

        // Closing the socket ends a read that the interrupt alone would leave blocked.
        mThread?.interrupt()
        socket?.close()

        // Closing a ByteArrayOutputStream leaves its contents intact, so toByteArray below still
        // returns everything written.
        synchronized(fullByteArray) {
            fullByteArray.flush()
            fullByteArray.close()
        }
        callback?.onComplete(error, fullByteArray.toByteArray().toString(Charset.defaultCharset()))
    }

    private fun startRequestTimer() {
        if (requestTimer != null) {
            requestTimer!!.cancel()
            requestTimer = null
        }

        requestTimer = object : CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                println("startRequestTimer___TICK")
            }

            override fun onFinish() {
                println("startRequestTimer___onFinish");
                completeReading(true)
            }
        }.start()

    }

    /**
     * Only cancels the timer; the field keeps it until the next startRequestTimer replaces it.
     */
    private fun stopRequestTimer(){
        if (requestTimer != null) {
            requestTimer!!.cancel()
        }
    }

}
