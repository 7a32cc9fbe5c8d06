/*
 * Connects to an ELM327 adapter over Bluetooth RFCOMM on a daemon thread and sets it up with AT
 * commands. It then polls mode 01 and mode 22 PIDs until stopped or disconnected. Each request
 * goes through command, which returns the reply text up to the '>' prompt. hexBytes and indexOf
 * then locate the response marker, and a decoder lambda stores a string in latest. After each
 * cycle a derived power value is added, and a copy of latest is passed to onUpdate with a status
 * line.
 */
package de.welvovex

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.util.Locale
import java.util.UUID
import kotlin.concurrent.thread

class Obd2Client(private val onUpdate: (String, Map<String, String>) -> Unit) {
    private val uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    @Volatile private var socket: BluetoothSocket? = null
    /**
     * stop() clears this from another thread; the poll loop, command's read wait and the error
     * report all check it.
     */
    @Volatile private var running = false
    private var worker: Thread? = null
    /**
     * Keeps the last decoded value per key across cycles, so a reply without it leaves the previous
     * value in place. "oil" is written by both a mode 01 and a mode 22 read, and the later one
     * wins. Only the worker thread writes it; callbacks receive a copy.
     */
    private val latest = linkedMapOf<String, String>()

    fun start(device: BluetoothDevice) {
        // Shuts down any earlier reader and waits for it to end before a new one starts, so it
        // cannot close the new socket or report an error once running is set again.
        stop(); worker?.join()
        running = true
        worker = thread(name = "elm327-reader", isDaemon = true) {
            try {
                val currentSocket = device.createRfcommSocketToServiceRecord(uuid)
                socket = currentSocket
                currentSocket.connect()
                command("ATZ", 3000)
                command("ATE0"); command("ATL0"); command("ATS0"); command("ATH0") // compact hex responses
                command("ATSP0", 5000)
                onUpdate("OBD2 verbunden · ELM327", emptyMap())

                // Each pass is one full poll cycle ending in a single onUpdate call, unless stop()
                // came during the pass.
                while (running && currentSocket.isConnected) {
                    // Standard OBD2 mode 01 PIDs, broadcast to 7DF.
                    try { command("ATSH7DF") } catch (ignored: Throwable) {}
                    readStandard("0D", "speed") { a, _ -> "$a" }
                    // Example: A=26 and B=248 give (26*256+248)/4 = 1726, shown without decimals.
                    readStandard("0C", "rpm") { a, b -> roundWhole((a * 256 + b) / 4.0) }
                    readStandard("05", "coolant") { a, _ -> "${a - 40}" }
                    readStandard("42", "voltage") { a, b -> String.format(Locale.US, "%.2f", (a * 256 + b) / 1000.0) }
                    readStandard("5C", "oil") { a, _ -> "${a - 40}" }

                    // Manufacturer mode 22 PIDs, addressed to 7E0.
                    try { command("ATSH7E0") } catch (ignored: Throwable) {}
                    readUds("221057", "621057", "boost", 2) { ab -> "$ab" }
                    // Example: raw 3531 gives (3531-2731.4)/10 = "80.0".
                    readUds("2211BE", "6211BE", "oil", 2) { ab -> String.format(Locale.US, "%.1f", (ab - 2731.4) / 10.0) }
                    readUds("221047", "621047", "torque", 2) { ab -> String.format(Locale.US, "%.1f", ab * 0.1) }
                    readUds("221628", "621628", "chargeAir", 2) { ab -> String.format(Locale.US, "%.1f", ab / 10.0 - 273.0) }
                    readUds("22100C", "62100C", "fuel", 2) { ab -> String.format(Locale.US, "%.2f", ab / 100.0) }

                    try { command("ATSH7DF") } catch (ignored: Throwable) {} // return to broadcast
                    // Power is derived only when both torque and rpm parse as numbers; for
                    // example, 200 and 3000 give 600000/7023 = "85.4".
                    latest["torque"]?.toDoubleOrNull()?.let { torque ->
                        latest["rpm"]?.toDoubleOrNull()?.let { rpm -> latest["power"] = String.format(Locale.US, "%.1f", torque * rpm / 7023.0) }
                    }
                    if (running) onUpdate("OBD2 live · ELM327", latest.toMap())
                }
            } catch (t: Throwable) {
                // stop() clears running before closing the socket, so the exception caused by that
                // close is not reported.
                if (running) onUpdate("OBD2 Fehler · ${t.message?.take(45) ?: t.javaClass.simpleName}", emptyMap())
            } finally {
                try { socket?.close() } catch (ignored: Throwable) {}
                socket = null
            }
        }
    }

