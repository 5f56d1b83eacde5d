// Stand-in for the Bluetooth TSPL label printer, which can't be had here. The tests attach it to
// the app's RFCOMM socket: it reads what the app writes, answers the name (~!T) and settings
// (OUT ...GETSETTING$) queries from its own settings, which SPEED, DENSITY, SIZE and GAP change, and
// keeps the BITMAP image that each PRINT turns into printed labels.
package stubs

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Collections
import kotlin.math.roundToInt

/** A 1-bit image as BITMAP sends it: rows of widthBytes bytes, a cleared bit is a black dot. */
class Label(val widthBytes: Int, val height: Int, val data: ByteArray) {
    fun isBlack(x: Int, y: Int) = data[y * widthBytes + x / 8].toInt() and (0x80 shr (x % 8)) == 0
}

class PrinterStub(fromApp: InputStream, private val toApp: OutputStream, val name: String = "TSPL-20") {

    /** Settings in dots (sizes) as GETSETTING$ reports them. */
    val settings = Collections.synchronizedMap(linkedMapOf("DPI" to 203, "DENSITY" to 8, "PAPER_SIZE" to 240,
        "GAP_SIZE" to 16, "BLINE_SIZE" to 0, "OFFSET" to 0, "SPEED" to 4, "PAPER_WIDTH" to 400))
    val commands: MutableList<String> = Collections.synchronizedList(ArrayList())
    val labels: MutableList<Label> = Collections.synchronizedList(ArrayList())
    private var image: Label? = null
    private val input = DataInputStream(fromApp)

    init {
        Thread({ read() }, "printer-stub").apply { isDaemon = true }.start()
    }

    private fun read() {
        val line = ByteArrayOutputStream()
        try {
            while (true) {
                val b = input.read()
                if (b == -1) return
                if (b == '\n'.code) {
                    handle(line.toString(Charsets.UTF_8.name()).trimEnd('\r'))
                    line.reset()
                    continue
                }
                line.write(b)
                if (b != ','.code) continue
                // BITMAP's header ends at its fifth comma; the raw image bytes follow.
                val text = line.toString(Charsets.UTF_8.name())
                if (text.startsWith("BITMAP ") && text.count { it == ',' } == 5) {
                    val (_, _, widthBytes, height) = text.removePrefix("BITMAP ").split(",").take(4).map { it.trim().toInt() }
                    image = Label(widthBytes, height, ByteArray(widthBytes * height).also { input.readFully(it) })
                    commands.add(text)
                    line.reset()
                }
            }
        } catch (e: Exception) {
            println("printer stub: ${e.message}")
        }
    }

    private fun handle(line: String) {
        if (line.isEmpty()) return
        commands.add(line)
        val args = line.substringAfter(' ').split(",").map { it.replace("mm", "").trim() }
        when (line.substringBefore(' ')) {
            "~!T" -> answer(name)
            "OUT" -> Regex("OUT \"(\\w+)=\"").find(line)?.let { answer("${it.groupValues[1]}=${settings[it.groupValues[1]] ?: 0}\n") }
            "SPEED" -> settings["SPEED"] = args[0].toFloat().toInt()
            "DENSITY" -> settings["DENSITY"] = args[0].toFloat().toInt()
            "SIZE" -> {
                settings["PAPER_WIDTH"] = dots(args[0])
                settings["PAPER_SIZE"] = dots(args[1])
            }
            "GAP" -> settings["GAP_SIZE"] = dots(args[0])
            "CLS" -> image = null
            "PRINT" -> repeat(args[0].toInt() * args[1].toInt()) { image?.let { labels.add(it) } }
            // GAPDETECT, SOUND, CODEPAGE, SET and @1 are taken as they are.
        }
    }

    private fun dots(mm: String) = (mm.toFloat() / 25.4f * settings.getValue("DPI")).roundToInt()

    private fun answer(text: String) {
        toApp.write(text.toByteArray())
        toApp.flush()
    }
}
