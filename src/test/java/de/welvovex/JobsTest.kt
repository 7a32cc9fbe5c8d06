package de.welvovex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AppHarness
import stubs.Elm327Stub

/** One test per job of ../shared/JOBS.md, each through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @Test fun startRestoresSourceAndPeaks() {
        // The settings are committed before AppHarness starts the activity, so start-up can find
        // them. The stored entry is expected to give the 2400 rpm bucket 300 Nm.
        RuntimeEnvironment.getApplication().getSharedPreferences("welvovex_settings", 0).edit()
            .putBoolean("use_obd2", true).putString("absolute_power_peak_band_v1", """[{"rpm":2400,"torque":300,"power":105.7}]""").commit()
        val h = AppHarness()
        assertTrue(h.state.useObd2)
        assertEquals(300f, h.state.powerPeaks[2400]!!.maxTorqueNm)
        assertEquals(1280, h.dash.width)
    }

    @Test fun swipesChangePageAndCornerTogglesDemo() {
        val h = AppHarness()
        // A tap near the top right corner, at 95% of the width and 5% of the height, is expected
        // to turn on demo mode.
        h.touch(0.95f, 0.05f)
        assertTrue(h.state.demo)
        h.swipe(left = true)
        assertEquals(1, h.page)
        // From page 1, two right swipes are expected to land on page 3, so going back from page 0
        // wraps around to page 3.
        h.swipe(left = false); h.swipe(left = false)
        assertEquals(3, h.page)
    }

    @Test fun fytUpdateReachesStateAndStopUnregisters() {
        val h = AppHarness()
        assertEquals("FYT verbunden · 18 CAN-IDs abonniert", h.state.fytStatus)
        // Code 109 with the float 5230 is expected to show as speed "52", so this value arrives in
        // hundredths and is shown without decimals.
        h.fyt.send(109, null, floatArrayOf(5230f), null)
        h.idle()
        assertEquals("52", h.state.fytSpeed)
        assertEquals("FYT-CAN · live", h.state.source)
        // After stop and destroy, the stub must hold no callback for code 109, so the activity has
        // to unregister through transaction 4 of the module.
        h.controller.pause().stop().destroy()
        assertEquals(0, h.fyt.registered(109))
    }

    @Test fun deepObdBroadcastFillsHistoryAndRequestsPages() {
        val h = AppHarness()
        h.deep("action", "connect")
        // The oil temperature arrives in German notation, "92,5 °C". The numeric field gets
        // "92.5", while the history keeps the raw text under the label "Öltemperatur".
        h.deepData("PQ-App", "4542-IDE00196" to "92,5 °C")
        assertEquals("92.5", h.state.oil)
        assertEquals("92,5 °C", h.state.deepValues["Öltemperatur"])
        assertEquals("DeepOBD · PQ-App", h.state.source)
        h.swipe(left = false)
        // A right swipe from page 0 wraps to page 3. After it, exactly these two page commands are
        // expected to have been sent, in this order.
        assertEquals(listOf("new_page:PQ-App", "new_page:Torque"), h.commands())
    }

    @Test fun obd2ThroughSourceDialogPermissionAndPicker() {
        val h = AppHarness()
        Elm327Stub.install(h.app)
        h.swipe(left = true)
        // On page 1, a tap at the top centre opens the source dialog.
        h.touch(0.5f, 0.05f)
        assertEquals(listOf("DeepOBD Broadcast", "OBD2 · ELM327 Bluetooth"), h.dialogItems())
        shadowOf(h.dialog).clickOnItem(1)
        h.idle()
        // Denying the permission must leave a status, and the next choice of OBD2 must ask again.
        h.answerPermission(grant = false)
        assertEquals("Bluetooth-Berechtigung fehlt", h.state.obdStatus)
        h.touch(0.5f, 0.05f)
        shadowOf(h.dialog).clickOnItem(1)
        h.idle()
        h.answerPermission(grant = true)
        // Once permission is granted, the picker lists the bonded device by its name and address.
        assertEquals(listOf("OBDII · ${Elm327Stub.ADDRESS}"), h.dialogItems())
        shadowOf(h.dialog).clickOnItem(0)
        // The emulator's 010D reply 3C is 60 in decimal. Both speed and power must arrive from the
        // reader thread, so waitFor gives that thread real time.
        assertTrue(h.waitFor { h.state.obdSpeed == "60" && h.state.obdPower != "—" })
        assertTrue(h.prefs.getBoolean("use_obd2", false))
        assertEquals(Elm327Stub.ADDRESS, h.prefs.getString("elm_mac", null))
        // After a restart, the saved use_obd2 and elm_mac settings must reconnect without any
        // dialog.
        h.restart()
        assertTrue(h.waitFor { h.state.obdStatus == "OBD2 live · ELM327" && h.state.obdSpeed == "60" })
        // Choosing DeepOBD while OBD2 is live blanks its values for good. The reader's updates race
        // the switch, so it is tried a few times.
        h.swipe(left = true)
        repeat(4) {
            h.touch(0.5f, 0.05f)
            shadowOf(h.dialog).clickOnItem(0)
            // The sleep lets the reader thread deliver any update it still had in flight. The next
            // line then checks that such a late update does not refill the blanked value.
            Thread.sleep(300)
            h.idle()
            assertEquals("—", h.state.obdSpeed)
            h.touch(0.5f, 0.05f)
            shadowOf(h.dialog).clickOnItem(1)
            assertTrue(h.waitFor { h.state.obdSpeed == "60" })
        }
    }

    @Test fun powerSampleFillsPeakBandAndLongPressResetsIt() {
        val h = AppHarness()
        h.deepData("Torque", "4167-IDE00100" to "300", "62476-IDE00021" to "2475")
        assertEquals(105.7f, h.state.powerPeaks[2400]!!.maxPowerPs, 0.05f)
        // The peak is not expected in the settings until a second of looper time has passed.
        h.idle(1000)
        assertTrue(h.prefs.getString("absolute_power_peak_band_v1", "")!!.contains("\"rpm\":2400"))
        h.swipe(left = false)
        // On page 3, pressing the centre for 2.1 s opens a confirmation dialog, and its positive
        // button clears the peaks both in memory and in the settings.
        h.touch(0.5f, 0.5f, holdMs = 2100)
        h.dialog!!.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        h.idle()
        assertTrue(h.state.powerPeaks.isEmpty())
        assertEquals("[]", h.prefs.getString("absolute_power_peak_band_v1", null))
    }
}
