/*
 * Builds a full-screen car dashboard fed by three live sources: code/value pairs from the fyt
 * client, JSON broadcasts caught by rx, and an Obd2Client talking to a paired Bluetooth OBD2
 * adapter. Each source writes into the shared CarData state and then invalidates dash. Torque and
 * rpm from these sources go through recordPowerSample, which keeps a 60-second sample window and
 * per-100-rpm peak buckets. The peaks are loaded in onCreate and saved to SharedPreferences as
 * JSON, with the save debounced. The chosen source and adapter address are also persisted.
 * Callbacks from the clients are moved onto the UI thread, so the state is only changed there.
 */
package de.welvovex

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {
    private val state = CarData()
    private lateinit var fyt: FytToolkitClient
    private lateinit var dash: DashView
    private var obdClient: Obd2Client? = null
    private var awaitingObdPermission = false
    /**
     * Tells onRequestPermissionsResult which path to resume after the permission is granted: true
     * reconnects the saved adapter, false opens the device picker.
     */
    private var pendingSavedElmConnect = false
    /**
     * Last page index reported by DashView; only index 3 switches the requested broadcast page to
     * the power page.
     */
    private var activeDashPage = 0
    /**
     * Last page name broadcast, used to skip duplicate requests. It is reset to null on disconnect
     * so the next connect sends its page again.
     */
    private var requestedDeepPage: String? = null
    private var torqueUpdatedElapsedMs = 0L
    /**
     * These timestamps use the elapsedRealtime clock, and 0 means never set or cleared.
     * recordPowerSample treats a value older than 3000 ms as stale.
     */
    private var deepTorqueUpdatedElapsedMs = 0L
    private var deepRpmUpdatedElapsedMs = 0L
    private var deepPowerRpmUpdatedElapsedMs = 0L
    /**
     * Rpm taken only from one specific key, so it is paired with broadcast torque for power
     * samples instead of whatever rpm field arrived last.
     */
    private var deepPowerRpm = "—"
    private var obdTorqueUpdatedElapsedMs = 0L
    /**
     * Posts on the main looper, so the debounced save runs on the same thread that mutates the
     * peaks.
     */
    private val peakSaveHandler = Handler(Looper.getMainLooper())
    private val savePeakRunnable = Runnable { savePowerPeaks() }

    private val rx = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            // A single intent may carry both an action and an obd_data payload; the action is
            // handled first. Disconnect resets every broadcast-derived field to "—" and zeroes its
            // timestamps, so stale values are neither drawn nor sampled.
            when (intent.getStringExtra("action")) {
                "disconnect" -> { deepObdConnected = false; requestedDeepPage = null; state.source = "DeepOBD getrennt"; state.speed = "—"; state.rpm = "—"; state.coolant = "—"; state.oil = "—"; state.deepFuel = "—"; state.deepOdo = "—"; state.deepBattery = "—"; state.deepOutsideTemp = "—"; state.torque = "—"; state.range = "—"; state.gear = "—"; deepPowerRpm = "—"; deepTorqueUpdatedElapsedMs = 0L; deepRpmUpdatedElapsedMs = 0L; deepPowerRpmUpdatedElapsedMs = 0L }
                "connect" -> { deepObdConnected = true; state.source = "DeepOBD verbunden"; requestDeepObdPage() }
                "page_change" -> state.source = "DeepOBD · Seite gewechselt"
            }
            // A data payload counts as a connection even if no "connect" action arrived, so the
            // page request still goes out.
            intent.getStringExtra("obd_data")?.let { if (!deepObdConnected) { deepObdConnected = true; requestDeepObdPage() }; parseDeep(it) }
            dash.invalidate()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadPowerPeaks()
        // The source choice is restored before the view is built, so the first draw shows the
        // right source.
        state.useObd2 = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(KEY_USE_OBD2, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Lets the dashboard draw into the display-cutout area on short edges.
            window.attributes = window.attributes.apply { layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.setDecorFitsSystemWindows(false)
        // The four callbacks are passed positionally: toggle demo mode, open the source dialog,
        // report a page change (which may trigger a new page request), and confirm a peak reset.
        dash = DashView(
            this,
            state,
            { state.demo = !state.demo; dash.invalidate() },
            { showSourceDialog() },
            { page -> activeDashPage = page; requestDeepObdPage() },
            { confirmResetPowerPeaks() }
        )
        setContentView(dash)
        // Both fyt callbacks hop through runOnUiThread before touching state.
        fyt = FytToolkitClient(
            this,
            { status -> runOnUiThread { state.fytStatus = status; dash.invalidate() } },
            { code, value ->
                runOnUiThread {
                    // Two codes feed each of fytSpeed and fytRpm. PROFILE_SPEED is scaled first:
                    // "5230" becomes "52.30" via formatScaled, then "52" via normalizeSpeed.
                    // PROFILE_OUTSIDE_TEMP uses divisor 10, so "125" becomes "12.5".
                    when (code) {
                        FytToolkitClient.CODE_SPEED -> state.fytSpeed = normalizeSpeed(value)
                        FytToolkitClient.CODE_RPM -> state.fytRpm = value
                        FytToolkitClient.PROFILE_SPEED -> state.fytSpeed = normalizeSpeed(formatScaled(value, 100.0))
                        FytToolkitClient.PROFILE_RPM -> state.fytRpm = value
                        FytToolkitClient.PROFILE_BATTERY -> state.battery = formatScaled(value, 100.0)
                        FytToolkitClient.PROFILE_ODOMETER -> state.odo = value
                        FytToolkitClient.PROFILE_FUEL -> state.fuel = value
                        FytToolkitClient.PROFILE_OUTSIDE_TEMP -> state.outsideTemp = formatScaled(value, 10.0)
                        // Values that are not integers are kept with a "(raw)" suffix, so unknown
                        // states stay visible.
                        FytToolkitClient.PROFILE_HANDBRAKE -> state.handbrake = when(value.toIntOrNull()) { 0 -> "gezogen"; 1 -> "gelöst"; else -> "$value (raw)" }
                        FytToolkitClient.PROFILE_SEATBELT -> state.seatbelt = value
                        FytToolkitClient.PROFILE_PDC -> state.pdc = when(value.toIntOrNull()) { 0 -> "aus"; 1 -> "aktiv"; else -> value }
                        FytToolkitClient.PROFILE_RADIO_VOLUME -> state.radioVolume = value
                        in FytToolkitClient.PROFILE_DOOR_FRONT_LEFT..FytToolkitClient.PROFILE_DOOR_HOOD -> state.doors[code] = when(value.toIntOrNull()) { 0 -> "zu"; 1 -> "offen"; else -> value }
                    }
                    // Only the rpm codes trigger a sample, because fytRpm is the last-resort rpm
                    // in recordPowerSample.
                    if (code == FytToolkitClient.PROFILE_RPM || code == FytToolkitClient.CODE_RPM) recordPowerSample()
                    // The label is set only while updated is still 0, so a source that already
                    // updated first keeps its label.
                    if (state.updated == 0L) state.source = "FYT-CAN · live"
                    state.updated = System.currentTimeMillis()
                    dash.invalidate()
                }
            }
        )
        fyt.start()
        // Auto-reconnect only happens when OBD2 was the saved choice and an adapter address was
        // stored.
        if (state.useObd2 && getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_ELM_MAC, null) != null) connectSavedElmDevice()
        // Hides the system bars (they reappear on swipe). On API 30+ this is posted to the decor
        // view so it runs once the window is set up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.decorView.post { window.insetsController?.apply { hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()); systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE } } else { window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION }
        val filter = IntentFilter("de.holeschak.bmw_deep_obd.Notification.Info")
        // From API 33 the exported flag is passed explicitly, so broadcasts sent by another app
        // still reach rx.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(rx, filter, RECEIVER_EXPORTED) else registerReceiver(rx, filter)
    }
    /**
     * Any pending debounced save is cancelled and replaced by an immediate one. If still
     * connected, the broadcast side is asked to go back to the app page before the receiver and
     * clients are torn down.
     */
    override fun onDestroy() { peakSaveHandler.removeCallbacks(savePeakRunnable); savePowerPeaks(); if (deepObdConnected) requestDeepObdPage(forceAppPage = true); runCatching { unregisterReceiver(rx) }; runCatching { fyt.stop() }; obdClient?.stop(); super.onDestroy() }
    /**
     * Peaks are flushed on every pause, not only on destroy.
     */
    override fun onPause() { peakSaveHandler.removeCallbacks(savePeakRunnable); savePowerPeaks(); super.onPause() }

    /**
     * Confirming clears all buckets, cancels any pending save and writes the empty array at once,
     * so a delayed save cannot restore old peaks.
     */
    private fun confirmResetPowerPeaks() {
        AlertDialog.Builder(this)
            .setTitle("ABS-MAX-Band zurücksetzen?")
            .setMessage("Alle dauerhaft gespeicherten Drehmoment- und Leistungsspitzen über der Drehzahl löschen?")
            .setNegativeButton("Abbrechen", null)
            .setPositiveButton("Zurücksetzen") { _, _ ->
                state.powerPeaks.clear()
                peakSaveHandler.removeCallbacks(savePeakRunnable)
                savePowerPeaks()
                dash.invalidate()
            }
            .show()
    }

    /**
     * Missing fields default to -1 or NaN, so incomplete entries are rejected along with buckets
     * outside 0..6000. Malformed JSON stops parsing silently and keeps the entries read before the
     * error.
     */
    private fun loadPowerPeaks() {
        val text = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_POWER_PEAKS, null) ?: return
        runCatching {
            val array = JSONArray(text)
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val rpm = item.optInt("rpm", -1)
                val torque = item.optDouble("torque", Double.NaN).toFloat()
                val power = item.optDouble("power", Double.NaN).toFloat()
                if (rpm in 0..6000 && torque.isFinite() && power.isFinite()) state.powerPeaks[rpm] = PowerPeak(rpm, torque, power)
            }
        }
    }

    /**
     * Each peak change within 900 ms pushes the save further back, so a burst of new peaks causes
     * a single write.
     */
    private fun schedulePowerPeakSave() {
        peakSaveHandler.removeCallbacks(savePeakRunnable)
        peakSaveHandler.postDelayed(savePeakRunnable, 900L)
    }

    /**
     * Entries are written sorted by rpm bucket, using the same field names loadPowerPeaks reads.
     */
    private fun savePowerPeaks() {
        val array = JSONArray()
        state.powerPeaks.toSortedMap().values.forEach { peak ->
            array.put(JSONObject().put("rpm", peak.rpmBucket).put("torque", peak.maxTorqueNm).put("power", peak.maxPowerPs))
        }
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(KEY_POWER_PEAKS, array.toString()).apply()
    }

    /**
     * Dashboard page 3 maps to the power page and every other page to the app page. Switching from
     * page 1 to page 2 therefore sends nothing, because the target stays the same.
     */
    private fun requestDeepObdPage(forceAppPage: Boolean = false) {
        if (!deepObdConnected) return
        val target = if (forceAppPage || activeDashPage != 3) APP_DEEP_PAGE else POWER_DEEP_PAGE
        if (requestedDeepPage == target) return
        requestedDeepPage = target
        sendBroadcast(Intent(DEEPOBD_COMMAND_ACTION).putExtra("action", "new_page:$target"))
    }

    /**
     * Set and cleared by rx; every page request checks it first.
     */
    private var deepObdConnected = false

    /**
     * Index 0 is the broadcast source and index 1 is OBD2. The choice is persisted before any
     * connection is attempted.
     */
    private fun showSourceDialog() {
        val choices = arrayOf("DeepOBD Broadcast", "OBD2 · ELM327 Bluetooth")
        AlertDialog.Builder(this)
            .setTitle("Datenquelle wählen")
            .setSingleChoiceItems(choices, if (state.useObd2) 1 else 0) { dialog, which ->
                dialog.dismiss()
                state.useObd2 = which == 1
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean(KEY_USE_OBD2, state.useObd2).apply()
                if (state.useObd2) {
                    val saved = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_ELM_MAC, null)
                    if (saved != null) connectSavedElmDevice() else chooseElmDevice()
                } else {
                    // Leaving OBD2 stops the client and blanks its values, so they neither render
                    // nor feed power samples.
                    obdClient?.stop(); obdClient = null
                    clearObdValues()
                }
                dash.invalidate()
            }.setNegativeButton("Abbrechen", null).show()
    }

    private fun chooseElmDevice() {
        val adapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // Bluetooth availability is checked before the permission, so a disabled adapter never
        // triggers a permission prompt.
        if (adapter == null || !adapter.isEnabled) { state.obdStatus = "Bluetooth nicht verfügbar"; dash.invalidate(); return }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            awaitingObdPermission = true
            // Request code 2305 together with awaitingObdPermission lets
            // onRequestPermissionsResult resume the picker.
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 2305)
            return
        }
        // Devices without a name sort by their address.
        val devices = adapter.bondedDevices.orEmpty().sortedBy { it.name ?: it.address }
        if (devices.isEmpty()) { state.obdStatus = "ELM327 in Bluetooth-Einstellungen koppeln"; dash.invalidate(); AlertDialog.Builder(this).setTitle("Kein gekoppelter Adapter").setMessage("Kopple deinen ELM327 zuerst in den Android-Bluetooth-Einstellungen und wähle dann OBD2 erneut.").setPositiveButton("OK", null).show(); return }
        AlertDialog.Builder(this).setTitle("ELM327 auswählen").setItems(devices.map { "${it.name ?: "Bluetooth-Gerät"} · ${it.address}" }.toTypedArray()) { _, which -> connectElm(devices[which]) }.setNegativeButton("Abbrechen", null).show()
    }

    private fun connectSavedElmDevice() {
        val adapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val mac = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_ELM_MAC, null)
        if (adapter == null || !adapter.isEnabled) { state.obdStatus = "Bluetooth nicht verfügbar"; dash.invalidate(); return }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) { awaitingObdPermission = true; pendingSavedElmConnect = true; requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 2305); return }
        // The address match ignores case. A null bondedDevices set gives no device and falls
        // through to the picker.
        val device = adapter.bondedDevices?.firstOrNull { it.address.equals(mac, ignoreCase = true) }
        if (device != null) connectElm(device) else { state.obdStatus = "Gespeicherter ELM327 nicht gekoppelt · Adapter wählen"; dash.invalidate(); chooseElmDevice() }
    }

    /**
     * The old client is stopped and its values cleared before the new one starts. The adapter is
     * saved before connecting, so the next launch retries it even if this attempt fails.
     */
    private fun connectElm(device: BluetoothDevice) {
        obdClient?.stop()
        clearObdValues()
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(KEY_ELM_MAC, device.address).putString(KEY_ELM_NAME, device.name ?: "ELM327").apply()
        obdClient = Obd2Client { status, values ->
            runOnUiThread {
                // Updates still queued when the source left OBD2 are dropped, so its values stay blank.
                if (!state.useObd2) return@runOnUiThread
                state.obdStatus = status
                // Values are cleared only for an error status that carries no values and no "live"
                // marker. Any other update keeps the last known values.
                val freshValues = status.contains("live", ignoreCase = true) || values.isNotEmpty()
                if (!freshValues && status.contains("fehler", ignoreCase = true)) clearObdValues()
                // Only keys present in this update overwrite state; absent keys keep their
                // previous value.
                values["speed"]?.let { state.obdSpeed = it }
                values["rpm"]?.let { state.obdRpm = it }
                values["coolant"]?.let { state.obdCoolant = it }
                values["oil"]?.let { state.obdOil = it }
                values["fuel"]?.let { state.obdFuel = it }
                values["voltage"]?.let { state.obdVoltage = it }
                values["boost"]?.let { state.obdBoost = it }
                values["torque"]?.let { state.obdTorque = it }
                values["power"]?.let { state.obdPower = it }
                values["chargeAir"]?.let { state.obdChargeAir = it }
                // The torque timestamp drives the 3000 ms freshness check in recordPowerSample.
                if (values.containsKey("torque")) {
                    torqueUpdatedElapsedMs = SystemClock.elapsedRealtime()
                    obdTorqueUpdatedElapsedMs = torqueUpdatedElapsedMs
                }
                if (values.containsKey("torque") || values.containsKey("rpm")) recordPowerSample()
                dash.invalidate()
            }
        }
        obdClient?.start(device)
        state.obdStatus = "Verbinde mit ${device.name ?: "ELM327"}…"
        dash.invalidate()
    }

    private fun clearObdValues() {
        state.obdSpeed = "—"; state.obdRpm = "—"; state.obdCoolant = "—"; state.obdOil = "—"; state.obdFuel = "—"; state.obdVoltage = "—"; state.obdBoost = "—"; state.obdTorque = "—"; state.obdPower = "—"; state.obdChargeAir = "—"
        obdTorqueUpdatedElapsedMs = 0L
    }

    /**
     * Only code 2305 is handled, and only while a request is outstanding. A denial drops the
     * pending reconnect and shows a status. A grant resumes either the saved-adapter path or the
     * picker.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) { super.onRequestPermissionsResult(requestCode, permissions, grantResults); if(requestCode==2305&&awaitingObdPermission){awaitingObdPermission=false;if(grantResults.firstOrNull()!=PackageManager.PERMISSION_GRANTED){pendingSavedElmConnect=false;state.obdStatus="Bluetooth-Berechtigung fehlt";dash.invalidate()}else{if(pendingSavedElmConnect)connectSavedElmDevice()else chooseElmDevice();pendingSavedElmConnect=false}} }

    /**
     * Expects a PageName plus an ObdData array of Name/Result/Value objects. Labels come from the
     * deepLabels asset keyed by the trimmed Name, otherwise from readableDeepName. Blank or "-"
     * values are skipped.
     */
    private fun parseDeep(json: String) {
        runCatching {
            val root = JSONObject(json)
            val arr = root.optJSONArray("ObdData") ?: JSONArray()
            state.page = root.optString("PageName", state.page)
            for (i in 0 until arr.length()) {
                val e = arr.optJSONObject(i) ?: continue
                val key = e.optString("Name").trim()
                val fallbackLabel = readableDeepName(key)
                val label = (deepLabels[key] ?: fallbackLabel).lowercase()
                val raw = e.optString("Result").lowercase()
                val v = e.optString("Value").trim()
                if (v.isBlank() || v == "-") continue
                val historyKey = (deepLabels[key] ?: fallbackLabel).ifBlank { e.optString("Result").trim() }
                val historyValue = if (label.contains("geschwindigkeit") || label.contains("speed")) "${normalizeSpeed(v)} km/h" else v
                // Removing the key before putting it, then evicting keys.first() while over 100,
                // keeps deepValues at most 100 entries. With an insertion-ordered map this drops
                // the least recently updated entry.
                if (historyKey.isNotBlank()) { state.deepValues.remove(historyKey); state.deepValues[historyKey] = historyValue; while (state.deepValues.size > 100) state.deepValues.remove(state.deepValues.keys.first()) }
                when {
                    // The first matching branch wins, so the order matters. A label "engine speed"
                    // hits the rpm branch before the speed branch, and "reichweite angezeigt" is
                    // caught before the generic range check. Because && binds tighter than ||, the
                    // coolant and rpm tests read as (label test && exclusion) || raw id.
                    label.contains("öltemperatur") || raw.contains("4542-ide00196") -> state.oil = number(v)
                    // Torque from this source gets its own timestamp, giving it priority over OBD
                    // torque while fresh.
                    label.contains("drehmoment") || label.contains("torque") || key.lowercase().contains("4167-ide00100") || raw.contains("4167-ide00100") -> { state.torque = number(v); torqueUpdatedElapsedMs = SystemClock.elapsedRealtime(); deepTorqueUpdatedElapsedMs = torqueUpdatedElapsedMs }
                    label.contains("kühlmitteltemperatur") && !label.contains("kühler") || raw.contains("62469-ide00025") -> state.coolant = number(v)
                    label.contains("batteriespannung") || raw.contains("4190-ide01834") -> state.deepBattery = normalizeVoltage(v)
                    label.contains("kraftstoffvorrat") || raw.contains("4108-ide00304") -> state.deepFuel = number(v)
                    label.contains("reichweite angezeigt") || raw.contains("8855-ide00836") -> state.range = number(v)
                    // This branch uses an exact raw match, not contains.
                    label.contains("wählhebelstellung") || raw == "2/1" -> state.gear = v
                    (label.contains("motordrehzahl") || label.contains("drehzahl") && !label.contains("abtrieb") || label.contains("engine speed") || label.contains("rpm") || raw == "9/1") -> { state.rpm = number(v); deepRpmUpdatedElapsedMs = SystemClock.elapsedRealtime(); if (key.contains("62476-IDE00021", ignoreCase = true)) { deepPowerRpm = number(v); deepPowerRpmUpdatedElapsedMs = deepRpmUpdatedElapsedMs } }
                    (label.contains("geschwindigkeit") || label.contains("speed")) -> state.speed = normalizeSpeed(v)
                    label.contains("kilometerstand") || label.contains("odometer") -> state.deepOdo = number(v)
                    label.contains("außentemperatur") || label.contains("aussentemperatur") || label.contains("outside temperature") -> state.deepOutsideTemp = number(v)
                    // Catches range labels not matched by the more specific branch above.
                    label.contains("reichweite") || label.contains("range") -> state.range = number(v)
                }
            }
            // One sample per batch, after all fields in it are updated.
            recordPowerSample()
            // Any exception, including a malformed payload or a failed label load, replaces the
            // source label. Fields already set earlier in this batch are kept.
            state.source = "DeepOBD · ${root.optString("PageName", "Daten")}"; state.updated = System.currentTimeMillis()
        }.onFailure { state.source = "DeepOBD: Datenformat nicht erkannt" }
    }

    /**
     * Keeps only digits, comma, dot and minus, then turns commas into dots: "87,5 °C" becomes
     * "87.5".
     */
    private fun number(s:String)=s.replace(Regex("[^0-9,.-]"),"").replace(',','.')

    /**
     * Torque prefers the broadcast value, then OBD, each only if updated within 3000 ms. Rpm is
     * paired with the torque source and falls back to fytRpm.
     */
    private fun recordPowerSample() {
        val now = SystemClock.elapsedRealtime()
        val deepTorqueFresh = state.torque != "—" && deepTorqueUpdatedElapsedMs > 0L && now - deepTorqueUpdatedElapsedMs <= 3000L
        val obdTorqueFresh = state.obdTorque != "—" && obdTorqueUpdatedElapsedMs > 0L && now - obdTorqueUpdatedElapsedMs <= 3000L
        val torque = when {
            deepTorqueFresh -> state.torque.toFloatOrNull() ?: return
            obdTorqueFresh -> state.obdTorque.toFloatOrNull() ?: return
            else -> return
        }
        val deepPowerRpmFresh = deepPowerRpm != "—" && deepPowerRpmUpdatedElapsedMs > 0L && now - deepPowerRpmUpdatedElapsedMs <= 3000L
        val rpmText = when {
            deepTorqueFresh && deepPowerRpmFresh -> deepPowerRpm
            obdTorqueFresh && state.obdRpm != "—" -> state.obdRpm
            state.fytRpm != "—" -> state.fytRpm
            else -> "—"
        }
        // A non-numeric rpm, a zero or negative rpm, or negative torque stops the sample.
        val rpm = rpmText.toFloatOrNull() ?: return
        if (rpm <= 0f || torque < 0f) return
        val samples = state.powerSamples
        val last = samples.lastOrNull()
        // Samples closer than 120 ms to the last one are dropped.
        if (last != null && now - last.elapsedMs < 120L) return
        // Nm · rpm / 7023 gives power in PS
        samples.add(PowerSample(now, rpm, torque, torque * rpm / 7023f))
        val calculatedPower = torque * rpm / 7023f
        // Buckets are 100 rpm wide and clamped to 0..6000. For 2475 rpm at 300 Nm, the bucket is
        // 2400 and the power is 300·2475/7023 ≈ 105.7.
        val rpmBucket = (((rpm / 100f).toInt() * 100).coerceIn(0, 6000))
        // Existing peaks are updated in place, and a save is scheduled only when a maximum rose.
        val currentPeak = state.powerPeaks[rpmBucket]
        if (currentPeak == null) {
            state.powerPeaks[rpmBucket] = PowerPeak(rpmBucket, torque, calculatedPower)
            schedulePowerPeakSave()
        } else {
            var peakChanged = false
            if (torque > currentPeak.maxTorqueNm) { currentPeak.maxTorqueNm = torque; peakChanged = true }
            if (calculatedPower > currentPeak.maxPowerPs) { currentPeak.maxPowerPs = calculatedPower; peakChanged = true }
            if (peakChanged) schedulePowerPeakSave()
        }
        // Trimming after adding keeps a 60-second window of samples.
        val cutoff = now - 60000L
        samples.removeAll { it.elapsedMs < cutoff }
    }

    /**
     * Magnitudes above 100 are treated as millivolts: "12450" becomes "12.45". Text that is not a
     * number is returned unchanged.
     */
    private fun normalizeVoltage(s: String): String {
        val n = number(s).toDoubleOrNull() ?: return s
        val volts = if (kotlin.math.abs(n) > 100) n / 1000.0 else n
        return "%.2f".format(java.util.Locale.US, volts)
    }

    /**
     * A plain number is rounded, so "52,6" becomes "53". Text with units such as "52 km/h" fails
     * to parse and is stripped to "52" instead.
     */
    private fun normalizeSpeed(s: String): String {
        val numeric = s.replace(',', '.').toDoubleOrNull()
        if (numeric != null) return numeric.roundToInt().toString()
        return number(s)
    }

    /**
     * For "!JOB#" names the text after the last '#' is used. If that text is empty, the full name
     * is kept.
     */
    private fun readableDeepName(raw: String): String {
        if (!raw.startsWith("!JOB#")) return raw
        val advancedName = raw.substringAfterLast('#')
        return advancedName.ifBlank { raw }
    }

    /**
     * Loaded on first use inside parseDeep. If the asset is missing or malformed the exception is
     * caught there, and the load is retried on the next access.
     */
    private val deepLabels: Map<String, String> by lazy {
        val source = JSONObject(assets.open("deepobd_labels.json").bufferedReader().use { it.readText() })
        buildMap {
            val keys = source.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                put(key, source.optString(key).trim())
            }
        }
    }

    /**
     * The result has two decimals, or one when the divisor is 10. Non-numeric input is returned as
     * is.
     */
    private fun formatScaled(value: String, divisor: Double): String {
        val raw = value.toDoubleOrNull() ?: return value
        return "%.2f".format(java.util.Locale.US, raw / divisor).let { if (divisor == 10.0) "%.1f".format(java.util.Locale.US, raw / divisor) else it }
    }

    /**
     * The page names are sent as "new_page:<name>" commands under DEEPOBD_COMMAND_ACTION.
     * KEY_POWER_PEAKS is the stored JSON key.
     */
    companion object {
        private const val PREFS_NAME = "welvovex_settings"
        private const val KEY_USE_OBD2 = "use_obd2"
        private const val KEY_ELM_MAC = "elm_mac"
        private const val KEY_ELM_NAME = "elm_name"
        private const val KEY_POWER_PEAKS = "absolute_power_peak_band_v1"
        private const val APP_DEEP_PAGE = "PQ-App"
        private const val POWER_DEEP_PAGE = "Torque"
        private const val DEEPOBD_COMMAND_ACTION = "de.holeschak.bmw_deep_obd.Action.Command"
    }
}
