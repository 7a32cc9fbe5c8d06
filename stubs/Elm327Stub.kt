/*
 * Stand-in for an ELM327 Bluetooth OBD2 adapter, which these machines lack. install() puts a bonded
 * device on Robolectric's Bluetooth adapter; ShadowElmDevice (given to Robolectric's config as a
 * shadow) hands each RFCOMM socket of that device to an emulator thread. The emulator answers the
 * AT commands, mode 01 requests under header 7DF and mode 22 requests under header 7E0 from a value
 * table of data bytes that can be changed while it runs; every reply ends with the '>' prompt and a
 * request it has no value for answers NO DATA.
 */
package stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadow.api.Shadow

object Elm327Stub {
    const val ADDRESS = "00:1D:A5:68:98:8B"
    /** Request ("010D", "221047") -> the data bytes of its reply, in hex. */
    val values = ConcurrentHashMap(mapOf(
        "010D" to "3C", "010C" to "1AF8", "0105" to "7B", "0142" to "3A98", "015C" to "82",
        "221057" to "03E8", "2211BE" to "0DCB", "221047" to "07D0", "221628" to "0BEA", "22100C" to "1770"))
    /**
     * When set, connecting a socket fails with it, and a connected emulator closes its end at the
     * next request, so the app's next write fails, as with an adapter that goes out of reach.
     */
    @Volatile var connectError: java.io.IOException? = null

    fun install(context: Context) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val device = adapter.getRemoteDevice(ADDRESS)
        Shadow.extract<ShadowBluetoothDevice>(device).setName("OBDII")
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(device))
    }

    fun serve(socket: BluetoothSocket) {
        val shadow = shadowOf(socket)
        // The shadow throws the set exception only from a closed socket, which has nothing to serve.
        connectError?.let { shadow.setConnectException(it); socket.close(); return }
        val fromApp = shadow.outputStreamSink
        val toApp = shadow.inputStreamFeeder
        thread(name = "elm327-stub", isDaemon = true) {
            var echo = true
            var spaces = true
            var header = "7DF"
            val line = StringBuilder()
            runCatching {
                while (true) {
                    val ch = fromApp.read()
                    if (ch < 0) break
                    if (ch.toChar() != '\r') { line.append(ch.toChar()); continue }
                    val request = line.toString().trim().uppercase().replace(" ", "")
                    line.setLength(0)
                    if (connectError != null) { fromApp.close(); break }
                    val answer = when {
                        request == "ATZ" -> { echo = true; spaces = true; header = "7DF"; "ELM327 v1.5" }
                        request == "ATE0" -> { echo = false; "OK" }
                        request == "ATS0" -> { spaces = false; "OK" }
                        request.startsWith("ATSH") -> { header = request.removePrefix("ATSH"); "OK" }
                        request.startsWith("AT") -> "OK"
                        else -> reply(request, header)
                    }
                    val body = if (spaces && answer.all { it.isLetterOrDigit() }) answer.chunked(2).joinToString(" ") else answer
                    toApp.write(((if (echo) "$request\r" else "") + body + "\r\r>").toByteArray(Charsets.US_ASCII))
                    toApp.flush()
                }
            }
        }
    }

    private fun reply(request: String, header: String): String {
        val data = values[request]
        val addressed = (request.startsWith("01") && header == "7DF") || (request.startsWith("22") && header == "7E0")
        if (data == null || !addressed || request.length < 4) return "NO DATA"
        // The positive response adds 0x40 to the mode and repeats the PID.
        val mode = (request.substring(0, 2).toInt(16) + 0x40).toString(16).uppercase()
        return mode + request.substring(2) + data
    }
}

@Implements(BluetoothDevice::class)
class ShadowElmDevice : ShadowBluetoothDevice() {
    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket =
        // A fresh socket each time: the one super caches stays closed after its first client.
        Shadow.newInstanceOf(BluetoothSocket::class.java).also { Elm327Stub.serve(it) }
}