    fun stop() {
        // Cleared first so the worker's catch stays silent and command's wait loop exits.
        running = false
        try { socket?.close() } catch (ignored: Throwable) {}
        worker?.interrupt()
    }

    private fun readStandard(pid: String, key: String, decode: (Int, Int) -> String) {
        // A write or read error from a lost connection ends the poll loop with an error report.
        val response = command("01$pid")
        val bytes = hexBytes(response)
        val marker = byteArrayOf(0x41, pid.toInt(16).toByte())
        val index = indexOf(bytes, marker)
        // Needs at least the A byte after the 41 and PID pair; B defaults to 0 when absent.
        // Example: "410D3C" yields speed 60.
        if (index >= 0 && index + 2 < bytes.size) {
            val a = bytes[index + 2].toInt() and 0xFF
            val b = if (index + 3 < bytes.size) bytes[index + 3].toInt() and 0xFF else 0
            latest[key] = decode(a, b)
        }
    }

    private fun readUds(request: String, marker: String, key: String, width: Int, decode: (Int) -> String) {
        val response = command(request)
        val bytes = hexBytes(response)
        val m = hexBytes(marker)
        val index = indexOf(bytes, m)
        // Requires all width bytes after the marker; otherwise the key keeps its old value.
        if (index >= 0 && index + m.size + width <= bytes.size) {
            var value = 0
            // Bytes combine big-endian: 03 E8 gives 1000.
            for (n in 0 until width) value = value * 256 + (bytes[index + m.size + n].toInt() and 0xFF)
            latest[key] = decode(value)
        }
    }

    /**
     * Synchronized so one command's write and reply read cannot interleave with another call on
     * this instance.
     */
    @Synchronized
    private fun command(command: String, timeoutMs: Long = 1200L): String {
        val s = socket ?: return ""
        val out = s.outputStream
        val input = s.inputStream
        out.write((command + "\r").toByteArray(Charsets.US_ASCII))
        out.flush()
        val end = System.currentTimeMillis() + timeoutMs
        val sb = StringBuilder()
        // Reads until the '>' prompt, the timeout or stop; on timeout, whatever has arrived is
        // returned.
        while (running && System.currentTimeMillis() < end) {
            if (input.available() > 0) {
                val ch = input.read().toChar()
                if (ch == '>') break
                sb.append(ch)
            } else Thread.sleep(12)
        }
        // Removing whitespace and uppercasing leaves a plain hex string for hexBytes and the
        // marker search.
        return sb.toString().replace("\r", "").replace("\n", "").replace(" ", "").uppercase(Locale.ROOT)
    }

    private fun hexBytes(value: String): ByteArray {
        val clean = value.filter { it in '0'..'9' || it in 'A'..'F' || it in 'a'..'f' }
        if (clean.length < 2) return byteArrayOf()
        // An odd trailing digit is dropped by the length/2 division.
        return runCatching { ByteArray(clean.length / 2) { clean.substring(it * 2, it * 2 + 2).toInt(16).toByte() } }.getOrDefault(byteArrayOf())
    }

    private fun indexOf(bytes: ByteArray, pattern: ByteArray): Int {
        // An empty pattern or input shorter than the pattern returns -1.
        if (pattern.isEmpty() || bytes.size < pattern.size) return -1
        for (i in 0..bytes.size - pattern.size) {
            var ok = true
            for (j in pattern.indices) if (bytes[i + j] != pattern[j]) { ok = false; break }
            if (ok) return i
        }
        return -1
    }

    /**
     * Formats with no decimal places, rounding to the nearest whole number.
     */
    private fun roundWhole(value: Double) = String.format(Locale.US, "%.0f", value)
}
