/*
 * Tests the rules, branches and error paths that the jobs rest on, again through AppHarness and
 * the real activity. The rules covered are how each FYT code is turned into text and how FYT
 * binding failures are reported. They also include which DeepOBD label wins and how the DeepOBD
 * history is bounded, how ELM327 replies are decoded and how connection errors are reported, the
 * start-up checks on permission, Bluetooth and bonded devices, and when a power sample counts and
 * how stored peaks are read back. Tests that change Elm327Stub's shared values or connectError
 * rely on restoreElm to undo those changes after each test.
 */
package de.welvovex

import android.Manifest
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AppHarness
import stubs.Elm327Stub

/** The rules, branches and error paths the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * JUnit 4 creates a new instance for each test method, so this copy is taken before that test
     * changes the shared table, and restoreElm writes it back afterwards.
     */
    private val elmValues = HashMap(Elm327Stub.values)

    @After fun restoreElm() {
        Elm327Stub.values.clear(); Elm327Stub.values.putAll(elmValues); Elm327Stub.connectError = null
    }

    /**
     * Prepares the state that an earlier choice of OBD2 would leave behind. It must run before
     * AppHarness is built, because the activity reads these settings when it starts.
     */
    private fun savedElm(grant: Boolean = true) {
        val app = RuntimeEnvironment.getApplication()
        Elm327Stub.install(app)
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        app.getSharedPreferences("welvovex_settings", 0).edit().putBoolean("use_obd2", true).putString("elm_mac", Elm327Stub.ADDRESS).commit()
    }

    @Test fun fytValuesAreMappedPerCode() {
        val h = AppHarness()
        // Code 103 is expected to turn int 0 into "gezogen", and to show a string value as the
        // string followed by " (raw)".
        h.fyt.send(103, intArrayOf(0), null, null)
        assertEquals("gezogen", h.state.handbrake)
        h.fyt.send(103, null, null, arrayOf("x"))
        assertEquals("x (raw)", h.state.handbrake)
        h.fyt.send(121, intArrayOf(125), null, null)
        h.fyt.send(105, intArrayOf(1245), null, null)
        h.fyt.send(2, intArrayOf(1), null, null)
        // Code 110 carries both an int and a float, and the float is expected to win: the rpm
        // becomes "1500", not "900".
        h.fyt.send(110, intArrayOf(900), floatArrayOf(1500f), null)
        // A blank string for code 106 is expected to show as "—".
        h.fyt.send(106, null, null, arrayOf(" "))
        h.idle()
        // The expected outputs scale the ints: 125 becomes 12.5 for the outside temperature, and
        // 1245 becomes 12.45 for the battery.
        assertEquals("12.5", h.state.outsideTemp)
        assertEquals("12.45", h.state.battery)
        assertEquals("offen", h.state.doors[2])
        assertEquals("1500", h.state.fytRpm)
        assertEquals("—", h.state.odo)
    }

    @Test fun fytStatusOnDisconnectAndBindFailure() {
        val h = AppHarness()
        // This simulates the service dropping the first bound connection.
        shadowOf(h.app).boundServiceConnections.first().onServiceDisconnected(null)
        h.idle()
        assertEquals("FYT-Verbindung getrennt", h.state.fytStatus)
        // Once the toolkit action cannot be bound, the next start is expected to report that the
        // service was not found.
        shadowOf(h.app).declareActionUnbindable("com.syu.ms.toolkit")
        h.restart()
        assertEquals("FYT-Dienst com.syu.ms nicht gefunden", h.state.fytStatus)
    }

    @Test fun deepBranchesTakeTheFirstMatchingLabel() {
        val h = AppHarness()
        // Several labels can fill the same field. "Engine speed" comes before "Abtriebsdrehzahl",
        // and rpm is expected to be 2000, so the first matching label wins.
        h.deepData("PQ-App", "Engine speed" to "2000", "Abtriebsdrehzahl" to "1500", "8855-IDE00836" to "450 km",
            "4190-IDE01834" to "12450", "2/1" to "D", "Geschwindigkeit" to "52,6", "4542-IDE00196" to "-",
            "!JOB#STAT#Kilometerstand" to "123.456 km", "62469-IDE00025" to "87,5 °C")
        with(h.state) {
            // Expected conversions: "450 km" becomes "450", "12450" becomes "12.45", and "52,6" is
            // rounded to "53". A value of "-" shows as "—", and "123.456 km" keeps its dots as
            // "123.456".
            assertEquals(listOf("2000", "—", "450", "12.45", "D", "53", "—", "123.456", "87.5"), listOf(rpm, torque, range, deepBattery, gear, speed, oil, deepOdo, coolant))
            assertEquals("53 km/h", deepValues["Geschwindigkeit"])
            // The history stores the speed in its formatted form, but leaves out an entry whose
            // value is "-".
            assertFalse(deepValues.containsKey("Öltemperatur"))
        }
        h.deep("action", "disconnect")
        assertEquals(listOf("—", "—", "DeepOBD getrennt"), listOf(h.state.rpm, h.state.speed, h.state.source))
    }

    @Test fun deepHistoryKeepsTheLatestHundredAndBadJsonIsReported() {
        val h = AppHarness()
        // After 105 entries, only V5 to V104 remain. Sending V5 again moves it to the end without
        // growing the history, so V6 becomes the oldest entry.
        h.deepData("PQ-App", *Array(105) { "V$it" to "$it" })
        h.deepData("PQ-App", "V5" to "x")
        assertEquals(100, h.state.deepValues.size)
        assertEquals(listOf("V6", "V5"), listOf(h.state.deepValues.keys.first(), h.state.deepValues.keys.last()))
        h.deep("obd_data", "{not json")
        assertEquals("DeepOBD: Datenformat nicht erkannt", h.state.source)
    }

    @Test fun elmRepliesAreDecodedAndNoDataLeavesTheValue() {
        // Without a 010D entry, the emulator answers the speed request with NO DATA, and the speed
        // is expected to stay "—" while the other values still arrive.
        Elm327Stub.values.remove("010D")
        savedElm()
        val h = AppHarness()
        assertTrue(h.waitFor { h.state.obdPower != "—" })
        with(h.state) {
            // The 010C reply 1AF8 is 6904, and 6904 / 4 gives an rpm of 1726. The power 49.2
            // matches 200 Nm × 1726 / 7023 = 49.15, the same torque × rpm / 7023 rule seen in the
            // sample tests.
            assertEquals(listOf("—", "1726", "83", "15.00", "80.0", "1000", "200.0", "32.0", "60.00", "49.2"),
                listOf(obdSpeed, obdRpm, obdCoolant, obdVoltage, obdOil, obdBoost, obdTorque, obdChargeAir, obdFuel, obdPower))
        }
        Elm327Stub.values["010D"] = "3C"
        // The table is read on every request, so putting the entry back fills the speed in while
        // the reader keeps running.
        assertTrue(h.waitFor { h.state.obdSpeed == "60" })
    }

    @Test fun elmConnectErrorClearsValues() {
        savedElm()
        val h = AppHarness()
        assertTrue(h.waitFor { h.state.obdSpeed == "60" })
        // With this set, the running emulator closes its end at the next request. The app's next
        // write then fails, and the status is expected to show that stream's message.
        Elm327Stub.connectError = IOException("read failed")
        assertTrue(h.waitFor { h.state.obdStatus == "OBD2 Fehler · Pipe closed" && h.state.obdSpeed == "—" })
        h.restart()
        // After the restart, the connection itself fails with the set exception, so the status
        // carries its message instead.
        assertTrue(h.waitFor { h.state.obdStatus == "OBD2 Fehler · read failed" })
        assertEquals("—", h.state.obdSpeed)
    }

    @Test fun elmStartChecksPermissionBluetoothAndBondedDevices() {
        savedElm(grant = false)
        val h = AppHarness()
        h.answerPermission(grant = false)
        assertEquals("Bluetooth-Berechtigung fehlt", h.state.obdStatus)
        shadowOf(h.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter())
        adapter.setBondedDevices(emptySet())
        h.restart()
        // With permission granted but no bonded device, the app is expected to show both a status
        // and a dialog with this title.
        assertEquals("ELM327 in Bluetooth-Einstellungen koppeln", h.state.obdStatus)
        assertEquals("Kein gekoppelter Adapter", shadowOf(h.dialog).title)
        adapter.setEnabled(false)
        h.restart()
        // With Bluetooth disabled and the permission still granted, the status is expected to
        // change to "Bluetooth nicht verfügbar".
        assertEquals("Bluetooth nicht verfügbar", h.state.obdStatus)
    }

    @Test fun powerSamplesNeedFreshTorqueSpacingAndValidRpm() {
        val h = AppHarness()
        h.deepData("Torque", "4167-IDE00100" to "300", "62476-IDE00021" to "2475")
        // The second sample, which arrives with no time in between, is expected to be ignored, so
        // the 2400 bucket keeps 300 Nm rather than taking 400.
        h.deepData("Torque", "4167-IDE00100" to "400", "62476-IDE00021" to "2475")
        assertEquals(300f, h.state.powerPeaks[2400]!!.maxTorqueNm)
        h.idle(200)
        h.deepData("Torque", "4167-IDE00100" to "400", "62476-IDE00021" to "7000")
        // After 200 ms a sample counts again. 400 Nm at 7000 rpm gives 400 × 7000 / 7023 ≈ 398.7
        // PS, filed under the 6000 bucket.
        assertEquals(400f * 7000 / 7023, h.state.powerPeaks[6000]!!.maxPowerPs, 0.01f)
        h.idle(3100)
        h.fyt.send(110, intArrayOf(3000), null, null)
        h.idle()
        // After 3.1 s, the last torque reading is too old, so an FYT rpm of 3000 alone adds no
        // peak.
        assertNull(h.state.powerPeaks[3000])
        h.deepData("Torque", "4167-IDE00100" to "250")
        // A fresh torque reading alone is then paired with the FYT rpm of 3000.
        assertEquals(250f, h.state.powerPeaks[3000]!!.maxTorqueNm)
    }

    @Test fun peaksPersistAcrossRestartAndBadEntriesAreSkipped() {
        RuntimeEnvironment.getApplication().getSharedPreferences("welvovex_settings", 0).edit().putString("absolute_power_peak_band_v1",
            """[{"rpm":7000,"torque":1,"power":1},{"rpm":100,"power":1},{"rpm":200,"torque":5,"power":0.1}]""").commit()
        val h = AppHarness()
        assertEquals(setOf(200), h.state.powerPeaks.keys)
        h.deepData("Torque", "4167-IDE00100" to "300", "62476-IDE00021" to "2475")
        // Unlike the peak band job test, no idle(1000) comes before the restart. The new peak must
        // therefore be in the settings by the time the activity is stopped, and the loaded entry
        // for 200 must be kept alongside it.
        h.restart()
        assertEquals(setOf(200, 2400), h.state.powerPeaks.keys)
    }
}
