/*
 * The start of the program here: runs the real MainActivity under Robolectric (SDK 35, the app's
 * resource apk) with the stand-ins of this folder and takes one command a line from stdin (see the
 * README). After each command it prints what the app shows and did. It adds none of the app's logic.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    private var commandsShown = 0

    @Test fun run() {
        val h = AppHarness()
        Elm327Stub.install(h.app)
        show(h)
        for (line in System.`in`.bufferedReader().lineSequence()) {
            val words = line.trim().split(Regex("\\s+"))
            println("> ${line.trim()}")
            runCatching { command(h, words, line.trim().substringAfter(' ', "")) }.onFailure { println("error: $it") }
            show(h)
        }
    }

    private fun command(h: AppHarness, words: List<String>, rest: String) {
        h.idle() // runs what the app's threads posted before this command, as its UI thread would
        when (words[0]) {
            "fyt" -> {
                fun list(i: Int) = words.getOrNull(i)?.takeIf { it != "-" }?.split(",")
                h.fyt.send(words[1].toInt(), list(2)?.map { it.toInt() }?.toIntArray(), list(3)?.map { it.toFloat() }?.toFloatArray(), list(4)?.toTypedArray())
            }
            "deep" -> h.deep("obd_data", rest)
            "deep-action" -> h.deep("action", words[1])
            "elm" -> Elm327Stub.values[words[1].uppercase()] = words[2].uppercase()
            "elm-reach" -> Elm327Stub.connectError = if (words[1] == "off") java.io.IOException("Adapter außer Reichweite") else null
            "tap" -> h.touch(words[1].toFloat(), words[2].toFloat())
            "swipe" -> h.swipe(words[1] == "left")
            "longpress" -> h.touch(words[1].toFloat(), words[2].toFloat(), holdMs = (words[3].toFloat() * 1000).toLong())
            "dialog" -> h.dialog?.let { dialog ->
                when (words[1]) {
                    "ok" -> dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
                    "cancel" -> dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
                    else -> shadowOf(dialog).clickOnItem(words[1].toInt())
                }
            } ?: println("no dialog open")
            "grant", "deny" -> h.answerPermission(words[0] == "grant")
            "restart" -> h.restart()
            "shot" -> {
                val bitmap = Bitmap.createBitmap(h.dash.width, h.dash.height, Bitmap.Config.ARGB_8888)
                h.dash.draw(Canvas(bitmap))
                File(words[1]).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("saved ${words[1]}")
            }
            else -> println("unknown command ${words[0]}")
        }
        // Gives the ELM327 reader and the debounced saves time to run.
        h.waitFor(1500) { false }
    }

    private fun show(h: AppHarness) {
        val s = h.state
        println("page ${h.page} · source: ${s.source} · FYT: ${s.fytStatus} · OBD2: ${s.obdStatus} · demo ${s.demo} · OBD2 chosen ${s.useObd2}")
        val values = s.javaClass.declaredFields.filter { it.type == String::class.java }.onEach { it.isAccessible = true }
            .map { it.name to it.get(s) as String }.filter { it.second != "—" && !it.first.endsWith("Status") && it.first != "source" }
        println("values: " + values.joinToString(", ") { "${it.first}=${it.second}" } + (if (s.doors.isEmpty()) "" else ", doors=${s.doors}"))
        if (s.deepValues.isNotEmpty()) println("DeepOBD values (${s.deepValues.size}): ${s.deepValues.entries.toList().takeLast(8).joinToString(", ")}")
        println("power: ${s.powerSamples.size} samples in 60 s, peaks ${s.powerPeaks.values.joinToString { "${it.rpmBucket}: %.0f Nm %.1f PS".format(it.maxTorqueNm, it.maxPowerPs) }}")
        h.dialog?.let { println("dialog: ${shadowOf(it).title} ${h.dialogItems()}") }
        val sent = h.commands()
        if (sent.size > commandsShown) println("DeepOBD commands sent: ${sent.drop(commandsShown)}")
        commandsShown = sent.size
        println("settings: ${h.prefs.all.toSortedMap()}")
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
