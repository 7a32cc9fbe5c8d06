/*
 * Host part for running the real MainActivity under Robolectric with the stand-ins of this folder:
 * it starts the activity, feeds touches, DeepOBD broadcasts and permission results to it, and reads
 * back what it shows. Used by Launcher and by the tests; it holds none of the app's own logic.
 */
package stubs

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import de.welvovex.CarData
import de.welvovex.DashView
import de.welvovex.MainActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class AppHarness {
    val app = RuntimeEnvironment.getApplication()
    val fyt = FytToolkitStub().also { it.install(app) }
    var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val dash get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as DashView
    val state get() = read(activity, "state") as CarData
    val page get() = read(dash, "page") as Int
    val prefs get() = app.getSharedPreferences("welvovex_settings", 0)

    init { idle() }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper until check holds, giving background threads real time meanwhile. */
    fun waitFor(timeoutMs: Long = 8000, check: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) { idle(130); if (check()) return true; Thread.sleep(20) }
        return false
    }

    /** A gesture from (x0, y0) to (x1, y1), given as fractions of the dashboard's size. */
    fun touch(x0: Float, y0: Float, x1: Float = x0, y1: Float = y0, holdMs: Long = 100) {
        val down = SystemClock.uptimeMillis()
        send(down, down, MotionEvent.ACTION_DOWN, x0, y0)
        send(down, down + holdMs, MotionEvent.ACTION_UP, x1, y1)
        idle()
    }

    private fun send(down: Long, time: Long, action: Int, x: Float, y: Float) {
        val event = MotionEvent.obtain(down, time, action, x * dash.width, y * dash.height, 0)
        dash.dispatchTouchEvent(event)
        event.recycle()
    }

    fun swipe(left: Boolean) = if (left) touch(0.7f, 0.5f, 0.3f, 0.5f) else touch(0.3f, 0.5f, 0.7f, 0.5f)

    fun deep(extra: String, value: String) {
        app.sendBroadcast(Intent("de.holeschak.bmw_deep_obd.Notification.Info").putExtra(extra, value))
        idle()
    }

    /** DeepOBD's obd_data payload, built from name -> value pairs. */
    fun deepData(page: String, vararg entries: Pair<String, String>) = deep("obd_data", org.json.JSONObject().put("PageName", page).put("ObdData",
        org.json.JSONArray(entries.map { org.json.JSONObject().put("Name", it.first).put("Result", it.first).put("Value", it.second) })).toString())

    fun commands() = shadowOf(app).broadcastIntents.filter { it.action == "de.holeschak.bmw_deep_obd.Action.Command" }.map { it.getStringExtra("action") }

    val dialog: AlertDialog? get() = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.takeIf { it.isShowing }

    fun dialogItems() = dialog?.listView?.adapter?.let { a -> (0 until a.count).map { a.getItem(it).toString() } }.orEmpty()

    fun answerPermission(grant: Boolean) {
        val permission = android.Manifest.permission.BLUETOOTH_CONNECT
        if (grant) shadowOf(app).grantPermissions(permission)
        // Answers the activity's own pending request, so that Activity ends it and a later request asks again.
        val request = shadowOf(activity).nextStartedActivityForResult ?: return
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(permission))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)))
        idle()
    }

    fun restart() {
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    private fun read(target: Any, name: String) = target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target)
}
