// Stand-in for the company's server, which can't be had here: a small working replacement that
// speaks the app's protocol (TLSv1.2 on port 9895, one JSON command per connection, one JSON reply,
// then close). It knows the users of users.txt, issues and checks its own tokens and records the
// reports it accepts.
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.ServerSocket
import java.net.SocketException
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Collections
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

data class Report(val cmd: String, val login: String, val qrString: String, val latitude: String, val longitude: String, val accuracy: String)

open class StubServer(private val port: Int, private val keyStore: File, usersFile: File) {

    private class User(val password: String, val permissions: Int)

    private val users = usersFile.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        .associate { line -> line.split(Regex("\\s+")).let { it[0] to User(it[1], it[2].toInt()) } }
    private val tokens = Collections.synchronizedMap(HashMap<String, String>())
    val reports: MutableList<Report> = Collections.synchronizedList(ArrayList())
    private var socket: ServerSocket? = null

    fun start(): StubServer {
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(keyStore).use { keys.load(it, PASSWORD) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, PASSWORD)
        val context = SSLContext.getInstance("TLSv1.2")
        context.init(kmf.keyManagers, null, SecureRandom())
        val server = context.serverSocketFactory.createServerSocket()
        server.reuseAddress = true
        server.bind(java.net.InetSocketAddress(port))
        socket = server
        Thread({ serve(server) }, "stub-server").apply { isDaemon = true }.start()
        return this
    }

    fun stop() {
        socket?.close()
    }

    private fun serve(server: ServerSocket) {
        while (true) {
            val client = try { server.accept() } catch (e: SocketException) { return }
            Thread {
                try {
                    client.use {
                        it.soTimeout = 5000
                        val request = readObject(it.getInputStream()) ?: return@use
                        val reply = answer(request) ?: return@use
                        it.getOutputStream().write(reply.toByteArray())
                        it.getOutputStream().flush()
                    }
                } catch (e: Exception) {
                    println("stub server: ${e.message}")
                }
            }.start()
        }
    }

    /** Reads until one whole JSON object has arrived: the app sends no delimiter and keeps the socket open. */
    private fun readObject(input: java.io.InputStream): String? {
        val buffer = ByteArrayOutputStream()
        var depth = 0
        var inString = false
        var escaped = false
        while (true) {
            val b = input.read()
            if (b == -1) return null
            buffer.write(b)
            val c = b.toChar()
            when {
                escaped -> escaped = false
                inString && c == '\\' -> escaped = true
                c == '"' -> inString = !inString
                inString -> {}
                c == '{' -> depth++
                c == '}' -> if (--depth == 0) return buffer.toString(Charsets.UTF_8.name())
            }
        }
    }

    /** The reply to one command, or null to close without one. */
    open fun answer(request: String): String? {
        val json = JsonParser.parseString(request).asJsonObject
        val cmd = json.get("cmd")?.asString ?: ""
        val body = json.getAsJsonObject("body") ?: JsonObject()
        val login = json.get("token")?.asString?.let { tokens[it] }
        return when (cmd) {
            "auth" -> {
                val token = authenticate(body.get("login")?.asString ?: "", body.get("password")?.asString ?: "")
                if (token == null) reply(1, "msg", "Неверный логин или пароль")
                else reply(0, JsonObject().apply {
                    addProperty("token", token)
                    addProperty("permissions", users.getValue(tokens.getValue(token)).permissions)
                })
            }
            "startapp" -> if (login == null) reply(2, "msg", "Токен недействителен") else reply(0, "msg", "ok")
            "mount", "unmount", "print" -> {
                if (login == null) return reply(2, "result", "Токен недействителен")
                val report = Report(cmd, login, body.get("QRstring").asString, body.get("latitude").asString,
                    body.get("longitude").asString, body.get("accuracy").asString)
                reports.add(report)
                println("stub server: $report")
                reply(0, "result", "$cmd accepted")
            }
            else -> reply(3, "msg", "Неизвестная команда $cmd")
        }
    }

    /** A new token for a known login and password, else null. */
    fun authenticate(login: String, password: String): String? {
        if (users[login]?.password != password) return null
        val token = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = login
        return token
    }

    private fun reply(code: Int, key: String, value: String) = reply(code, JsonObject().apply { addProperty(key, value) })

    private fun reply(code: Int, body: JsonObject) = JsonObject().apply {
        addProperty("code", code)
        add("body", body)
    }.toString()

    companion object {
        const val PORT = 9895
        private val PASSWORD = "changeit".toCharArray()

        /** The server with the key pair the build makes and the users file beside this source. */
        fun local(root: File = File(".")) =
            StubServer(PORT, File(root, "target/stubs/server.p12"), File(root, "stubs/server/users.txt"))
    }
}

fun main() {
    StubServer.local().start()
    println("stub server listening on ${StubServer.PORT}")
    Thread.currentThread().join()
}
