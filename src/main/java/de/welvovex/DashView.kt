/*
 * Paints four dashboard pages onto one Canvas and switches among them by touch: an analog cockpit
 * with two dials, a two-card vehicle data table, a list of raw deep values, and a torque and power
 * chart. onDraw recomputes the ui scale from the view's shorter side on every frame, fills the
 * background, and then calls one page routine based on page. All helpers share the single Paint p
 * and overwrite its color, style, shader, cap and join, so a routine must reset any of these it
 * changes before another helper draws. Each metric is shown as text taken from the CarData, with
 * resolvedValue picking the source according to the useObd2 flag. onTouchEvent sorts swipes, taps
 * and a long press on finger-up and turns them into page changes, source and axis toggles, demo
 * toggling and peak resets, which it reports through the constructor callbacks.
 */
package de.welvovex

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * The view calls invalidate itself only after a page, axis or demo change, and smoothNeedles asks
 * for more frames while the needles move. onPageChanged receives the new index from 0 to 3 after
 * each swipe. toggleSource, toggleDemo and onResetPowerPeaks fire from their own touch zones.
 */
class DashView(
    ctx: Context,
    val d: CarData,
    val toggleDemo: () -> Unit,
    val toggleSource: () -> Unit,
    val onPageChanged: (Int) -> Unit,
    val onResetPowerPeaks: () -> Unit,
) : View(ctx) {
    /**
     * One anti-aliased Paint serves every draw call. A shader, alpha, stroke cap or join left on
     * it would affect the next shape, which is why every routine nulls the shader and restores
     * FILL, BUTT and MITER after using them.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Both bitmaps are decoded once, when the view is built. The top view is wrapped in a null
     * check when drawn on page 1, and the side view is drawn only by drawSharanPhoto.
     */
    private val sharanPhoto = BitmapFactory.decodeResource(ctx.resources, R.drawable.sharan_side_cutout)
    private val sharanTopPhoto = BitmapFactory.decodeResource(ctx.resources, R.drawable.sharan_top_cutout)
    private val cyan = Color.rgb(49, 221, 244)
    private val white = Color.rgb(245, 247, 252)
    private val muted = Color.rgb(166, 178, 197)
    /**
     * Multiplier applied to every size given in reference pixels for a 720 px short side. onDraw
     * sets it on every frame and clamps it to 0.65 to 2.4. A 1280x720 view gives 1.0, and a 400 px
     * short side would give 0.556 but is clamped to 0.65.
     */
    private var ui = 1f
    /**
     * Where and when the finger went down. onTouchEvent compares these with the finger-up event to
     * tell a swipe, tap or long press apart.
     */
    private var downX = 0f
    private var downY = 0f
    private var downTimeMs = 0L
    /**
     * Stays in the range 0 to 3 because swipes change it only modulo 4. onDraw dispatches on it
     * and drawPageDots highlights it.
     */
    private var page = 0 // 0 Cockpit, 1 Fahrzeugdaten, 2 DeepOBD-Werte, 3 Drehmoment/Leistung.
    /**
     * false plots the last 60 s against time; true plots the stored per-bucket peaks against rpm.
     * Tapping the pill above the chart flips it.
     */
    private var powerAxisRpm = false
    /**
     * Needle positions shown on the previous frame. They stay null, with lastNeedleFrameNs at 0,
     * until the first cockpit frame, and the first call to smoothNeedles snaps to its targets.
     */
    private var smoothNeedleSpeed: Float? = null
    private var smoothNeedleRpm: Float? = null
    private var lastNeedleFrameNs = 0L

    /**
     * value is the formatted text shown in a row. number is the parsed value that sets the bar
     * length, and null means the row draws no bar.
     */
    private data class StatusField(val label: String, val value: String, val unit: String, val number: Float?)

    /**
     * Returns the first usable value in priority order: obd, deep, can when useObd2 is set,
     * otherwise deep, obd, can. For example, with useObd2 false, deep "—", obd "12.1" and can
     * "12.4", the result is "12.1". Missing sources default to "—" and are skipped, and callers
     * pass "—" as can to leave that source out. If nothing is usable the result is "—", which
     * callers test for to show unit placeholders.
     */
    private fun resolvedValue(can: String, deep: String = "—", obd: String = "—"): String {
        /**
         * Blank text, an em dash and a plain hyphen all count as no value.
         */
        fun available(value: String): Boolean = value.isNotBlank() && value != "—" && value != "-"

        val order = if (d.useObd2) listOf(obd, deep, can) else listOf(deep, obd, can)
        return order.firstOrNull { available(it) } ?: "—"
    }

    /**
     * size is in reference pixels and is scaled by ui. The default CENTER alignment makes x the
     * middle of the text. The typeface is recreated on each call because fitText and other callers
     * may have changed it.
     */
    private fun text(c: Canvas, s: String, x: Float, y: Float, size: Float, color: Int = white, bold: Boolean = false, align: Paint.Align = Paint.Align.CENTER) {
        p.color = color; p.textSize = size * ui; p.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL); p.textAlign = align; p.style = Paint.Style.FILL; c.drawText(s, x, y, p)
    }

    /**
     * Leaves the Paint in FILL style so later text and fills are not drawn as outlines.
     */
    private fun line(c: Canvas, x: Float, y: Float, x2: Float, y2: Float, color: Int, width: Float) {
        p.color = color; p.strokeWidth = width * ui; p.style = Paint.Style.STROKE; c.drawLine(x, y, x2, y2, p); p.style = Paint.Style.FILL
    }

    /**
     * stroke is scaled by ui and matters only for STROKE style. The Paint returns to FILL
     * afterwards.
     */
    private fun circle(c: Canvas, x: Float, y: Float, r: Float, color: Int, style: Paint.Style = Paint.Style.FILL, stroke: Float = 1f) {
        p.color = color; p.style = style; p.strokeWidth = stroke * ui; c.drawCircle(x, y, r, p); p.style = Paint.Style.FILL
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        // ui must be set before any drawing because every helper multiplies by it. A view resize
        // therefore rescales everything on the next frame.
        val w = width.toFloat(); val h = height.toFloat(); ui = (min(w, h) / 720f).coerceIn(0.65f, 2.4f)
        c.drawColor(Color.rgb(5, 8, 16))
        // The vertical gradient covers the solid fill. The shader is cleared right after, or every
        // later fill on any page would pick it up.
        p.shader = LinearGradient(0f, 0f, 0f, h, intArrayOf(Color.rgb(8, 16, 30), Color.rgb(5, 8, 15), Color.rgb(2, 3, 7)), null, Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w, h, p); p.shader = null

        // Any page other than 0, 1 or 2 falls through to the chart, and the touch code keeps page
        // between 0 and 3.
        when (page) {
            0 -> drawVwCluster(c, w, h)
            1 -> drawFytTable(c, w, h)
            2 -> drawDeepTable(c, w, h)
            else -> drawPowerChart(c, w, h)
        }
    }

    /**
     * Cockpit page: rpm dial on the left, speed dial on the right, with clock, date, voltage,
     * fuel, two temperature arcs, digital readouts and odometer. Demo mode replaces every value
     * with fixed strings.
     */
    private fun drawVwCluster(c: Canvas, w: Float, h: Float) {
        // The fyt value takes the can slot, so it wins only when both the deep and obd values are
        // missing.
        val kmh = if (d.demo) "84" else resolvedValue(d.fytSpeed, d.speed, d.obdSpeed)
        val rpmText = if (d.demo) "1860" else resolvedValue(d.fytRpm, d.rpm, d.obdRpm)
        // Decimal commas become points before parsing. A "—" or other text that does not parse
        // gives 0, so the needle rests at the start of the scale.
        val kmhValue = kmh.replace(',', '.').toFloatOrNull() ?: 0f
        val rpmValue = rpmText.replace(',', '.').toFloatOrNull() ?: 0f
        // Only the needles use the smoothed values. The digital km/h and 1/min texts below show
        // the raw strings, so they can lead the needle while it settles.
        val (displaySpeed, displayRpm) = smoothNeedles(kmhValue, rpmValue)
        val outsideRaw = resolvedValue(d.outsideTemp, d.deepOutsideTemp)
        // The outside temperature has no obd source. A missing value shows a dashed placeholder
        // with its unit.
        val outside = if (d.demo) "8.5 °C" else if (outsideRaw == "—") "--.- °C" else "$outsideRaw °C"

        val sidePadding = ui * 10f
        // Splits the padded width into four lanes. The radius is capped at one lane, so each dial
        // is at most half the usable width and the two dials can meet but not overlap. For
        // 1280x720 at ui 1: padding 10, lane 315, h*0.475 is 342, so r is 315, leftX is 325 and
        // rightX is 955.
        val laneWidth = (w - 2f * sidePadding) / 4f

        val r = min(h * 0.475f, laneWidth)
        val leftX = sidePadding + r
        val rightX = w - sidePadding - r
        // Dial centres sit slightly above the vertical middle to leave room for the odometer line
        // at the bottom.
        val cy = h * 0.49f

        // Uhrzeit und Datum aus der Systemzeit.
        val time = SimpleDateFormat("HH:mm", Locale.GERMANY).format(Date())
        // Both formats read the system clock at draw time, so the displayed minute changes only
        // when something else triggers a redraw.
        val date = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(Date())
        text(c, outside, w * 0.50f, h * 0.055f, 22f, white, true)
        // Feine blaue Trennlinie unter der Außentemperatur.
        line(c, w * 0.50f - 68f * ui, h * 0.082f, w * 0.50f + 68f * ui, h * 0.082f, Color.rgb(57, 166, 255), 1.5f)

        // speedDial false draws the 0 to 6 thousand rpm scale on the left; true draws the 0 to 260
        // km/h scale on the right.
        drawVwDial(c, leftX, cy, r, false, displayRpm, d.demo)
        drawVwDial(c, rightX, cy, r, true, displaySpeed, d.demo)
        // Clock and date sit in the hub of the left dial, inside the ring the needle sweeps
        // around.
        text(c, time, leftX, cy + 3f * ui, 30f, white, true)
        text(c, date, leftX, cy + 47f * ui, 17f, Color.rgb(211, 221, 240), false)
        // Bordspannung und Tankinhalt im rechten Instrument.
        val sharedVoltageRaw = resolvedValue(d.battery, d.deepBattery, d.obdVoltage)
        val sharedFuelRaw = resolvedValue(d.fuel, d.deepFuel, d.obdFuel)
        val voltage = if (d.demo) "14.8 V" else if (sharedVoltageRaw != "—") "$sharedVoltageRaw V" else "— V"
        val fuel = if (d.demo) "15.0 L" else if (sharedFuelRaw != "—") "$sharedFuelRaw L" else "— L"
        text(c, voltage, rightX, cy - 18f * ui, 26f, white, true)
        text(c, "BORDSPANNUNG", rightX, cy + 9f * ui, 10f, muted, true)
        line(c, rightX - r * 0.23f, cy + 25f * ui, rightX + r * 0.23f, cy + 25f * ui, Color.rgb(120, 145, 181), 1.0f)
        text(c, fuel, rightX, cy + 52f * ui, 24f, white, true)
        text(c, "TANKINHALT", rightX, cy + 75f * ui, 10f, muted, true)

        // Digitale Werte zwischen den beiden Instrumenten.
        // The two digital readouts are placed by fractions of r, so they stay between the dials
        // when the radius changes.
        text(c, "$kmh km/h", w * 0.50f, cy - r * 0.62f, 25f, white, true)
        text(c, "$rpmText 1/min", w * 0.50f, cy + r * 0.80f, 25f, white, true)

        // Kühlwasser- und Öltemperatur in den unteren Bögen der Instrumente.
        val coolantRaw = resolvedValue("—", d.coolant, d.obdCoolant)
        val oilRaw = resolvedValue("—", d.oil, d.obdOil)
        val coolant = if (d.demo) "63 °C" else if (coolantRaw != "—") "$coolantRaw °C" else "— °C"
        val oil = if (d.demo) "57.2 °C" else if (oilRaw != "—") "$oilRaw °C" else "— °C"
        // The gauge receives text with its unit and strips the unit again to get the number for
        // the arc.
        drawTemperatureGauge(c, leftX, cy, r, coolant, "KÜHLWASSER")
        drawTemperatureGauge(c, rightX, cy, r, oil, "ÖLTEMPERATUR")

        // The odometer has no obd source, and the unit is added only to a real value.
        val odo = if (d.demo) "204741 km" else {
            val raw = resolvedValue(d.odo, d.deepOdo)
            if (raw != "—") "$raw km" else "— km"
        }
        text(c, odo, w * 0.5f, h * 0.925f, 30f, white, true)
        text(c, "GESAMTLAUFLEISTUNG", w * 0.5f, h * 0.962f, 13f, muted, false)
        text(c, "v${BuildConfig.VERSION_NAME}", w * 0.98f, h * 0.967f, 13f, muted, false, Paint.Align.RIGHT)
    }

    /**
     * Frame-rate independent exponential smoothing: alpha = 1 - exp(-dt/0.12). At 60 fps dt is
     * about 0.0167 s and alpha is about 0.130, so from 0 towards 100 the needle moves to 13.0. A
     * dt equal to the time constant gives alpha 0.632. The result is stored and becomes the start
     * point for the next frame.
     */
    private fun smoothNeedles(targetSpeed: Float, targetRpm: Float): Pair<Float, Float> {
        val nowNs = System.nanoTime()
        val speedNow = smoothNeedleSpeed
        val rpmNow = smoothNeedleRpm
        // On the first frame nothing has been drawn yet, so the needles jump straight to their
        // targets.
        if (speedNow == null || rpmNow == null || lastNeedleFrameNs == 0L) {
            smoothNeedleSpeed = targetSpeed
            smoothNeedleRpm = targetRpm
            lastNeedleFrameNs = nowNs
            return targetSpeed to targetRpm
        }

        // A clock step backwards gives dt 0 and alpha 0 rather than a negative blend.
        val dt = ((nowNs - lastNeedleFrameNs) / 1_000_000_000f).coerceAtLeast(0f)
        lastNeedleFrameNs = nowNs
        // After a pause longer than 0.5 s, for example while another page was shown, the needles
        // snap instead of sweeping across stale motion.
        if (dt > 0.5f) {
            smoothNeedleSpeed = targetSpeed
            smoothNeedleRpm = targetRpm
            return targetSpeed to targetRpm
        }

        // Zeitbasierte exponentielle Glättung.
        val timeConstant = 0.12f
        val alpha = (1f - exp(-dt / timeConstant)).coerceIn(0f, 1f)
        val nextSpeed = speedNow + (targetSpeed - speedNow) * alpha
        val nextRpm = rpmNow + (targetRpm - rpmNow) * alpha
        smoothNeedleSpeed = nextSpeed
        smoothNeedleRpm = nextRpm
        // While either needle is more than 0.2 km/h or 2 rpm away from its target, the next
        // animation frame is requested. That drives onDraw, then drawVwCluster, then this method
        // again until the needles converge. Other pages do not call this, so the loop stops when
        // the cockpit is not shown.
        if (abs(targetSpeed - nextSpeed) > 0.2f || abs(targetRpm - nextRpm) > 2f) {
            postInvalidateOnAnimation()
        }
        return nextSpeed to nextRpm
    }

    /**
     * Strokes an engine-shaped outline centred on cx, cy, with all offsets multiplied by scale. It
     * resets style and join but leaves the stroke width and color it set.
     */
    private fun drawEngineLamp(c: Canvas, cx: Float, cy: Float, scale: Float) {
        val orange = Color.rgb(255, 164, 47)
        p.color = orange
        p.style = Paint.Style.STROKE
        p.strokeWidth = 2.0f * scale
        p.strokeJoin = Paint.Join.ROUND

        // The closed polygon gives the body and the three open lines give the cap on top, all in
        // the same stroke width.
        val body = Path().apply {
            moveTo(cx - 10f * scale, cy - 4f * scale)
            lineTo(cx - 5f * scale, cy - 4f * scale)
            lineTo(cx - 2f * scale, cy - 8f * scale)
            lineTo(cx + 7f * scale, cy - 8f * scale)
            lineTo(cx + 10f * scale, cy - 4f * scale)
            lineTo(cx + 13f * scale, cy - 4f * scale)
            lineTo(cx + 13f * scale, cy + 5f * scale)
            lineTo(cx - 10f * scale, cy + 5f * scale)
            close()
        }
        c.drawPath(body, p)

        // Aufsatz oben auf dem Motorsymbol.
        c.drawLine(cx - 5f * scale, cy - 8f * scale, cx - 5f * scale, cy - 12f * scale, p)
        c.drawLine(cx - 5f * scale, cy - 12f * scale, cx + 4f * scale, cy - 12f * scale, p)
        c.drawLine(cx + 4f * scale, cy - 12f * scale, cx + 4f * scale, cy - 8f * scale, p)

        p.style = Paint.Style.FILL
        p.strokeJoin = Paint.Join.MITER
    }

    /**
     * Draws one dial. Canvas angles run clockwise from 3 o'clock because y grows downward, so the
     * scale starts at 135 degrees (lower left) and sweeps 270 degrees to 45 degrees (lower right),
     * leaving the bottom quarter open for the temperature arc. value is mapped linearly onto that
     * sweep against maxValue.
     */
    private fun drawVwDial(
        c: Canvas,
        cx: Float,
        cy: Float,
        r: Float,
        speedDial: Boolean,
        value: Float,
        demo: Boolean,
    ) {
        val maxValue = if (speedDial) 260f else 6000f
        val start = 135f
        val sweep = 270f
        val wedgeAccent = Color.rgb(57, 166, 255)
        val redLimit = Color.rgb(240, 91, 106)

        // Zifferblatt mit nach oben links versetztem, zum Rand dunkler werdendem Verlauf.
        val upperPlateColors = if (speedDial) {
            intArrayOf(Color.rgb(60, 81, 115), Color.rgb(24, 43, 70), Color.rgb(8, 15, 27))
        } else {
            intArrayOf(Color.rgb(67, 101, 153), Color.rgb(26, 48, 82), Color.rgb(8, 15, 27))
        }
        // The gradient centre is shifted up and left and its radius exceeds r, so the face looks
        // lit from the upper left and only the rim reaches the darkest stop.
        p.shader = RadialGradient(cx - r * 0.20f, cy - r * 0.24f, r * 1.18f, upperPlateColors, null, Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, r, p)
        p.shader = null

        // Heller Außenring als Kante des Zifferblatts.
        p.color = Color.rgb(214, 224, 250)
        p.style = Paint.Style.STROKE
        p.strokeWidth = 5f * ui
        c.drawCircle(cx, cy, r * 0.985f, p)
        p.color = Color.rgb(111, 137, 178)
        p.strokeWidth = 1.5f * ui
        c.drawCircle(cx, cy, r * 0.95f, p)

        // Dunkler Ableseflansch.
        p.color = Color.rgb(8, 13, 23); p.strokeWidth = r * 0.095f; c.drawCircle(cx, cy, r * 0.96f, p)
        p.color = Color.rgb(178, 197, 226); p.strokeWidth = 1.2f * ui; c.drawCircle(cx, cy, r * 0.910f, p)
        p.style = Paint.Style.FILL

        // Tacho 0...260 km/h, Drehzahlmesser 0...6 x1000 1/min.
        val ticks = if (speedDial) 52 else 48
        for (i in 0..ticks) {
            val fraction = i.toFloat() / ticks
            val a = Math.toRadians((start + sweep * fraction).toDouble())
            val major = if (speedDial) i % 4 == 0 else i % 8 == 0
            val mid = if (speedDial) i % 2 == 0 else i % 4 == 0
            val outerTickRadius = r * 0.910f
            // Major ticks reach furthest inward, mid ticks less far, minor ticks least. All of
            // them end at the same outer ring.
            val innerTickRadius = r * if (major) 0.810f else if (mid) 0.845f else 0.875f
            val x1 = cx + cos(a).toFloat() * innerTickRadius
            val y1 = cy + sin(a).toFloat() * innerTickRadius
            val x2 = cx + cos(a).toFloat() * outerTickRadius
            val y2 = cy + sin(a).toFloat() * outerTickRadius
            // rpm steps 40 to 48 cover 5000 to 6000 rpm, drawn in red together with their numbers.
            val red = !speedDial && i >= 40
            line(c, x1, y1, x2, y2, if (red) redLimit else if (major) white else Color.rgb(187, 205, 235), if (major) 2.0f else 1.0f)

            if (major) {
                // The speed label is i*5, so i = 20 reads 100. The rpm label is i/8 in thousands,
                // so i = 40 reads 5.
                val num = if (speedDial) (i * 5).toString() else (i / 8).toString()
                val tx = cx + cos(a).toFloat() * r * 0.720f
                // Adding 5ui to the baseline roughly centres the digits vertically on their
                // radius.
                val ty = cy + sin(a).toFloat() * r * 0.720f + 5f * ui
                text(c, num, tx, ty, 24f, if (red) redLimit else white, true)
            }
        }

        // Innere Ringe.
        p.style = Paint.Style.STROKE; p.color = Color.rgb(95, 119, 154); p.strokeWidth = 1.1f * ui; c.drawCircle(cx, cy, r * 0.590f, p)
        p.color = Color.rgb(149, 179, 222); p.strokeWidth = 1.8f * ui; c.drawCircle(cx, cy, r * 0.430f, p)
        p.color = Color.rgb(218, 231, 250); p.strokeWidth = 1.0f * ui; c.drawCircle(cx, cy, r * 0.405f, p)

        // The rpm dial only gets eight 31-degree arcs starting every 45 degrees from 2 degrees,
        // which leaves 14-degree gaps around the full circle.
        if (!speedDial) {
            // Acht blaue Segmente mit kleinen Lücken.
            p.color = wedgeAccent; p.strokeWidth = 5.0f * ui
            for (i in 0 until 8) {
                val startForWedge = 2f + i * 45f
                c.drawArc(cx - r * 0.59f, cy - r * 0.59f, cx + r * 0.59f, cy + r * 0.59f, startForWedge, 31f, false, p)
            }
        }
        p.style = Paint.Style.FILL

        // Out-of-range values are clamped, so the needle never passes either end of the scale. For
        // example 84 km/h gives 135 + 270*84/260, about 222.2 degrees, up and to the left.
        val v = value.coerceIn(0f, maxValue)
        val a = Math.toRadians((start + sweep * (v / maxValue)).toDouble())
        // The needle spans only the ring band from 0.61r to about 0.845r and leaves the hub free
        // for text.
        val needleStartRadius = r * 0.610f
        val needleTipRadius = r * 0.845f
        val tipPadding = 2f * ui

        val baseX = cx + cos(a).toFloat() * needleStartRadius
        val baseY = cy + sin(a).toFloat() * needleStartRadius
        val tipX = cx + cos(a).toFloat() * (needleTipRadius + tipPadding)
        val tipY = cy + sin(a).toFloat() * (needleTipRadius + tipPadding)
        val dx = tipX - baseX
        val dy = tipY - baseY
        // The length is at least 1, so the unit vector division never divides by zero.
        val length = kotlin.math.hypot(dx.toDouble(), dy.toDouble()).toFloat().coerceAtLeast(1f)
        val ux = dx / length
        val uy = dy / length
        // Perpendicular unit vector for lateral needle width
        val px = -uy
        val py = ux
        val needleWidth = ui * 5.0f

        // A thin triangle whose base is twice needleWidth across and whose point is at the tip.
        val needle = Path().apply {
            moveTo(baseX + px * needleWidth, baseY + py * needleWidth)
            lineTo(tipX, tipY)
            lineTo(baseX - px * needleWidth, baseY - py * needleWidth)
            close()
        }
        // The shadow is the same path offset by 1.5ui down and right inside save/restore, so the
        // later fill and highlight stay untranslated.
        p.color = Color.argb(170, 0, 3, 9)
        p.style = Paint.Style.FILL
        c.save()
        c.translate(ui * 1.5f, ui * 1.5f)
        c.drawPath(needle, p)
        c.restore()
        // The gradient runs along the needle from a darker base to a lighter tip.
        p.shader = LinearGradient(baseX, baseY, tipX, tipY, Color.rgb(172, 40, 53), Color.rgb(255, 113, 117), Shader.TileMode.CLAMP)
        c.drawPath(needle, p)
        p.shader = null
        p.color = Color.rgb(255, 180, 181)
        p.strokeWidth = ui * 1.3f
        p.style = Paint.Style.STROKE
        val highlightEnd = 5f * ui
        // The highlight stroke stops 5ui short of the tip so it stays inside the triangle.
        c.drawLine(baseX, baseY, tipX - cos(a).toFloat() * highlightEnd, tipY - sin(a).toFloat() * highlightEnd, p)
        p.style = Paint.Style.FILL
    }

    /**
     * Draws a temperature arc in the open bottom gap of a dial. It goes from 50 to 130 degrees,
     * through straight down at 90, with the blue part growing clockwise in proportion to the value
     * out of 130. For example, "63 °C" becomes 63, ratio 0.485, and a 38.8-degree blue sweep.
     */
    private fun drawTemperatureGauge(
        c: Canvas,
        cx: Float,
        cy: Float,
        r: Float,
        value: String,
        label: String,
    ) {
        // Bogen ab 50° über 80°; voller Ausschlag bei 130 °C.
        val start = 50f
        val sweep = 80f
        val tempArcRadius = r * 0.855f

        // Both suffix spellings are removed so that the value and the label below can be rebuilt
        // the same way.
        val shown = value.removeSuffix(" °C").removeSuffix("°C").trim()
        val number = shown.replace(',', '.').toFloatOrNull()
        // Text that does not parse, such as "—", counts as 0 and gives an empty arc. Negative
        // values also clamp to 0.
        val ratio = ((number ?: 0f) / 130f).coerceIn(0f, 1f)

        // Dunkles Segment als Skalenhintergrund, kräftiges Blau wandert mit dem Messwert.
        p.style = Paint.Style.STROKE
        // Round caps soften the arc ends and are reset to BUTT before the tick lines.
        p.strokeCap = Paint.Cap.ROUND
        p.strokeWidth = 5.0f * ui
        p.color = Color.rgb(52, 68, 91)
        c.drawArc(cx - tempArcRadius, cy - tempArcRadius, cx + tempArcRadius, cy + tempArcRadius, start, sweep, false, p)
        p.color = Color.rgb(55, 166, 255)
        c.drawArc(cx - tempArcRadius, cy - tempArcRadius, cx + tempArcRadius, cy + tempArcRadius, start, sweep * ratio, false, p)
        p.strokeCap = Paint.Cap.BUTT

        // Neun Skalenstriche über den Bogen.
        p.strokeWidth = 1.3f * ui
        // Nine ticks 10 degrees apart. Even ticks are longer and thicker, so the ends and every
        // second tick stand out.
        for (i in 0 until 9) {
            val a = Math.toRadians((start + sweep * i / 8f).toDouble())
            val ri = r * if (i % 2 == 0) 0.815f else 0.835f
            val ro = r * 0.895f
            line(
                c,
                cx + cos(a).toFloat() * ri,
                cy + sin(a).toFloat() * ri,
                cx + cos(a).toFloat() * ro,
                cy + sin(a).toFloat() * ro,
                Color.rgb(205, 219, 240),
                if (i % 2 == 0) 1.3f else 0.8f,
            )
        }
        p.style = Paint.Style.FILL

        // A numeric value gets a degree sign. The placeholder stays a bare dash.
        text(c, if (shown != "—") "${shown}°" else "—", cx, cy + r * 0.735f, 30f, white, true)
        text(c, label, cx, cy + r * 0.790f, 10f, muted, true)
    }

    /**
     * Vehicle data page: two status cards at the edges, a rotated top-view image and status text
     * in the middle, the source selector in the header, and the odometer footer. In demo mode the
     * values come from fixed strings keyed by row label.
     */
    private fun drawFytTable(c: Canvas, w: Float, h: Float) {
        val demo = d.demo
        p.shader = LinearGradient(
            0f, 0f, w, h,
            intArrayOf(Color.rgb(8, 20, 38), Color.rgb(14, 35, 61), Color.rgb(7, 17, 32)),
            null, Shader.TileMode.CLAMP,
        )
        c.drawRect(0f, 0f, w, h, p)
        p.shader = null

        val margin = w * 0.025f
        text(c, "SHARAN 7N  ·  FAHRZEUGDATEN", margin, h * 0.065f, 16f, muted, true, Paint.Align.LEFT)
        text(c, "SEITE 2/4", w - margin, h * 0.065f, 13f, cyan, true, Paint.Align.RIGHT)

        // Searches deepValues for a key that contains any token, ignoring case. The last match in
        // the map's iteration order wins. It returns "—" in demo mode, when nothing matches, or
        // when the value is blank or "-".
        fun deepLookup(vararg tokens: String): String {
            if (demo) return "—"
            val entry = d.deepValues.entries.lastOrNull { (k, _) -> tokens.any { k.contains(it, ignoreCase = true) } }
            return entry?.value?.takeIf { it.isNotBlank() && it != "-" } ?: "—"
        }

        // Takes the first number found in raw. A whole number prints without decimals; anything
        // else prints with one decimal and a point. For example "12,46 V" gives 12.46 and shows
        // "12.5", while "204741" stays "204741". Text with no number is shown as is and gets no
        // bar. In demo mode the label picks a fixed value, and that value is parsed for the bar.
        fun field(label: String, raw: String, unit: String = ""): StatusField {
            val num = Regex("[-+]?[0-9]+(?:[.,][0-9]+)?").find(raw)?.value?.replace(',', '.')?.toFloatOrNull()
            val value = when {
                demo -> when (label) {
                    "Spannung" -> "14.8"
                    "Geschw." -> "84"
                    "Drehzahl" -> "1860"
                    "Tankinhalt" -> "15.0"
                    "Reichweite" -> "510"
                    "Außentemp." -> "8.5"
                    "KM-Stand" -> "204741"
                    "Kühlmitteltemp." -> "63"
                    "Öltemp." -> "57.2"
                    else -> "—"
                }
                // The US locale keeps the decimal point regardless of the device language.
                num != null -> if (num % 1f == 0f) num.toInt().toString() else String.format(Locale.US, "%.1f", num)
                raw == "—" -> "—"
                else -> raw
            }
            return StatusField(label, value, unit, if (demo) value.toFloatOrNull() else num)
        }

        // Torque, power and boost rows search deepValues by keyword and fall back to the obd
        // values. The average row reads only deepValues.
        val left = listOf(
            field("Außentemp.", resolvedValue(d.outsideTemp, d.deepOutsideTemp), "°C"),
            field("Spannung", resolvedValue(d.battery, d.deepBattery, d.obdVoltage), "V"),
            field("Durchschn.", deepLookup("durchschnitt", "average speed"), "km/h"),
            field("KM-Stand", resolvedValue(d.odo, d.deepOdo), "km"),
            field("Drehmoment", resolvedValue("—", deepLookup("drehmoment", "torque"), d.obdTorque), "Nm"),
            field("Leistung", resolvedValue("—", deepLookup("leistung", "power"), d.obdPower), "PS"),
            field("Ladedruck", resolvedValue("—", deepLookup("ladedruck", "boost pressure"), d.obdBoost), "mbar"),
        )

        val right = listOf(
            field("Geschw.", resolvedValue(d.fytSpeed, d.speed, d.obdSpeed), "km/h"),
            field("Drehzahl", resolvedValue(d.fytRpm, d.rpm, d.obdRpm), "1/min"),
            field("Tankinhalt", resolvedValue(d.fuel, d.deepFuel, d.obdFuel), "L"),
            field("Öltemp.", resolvedValue("—", d.oil, d.obdOil), "°C"),
            field("Kühlmitteltemp.", resolvedValue("—", d.coolant, d.obdCoolant), "°C"),
        )

        // The cards take 33.5 percent of the width at each edge, and the centre column gets what
        // remains minus two gaps. For w = 1280: margin 32, cardW 428.8, rightX 819.2, centerX
        // 478.8, centerW about 317.4.
        val gap = w * 0.018f
        val top = h * 0.120f
        val bottom = h * 0.910f
        val cardH = bottom - top
        val cardW = w * 0.335f
        val leftX = margin
        val rightX = w - margin - cardW
        val centerX = leftX + cardW + gap
        val centerW = rightX - centerX - gap
        // Accent colors are chosen by row index modulo the array length. They tint the glyph and
        // the end of the bar for that row.
        drawStatusCard(c, leftX, top, cardW, cardH, "FAHRZEUGDATEN", left, intArrayOf(
            Color.rgb(58, 166, 255), Color.rgb(84, 195, 255), Color.rgb(255, 163, 62), Color.rgb(69, 166, 255),
            Color.rgb(85, 176, 255), Color.rgb(194, 210, 231), Color.rgb(255, 163, 62), Color.rgb(255, 163, 62), Color.rgb(54, 151, 255),
        ))
        drawStatusCard(c, rightX, top, cardW, cardH, "MOTOR & FAHRBETRIEB", right, intArrayOf(
            Color.rgb(65, 175, 255), Color.rgb(255, 163, 62), Color.rgb(255, 163, 62), Color.rgb(72, 180, 255), Color.rgb(52, 151, 255),
            Color.rgb(52, 151, 255), Color.rgb(255, 163, 62),
        ))

        val centerCx = centerX + centerW * 0.5f
        text(c, "SHARAN 7N", centerCx, h * 0.160f, 15f, white, true)
        // The destination rectangle is drawn wide and short, then the canvas is rotated 90 degrees
        // about its centre, so the image ends up standing upright in the column. The restore
        // undoes the rotation before the status text.
        sharanTopPhoto?.let {
            val vw = min(centerW * 0.54f, cardH * 0.27f)
            val vh = min(cardH * 0.58f, centerW * 1.05f)
            val rect = RectF(centerCx - vh * 0.5f, top + cardH * 0.20f, centerCx + vh * 0.5f, top + cardH * 0.20f + vw)
            p.color = Color.WHITE
            p.alpha = 255
            p.isFilterBitmap = true
            c.save()
            c.rotate(90f, centerCx, rect.centerY())
            c.drawBitmap(it, null, rect, p)
            c.restore()
        }
        // The obd status is shown only when useObd2 is set and that status contains "live",
        // ignoring case. Otherwise the fyt status is shown.
        val centerStatus = if (d.useObd2 && d.obdStatus.contains("live", true)) d.obdStatus else d.fytStatus
        val statusDetail = centerStatus.uppercase(Locale.GERMANY)
        // The text turns muted only when both fyt speed and rpm are missing and the obd status is
        // not live.
        text(c, statusDetail, centerCx, bottom - h * 0.070f, 12f, if (d.fytSpeed == "—" && d.fytRpm == "—" && !d.obdStatus.contains("live", true)) muted else cyan, true)
        val footerY = h * 0.965f
        val odo = if (demo) "204741 km" else resolvedValue(d.odo, d.deepOdo).let { if (it != "—") "$it km" else "— km" }
        text(c, "GESAMTLAUFLEISTUNG  ·  $odo", w * 0.5f, footerY, 13f, muted, true)
        text(c, "v${BuildConfig.VERSION_NAME}", w - margin, footerY, 12f, muted, false, Paint.Align.RIGHT)
        // The selector is drawn last in the header centre. The tap zone in onTouchEvent covers 39
        // to 61 percent of the width above 10.5 percent of the height, which contains the
        // 252ui-wide pill at common sizes.
        drawSourceSelector(c, w * 0.5f, h * 0.065f, d.useObd2)
        drawPageDots(c, w, h)
    }

    /**
     * Draws a rounded card with a headline. The rows share 80 percent of the card height starting
     * at 10.5 percent, so rowH = 0.8*height/n. Each row gets a glyph, the label, the value with
     * its unit, an optional progress bar, and a separator.
     */
    private fun drawStatusCard(c: Canvas, x: Float, y: Float, width: Float, height: Float, headline: String, fields: List<StatusField>, accents: IntArray) {
        val rect = RectF(x, y, x + width, y + height)
        p.shader = LinearGradient(x, y, x + width, y + height, intArrayOf(Color.rgb(12, 31, 53), Color.rgb(7, 20, 36), Color.rgb(10, 29, 51)), null, Shader.TileMode.CLAMP)
        p.style = Paint.Style.FILL
        c.drawRoundRect(rect, 15f * ui, 15f * ui, p)
        p.shader = null
        p.color = Color.rgb(73, 132, 191)
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1.4f * ui
        c.drawRoundRect(rect, 15f * ui, 15f * ui, p)
        p.style = Paint.Style.FILL

        val pad = width * 0.055f
        text(c, headline, x + pad, y + height * 0.055f, 14f, muted, true, Paint.Align.LEFT)
        line(c, x + pad, y + height * 0.085f, x + width - pad, y + height * 0.085f, Color.rgb(60, 94, 130), 1.0f)
        val top = y + height * 0.105f
        val rowH = height * (0.800f / fields.size.toFloat())
        fields.forEachIndexed { i, item ->
            val baseline = top + i * rowH
            // The return acts as continue: a row whose bottom would cross the card edge is skipped
            // and the next one is tried.
            if (baseline + rowH > y + height - 2f * ui) return@forEachIndexed
            val labelY = baseline + rowH * 0.42f
            val accent = accents[i % accents.size]
            drawStatusGlyph(c, x + pad + 13f * ui, labelY - 3f * ui, i, accent)
            // Lists of more than seven rows use smaller text to fit the shorter rows.
            text(c, item.label, x + pad + 35f * ui, labelY, if (fields.size <= 7) 18f else 15f, white, false, Paint.Align.LEFT)
            // The unit is appended only to a real value, so missing data reads as a bare dash.
            val valueText = if (item.value == "—") "—" else item.value + if (item.unit.isNotEmpty()) " ${item.unit}" else ""
            text(c, valueText, x + width - pad, labelY, if (fields.size <= 7) 19f else 16f, white, true, Paint.Align.RIGHT)

            // Only these labels get a bar, and only when a number was parsed. Odometer, average,
            // torque and power rows stay text only.
            val supportsBar = item.label in setOf("Geschw.", "Drehzahl", "Tankinhalt", "Reichweite", "Außentemp.", "Lenkwinkel", "Gaspedal", "Ladedruck", "Öltemp.", "Kühlmitteltemp.", "Verbrauch", "Spannung")
            if (supportsBar && item.number != null) {
                val start = x + pad + 35f * ui
                val barWidth = x + width - pad - start
                val barY = baseline + rowH * 0.68f
                val barH = max(3f * ui, rowH * 0.105f)
                val bg = RectF(start, barY, start + barWidth, barY + barH)
                p.color = Color.rgb(25, 48, 73); p.style = Paint.Style.FILL
                c.drawRoundRect(bg, barH, barH, p)
                // Full-scale values per label. The ratio is clamped, so for example voltage 14.8
                // of 16 fills 92.5 percent and anything above 16 fills the whole bar.
                val maxValue = when (item.label) {
                    "Geschw." -> 260f; "Drehzahl" -> 6000f; "Tankinhalt" -> 70f; "Reichweite" -> 1000f
                    "Außentemp." -> 50f; "Lenkwinkel" -> 450f; "Gaspedal" -> 100f; "Ladedruck" -> 2500f; "Öltemp." -> 150f; "Kühlmitteltemp." -> 150f; "Verbrauch" -> 30f; "Spannung" -> 16f; else -> 2500f
                }
                // Der Außentemperaturbalken spannt den Bereich -30...50 °C ab.
                val ratio = if (item.label == "Außentemp.") ((item.number + 30f) / 80f) else item.number / maxValue
                val fg = RectF(start, barY, start + barWidth * ratio.coerceIn(0f, 1f), barY + barH)
                // The gradient runs from blue to the row accent over the first 75 percent of the
                // bar. The minimum of 1 px keeps the gradient from having zero length.
                p.shader = LinearGradient(start, barY, start + max(1f, barWidth * 0.75f), barY, Color.rgb(40, 125, 245), accent, Shader.TileMode.CLAMP)
                c.drawRoundRect(fg, barH, barH, p)
                p.shader = null
            }
            // Separators go between rows only, never under the last one.
            if (i < fields.lastIndex) line(c, x + pad, baseline + rowH * 0.91f, x + width - pad, baseline + rowH * 0.91f, Color.rgb(45, 68, 91), 0.75f)
        }
    }

    /**
     * Picks one of seven outline icons by row index modulo 7, so the same row position shows the
     * same icon on both cards. It leaves the Paint in FILL style but with the stroke width it set.
     */
    private fun drawStatusGlyph(c: Canvas, cx: Float, cy: Float, index: Int, color: Int) {
        val r = 8f * ui
        p.color = color
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1.8f * ui
        // Sieben einfache Linien-Symbole, je nach Zeilenindex reihum.
        when (index % 7) {
            0 -> { c.drawCircle(cx, cy, r, p); c.drawLine(cx, cy - r * 0.55f, cx, cy + r * 0.55f, p); c.drawLine(cx - r * 0.45f, cy, cx + r * 0.45f, cy, p) }
            1 -> { c.drawRoundRect(cx - r * 0.45f, cy - r * 1.0f, cx + r * 0.45f, cy + r * 1.0f, 0.4f * r, 0.4f * r, p); c.drawLine(cx, cy - r * 0.45f, cx, cy + r * 0.30f, p) }
            2 -> { c.drawLine(cx - r, cy + r * 0.40f, cx - r * 0.25f, cy - r * 0.40f, p); c.drawLine(cx - r * 0.25f, cy - r * 0.40f, cx + r * 0.35f, cy + r * 0.40f, p); c.drawLine(cx + r * 0.35f, cy + r * 0.40f, cx + r, cy - r * 0.50f, p) }
            3 -> { c.drawCircle(cx, cy, r * 0.72f, p); c.drawLine(cx, cy - r * 0.45f, cx, cy + r * 0.10f, p); c.drawCircle(cx, cy + r * 0.45f, 0.8f * ui, p) }
            4 -> { c.drawRect(cx - r * 0.75f, cy - r * 0.55f, cx + r * 0.75f, cy + r * 0.55f, p); c.drawLine(cx - r * 0.50f, cy, cx + r * 0.50f, cy, p) }
            5 -> { c.drawCircle(cx, cy, r * 0.75f, p); c.drawLine(cx - r * 0.50f, cy + r * 0.80f, cx + r * 0.65f, cy - r * 0.65f, p) }
            else -> { c.drawLine(cx - r, cy, cx + r, cy, p); c.drawLine(cx, cy - r, cx, cy + r, p); c.drawCircle(cx, cy, r * 0.45f, p) }
        }
        p.style = Paint.Style.FILL
    }

    /**
     * Raw data page: a two-column list of up to 14 entries from deepValues, or a hint when the map
     * is empty.
     */
    private fun drawDeepTable(c: Canvas, w: Float, h: Float) {
        text(c, "SHARAN 7N  ·  DEEPOBD", w * 0.055f, h * 0.070f, 16f, muted, true, Paint.Align.LEFT)
        text(c, "STEUERGERÄTE-DATEN", w * 0.50f, h * 0.075f, 22f, white, true)
        text(c, "SEITE 3/4", w * 0.94f, h * 0.075f, 13f, cyan, true, Paint.Align.RIGHT)
        line(c, w * 0.055f, h * 0.12f, w * 0.945f, h * 0.12f, cyan, 1.2f)

        val labelX = w * 0.07f
        val valueX = w * 0.93f
        val splitX = w * 0.72f
        var y = h * 0.18f
        text(c, "MESSWERT", labelX, y, 14f, muted, true, Paint.Align.LEFT)
        text(c, "DEEPOBD-WERT", valueX, y, 14f, muted, true, Paint.Align.RIGHT)
        line(c, labelX, y + h * 0.025f, valueX, y + h * 0.025f, Color.rgb(55, 72, 94), 1f)

        // Takes the last 14 entries in the map's iteration order and lists them from last to
        // first, so the final entry is on top.
        val entries = d.deepValues.entries.toList().takeLast(14).asReversed()
        val rowH = h * 0.047f
        if (entries.isEmpty()) {
            text(c, "Noch keine DeepOBD-Werte empfangen", w * 0.5f, h * 0.38f, 19f, muted, true)
            text(c, "Send data broadcasts in DeepOBD aktivieren", w * 0.5f, h * 0.43f, 15f, muted, false)
        } else {
            entries.forEachIndexed { i, en ->
                y = h * 0.18f + h * 0.085f + i * rowH
                // The label column runs from labelX to splitX and the value column from splitX to
                // valueX. fitText centres text, so x is each column's midpoint, and the width
                // limit keeps 12 px of unscaled margin.
                val labelMax = (splitX - labelX) / 2f
                val valueMax = (valueX - splitX) / 2f
                fitText(c, en.key, labelX + labelMax, y, 15f, labelMax * 2f - 12f, white, false)
                fitText(c, en.value, valueX - valueMax, y, 16f, valueMax * 2f - 12f, cyan, true)
                line(c, labelX, y + h * 0.025f, valueX, y + h * 0.025f, Color.rgb(29, 40, 57), 1f)
            }
        }
        // The count reflects only the rows actually listed, at most 14.
        text(c, "${d.source}  ·  ${entries.size} zuletzt empfangene Werte", w * 0.50f, h * 0.92f, 13f, muted, true)
        text(c, "Wischen: Cockpit  ·  FYT-CAN  ·  DeepOBD", w * 0.50f, h * 0.965f, 12f, muted, false)
        drawPageDots(c, w, h)
    }

    /**
     * Chart page with a shared grid: torque 0 to 600 Nm on the left scale and power 0 to 250 PS on
     * the right. It shows either 60-second time series or per-bucket peaks against rpm, followed
     * by the peak summary line and hints.
     */
    private fun drawPowerChart(c: Canvas, w: Float, h: Float) {
        // Gleicher blauer Hintergrund wie die Fahrzeugdaten-Seite.
        p.shader = LinearGradient(
            0f, 0f, w, h,
            intArrayOf(Color.rgb(8, 20, 38), Color.rgb(14, 35, 61), Color.rgb(7, 17, 32)),
            null, Shader.TileMode.CLAMP,
        )
        c.drawRect(0f, 0f, w, h, p)
        p.shader = null

        val left = w * 0.035f

        text(c, "SHARAN 7N  ·  POWER", left, h * 0.065f, 16f, muted, true, Paint.Align.LEFT)
        text(c, "DREHMOMENT & LEISTUNG", w * 0.5f, h * 0.070f, 21f, white, true)
        text(c, "SEITE 4/4", w - left, h * 0.065f, 13f, cyan, true, Paint.Align.RIGHT)

        // Aktive, tippbare Schaltfläche für die Zeit- vs. Drehzahlachse.
        val toggle = RectF(w * 0.455f, h * 0.095f, w * 0.545f, h * 0.150f)
        p.color = Color.rgb(22, 56, 88)
        p.style = Paint.Style.FILL
        c.drawRoundRect(toggle, 12f * ui, 12f * ui, p)
        p.color = Color.rgb(66, 137, 192)
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1f * ui
        c.drawRoundRect(toggle, 12f * ui, 12f * ui, p)
        p.style = Paint.Style.FILL
        text(c, if (powerAxisRpm) "n  ·  RPM" else "t  ·  60 s", w * 0.5f, h * 0.132f, 16f, white, true)

        // Its vertical bounds, 17 to 81 percent, match the chartTouched test used for the
        // long-press reset.
        val card = RectF(w * 0.025f, h * 0.170f, w * 0.975f, h * 0.810f)
        p.shader = LinearGradient(
            card.left, card.top, card.left, card.bottom,
            intArrayOf(Color.rgb(22, 47, 75), Color.rgb(10, 27, 47), Color.rgb(7, 18, 32)),
            null, Shader.TileMode.CLAMP,
        )
        c.drawRoundRect(card, 14f * ui, 14f * ui, p)
        p.shader = null
        p.color = Color.rgb(73, 132, 191)
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1f * ui
        c.drawRoundRect(card, 14f * ui, 14f * ui, p)
        p.style = Paint.Style.FILL

        val cardPlotLeft = card.left + 70f * ui
        val cardPlotRight = card.right - 70f * ui
        val cardPlotTop = card.top + 42f * ui
        val cardPlotBottom = card.bottom - 48f * ui
        // cx maps a 0 to 1 fraction onto the plot width. cy maps v/max onto the plot height,
        // clamped and inverted because canvas y grows downward. For example 300 Nm of 600 lands
        // halfway up.
        fun cx(t: Float) = cardPlotLeft + (cardPlotRight - cardPlotLeft) * t
        fun cy(v: Float, max: Float) = cardPlotBottom - (cardPlotBottom - cardPlotTop) * (v / max).coerceIn(0f, 1f)

        text(c, "DREHMOMENT · Nm", cardPlotLeft, card.top + 25f * ui, 14f, Color.rgb(255, 177, 93), true, Paint.Align.LEFT)
        text(c, "LEISTUNG · PS", cardPlotRight, card.top + 25f * ui, 14f, Color.rgb(102, 202, 153), true, Paint.Align.RIGHT)

        // Six gridlines serve both scales: the left labels step 120 Nm and the right labels step
        // 50 PS, so each line marks the same fraction of both maxima.
        for (i in 0..5) {
            val torqueMax = 600f
            val y = cy(i * torqueMax / 5f, torqueMax)
            line(c, cardPlotLeft, y, cardPlotRight, y, Color.rgb(44, 71, 97), 1f)
            text(c, (i * 120).toString(), cardPlotLeft - 12f * ui, y + 5f * ui, 12f, Color.rgb(160, 188, 216), false, Paint.Align.RIGHT)
            text(c, (i * 50).toString(), cardPlotRight + 12f * ui, y + 5f * ui, 12f, Color.rgb(160, 188, 216), false, Paint.Align.LEFT)
        }

        if (!powerAxisRpm) {
            // Labels run from "-60s" at the left to "-0s" at the right edge.
            for (i in 0..6) {
                val x = cx(i / 6f)
                line(c, x, cardPlotTop, x, cardPlotBottom, Color.rgb(36, 61, 85), 0.8f)
                text(c, "-${60 - i * 10}s", x, cardPlotBottom + 24f * ui, 12f, Color.rgb(160, 188, 216), false)
            }
        } else {
            for (i in 0..6) {
                val rpm = i * 1000
                // The rpm axis is linear from 0 to 6000, one gridline per 1000 rpm.
                val x = cx(rpm / 6000f)
                line(c, x, cardPlotTop, x, cardPlotBottom, Color.rgb(36, 61, 85), 0.8f)
                text(c, rpm.toString(), x, cardPlotBottom + 24f * ui, 12f, Color.rgb(160, 188, 216), false)
            }
        }
        text(
            c,
            if (!powerAxisRpm) "ZEIT · rollendes 60-Sekunden-Fenster" else "DREHZAHL · 1/min",
            card.centerX(), card.bottom - 9f * ui,
            14f, muted, true,
        )

        val now = SystemClock.elapsedRealtime()
        // now comes from elapsedRealtime, so sample timestamps must use the same clock. Only ages
        // from 0 to 60000 ms are kept, and samples stamped in the future give negative ages and
        // are dropped.
        val zoneSamples = d.powerSamples.filter { now - it.elapsedMs in 0L..60_000L }

        if (!powerAxisRpm) {

        // Verlauf der letzten 60 Sekunden als Linie mit markiertem Endpunkt.
        fun drawSeries(
            samples: List<PowerSample>,
            select: (PowerSample) -> Float,
            max: Float,
            color: Int,
        ) {
            // An empty list draws nothing, not even the end marker.
            if (samples.isEmpty()) return

            val path = Path().apply {
                samples.forEachIndexed { i, sample ->
                    val age = now - sample.elapsedMs
                    val x = cx((60_000L - age).toFloat() / 60_000L)
                    val y = cy(select(sample), max)
                    if (i == 0) moveTo(x, y) else lineTo(x, y)
                }
            }
            // The round cap and join are reset right after the path so the end circle and later
            // helpers get default strokes.
            p.color = color; p.style = Paint.Style.STROKE; p.strokeWidth = 3.0f * ui; p.strokeCap = Paint.Cap.ROUND; p.strokeJoin = Paint.Join.ROUND
            c.drawPath(path, p)
            p.style = Paint.Style.FILL
            p.strokeCap = Paint.Cap.BUTT
            p.strokeJoin = Paint.Join.MITER

            val last = samples.last()
            val lastAge = now - last.elapsedMs
            circle(c, cx((60_000L - lastAge).toFloat() / 60_000L), cy(select(last), max), 4.0f * ui, color)
        }

        // Each series is scaled to the same maximum as its axis labels, so both lines match the
        // grid.
        drawSeries(zoneSamples, PowerSample::torqueNm, 600f, Color.rgb(255, 177, 93))
        drawSeries(zoneSamples, PowerSample::powerPs, 250f, Color.rgb(102, 202, 153))

        } else {
            // Drehzahlachse: 100-U/min-Peaks bis zum manuellen Reset.
            c.save()
            // The clip keeps markers, halos and fading columns near the plot edges from spilling
            // into the axis labels. restore removes it.
            c.clipRect(cardPlotLeft, cardPlotTop, cardPlotRight, cardPlotBottom)

            // Peaks are drawn in key order. Adding 50 to rpmBucket puts each marker mid-bucket, so
            // bucket 2000 sits at 2050/6000, about 0.342 of the width.
            d.powerPeaks.toSortedMap().values.forEach { peak ->
                val x = cx(((peak.rpmBucket + 50f) / 6000f).coerceIn(0f, 1f))
                // Normalising, clamping and scaling back gives the same y as passing the raw value
                // to cy, which clamps anyway.
                val torqueY = cy((peak.maxTorqueNm / 600f).coerceIn(0f, 1f) * 600f, 600f)
                val powerY = cy((peak.maxPowerPs / 250f).coerceIn(0f, 1f) * 250f, 250f)
                drawPeakPoint(c, x, torqueY, Color.rgb(255, 177, 93))
                drawPeakPoint(c, x, powerY, Color.rgb(102, 202, 153))
            }
            c.restore()
        }

        // ABS-Maxima seit Reset.
        val maxTorque = d.powerPeaks.values.maxByOrNull { it.maxTorqueNm }?.maxTorqueNm
        val maxPower = d.powerPeaks.values.maxByOrNull { it.maxPowerPs }?.maxPowerPs
        val peakRpm = d.powerPeaks.values.maxByOrNull { it.maxPowerPs }?.let { it.rpmBucket + 50 }
        val labelY = h * 0.865f
        // One decimal with a point, whatever the device locale.
        text(c, "MAX Nm  ${if (maxTorque != null) String.format(Locale.US, "%.1f", maxTorque) else "—"}", w * 0.250f, labelY, 19f, Color.rgb(255, 190, 118), true)
        text(c, "MAX PS  ${if (maxPower != null) String.format(Locale.US, "%.1f", maxPower) else "—"}", w * 0.500f, labelY, 19f, Color.rgb(132, 225, 177), true)
        text(c, "PEAK RPM  ${peakRpm?.toString() ?: "—"}", w * 0.750f, labelY, 19f, white, true)

        text(
            c,
            if (d.powerPeaks.isEmpty()) "Warte auf DeepOBD Drehmoment und FYT-Drehzahl"
            else "ABS-MAX seit Reset · 100-U/min-Bins · PS = Nm × RPM / 7023",
            w * 0.5f, h * 0.915f, 13f, muted, false,
        )
        text(c, "2 s auf Diagramm tippen: ABS-MAX zurücksetzen  ·  Wischen: Seiten", w * 0.50f, h * 0.965f, 12f, muted, false)
        drawPageDots(c, w, h)
    }

    /**
     * Draws a peak marker: a 7ui-wide stroke from 3ui to 25ui below the point fading from alpha 62
     * to 0, then a faint halo and a solid centre dot.
     */
    private fun drawPeakPoint(c: Canvas, peakX: Float, peakY: Float, color: Int) {
        val lineTop = peakY + 3f * ui
        val lineBottom = peakY + 25f * ui
        p.style = Paint.Style.STROKE
        // Round caps give the column a rounded top just below the dot. Cap and shader are reset
        // before the circles.
        p.strokeCap = Paint.Cap.ROUND
        // Schmale, nach unten ausblendende Säule unter dem Marker.
        p.strokeWidth = 7f * ui
        p.shader = LinearGradient(
            peakX, peakY, peakX, lineBottom,
            Color.argb(62, Color.red(color), Color.green(color), Color.blue(color)),
            Color.argb(0, Color.red(color), Color.green(color), Color.blue(color)),
            Shader.TileMode.CLAMP,
        )
        c.drawLine(peakX, lineTop, peakX, lineBottom, p)
        p.shader = null
        p.strokeCap = Paint.Cap.BUTT
        p.style = Paint.Style.FILL
        // Weicher Hof und Mittelpunkt.
        circle(c, peakX, peakY, 7.0f * ui, Color.argb(38, Color.red(color), Color.green(color), Color.blue(color)))
        circle(c, peakX, peakY, 3.8f * ui, color)
    }

    /**
     * Four dots at 47, 49, 51 and 53 percent of the width. The current page is cyan. The cockpit
     * page does not call this.
     */
    private fun drawPageDots(c: Canvas, w: Float, h: Float) {
        for (i in 0..3) circle(c, w * (0.47f + i * 0.02f), h * 0.945f, 3.5f * ui, if (i == page) cyan else muted)
    }

    /**
     * Pill split into two halves. The right half (OBD2) is highlighted when obd is set, otherwise
     * the left half. The corner radius of half the height makes both the pill and the highlighted
     * half fully rounded.
     */
    private fun drawSourceSelector(c: Canvas, cx: Float, cy: Float, obd: Boolean) {
        val width = 252f * ui; val height = 36f * ui
        val rect = RectF(cx - width / 2f, cy - height / 2f, cx + width / 2f, cy + height / 2f)
        p.color = Color.rgb(13, 31, 51); p.style = Paint.Style.FILL; c.drawRoundRect(rect, height / 2f, height / 2f, p)

        val active = if (obd) RectF(cx, rect.top, rect.right, rect.bottom) else RectF(rect.left, rect.top, cx, rect.bottom)
        p.color = Color.rgb(34, 93, 151); c.drawRoundRect(active, height / 2f, height / 2f, p)
        p.color = Color.rgb(65, 112, 159); p.style = Paint.Style.STROKE; p.strokeWidth = 1f * ui
        c.drawRoundRect(rect, height / 2f, height / 2f, p); p.style = Paint.Style.FILL

        text(c, "DEEPOBD", cx - width * 0.25f, cy + 5f * ui, 12f, if (!obd) white else muted, true)
        text(c, "OBD2", cx + width * 0.25f, cy + 5f * ui, 12f, if (obd) white else muted, true)
    }

    /**
     * Alternative dial: a 270-degree scale with a value arc in three layers of decreasing width
     * and increasing alpha, an end dot, a segmented inner ring, ticks and centred text. rpm
     * selects a major tick every fourth step labelled i/4. Otherwise a major tick comes every
     * second step, labelled i*5, with bold anchors at 50, 100 and 130.
     */
    private fun gauge(
        c: Canvas,
        cx: Float,
        cy: Float,
        r: Float,
        label: String,
        unit: String,
        value: Float,
        max: Float,
        txt: String,
        ticks: Int,
        rpm: Boolean,
    ) {
        // Skala über 270°, also drei Viertel des Kreises.
        val start = 135f
        val sweep = 270f

        // Äußere Grundfläche
        p.style = Paint.Style.FILL
        p.shader = RadialGradient(
            cx,
            cy,
            r,
            intArrayOf(Color.rgb(42, 55, 85), Color.rgb(18, 27, 45), Color.rgb(7, 13, 24)),
            null,
            Shader.TileMode.CLAMP
        )
        c.drawCircle(cx, cy, r * 0.985f, p)
        p.shader = null

        // Helle Kantenlinie
        p.style = Paint.Style.STROKE
        p.strokeWidth = 5f * ui
        p.color = Color.rgb(213, 215, 255)
        c.drawArc(cx - r, cy - r, cx + r, cy + r, start, sweep, false, p)

        // Grauer Arc-Hintergrund (kompletter Sweep)
        p.strokeWidth = 10f * ui
        p.color = Color.rgb(65, 65, 88)
        val arcInset = ui * 8f
        c.drawArc(
            cx - r + arcInset,
            cy - r + arcInset,
            cx + r - arcInset,
            cy + r - arcInset,
            start,
            sweep,
            false,
            p
        )

        // Farbiger Wert-Bogen in drei Lagen
        val displaySweep = sweep * (value.coerceIn(0f, max) / max)
        val cr = if (rpm) 69 else 188
        val cg = if (rpm) 174 else 189
        val cb = 255
        val arcColor = Color.rgb(cr, cg, cb)

        // Glow layer (wide, low alpha)
        p.style = Paint.Style.STROKE
        p.strokeCap = Paint.Cap.ROUND
        p.color = arcColor
        // Alpha is set after the color because setting the color also replaces alpha. The core
        // layer returns to 255.
        p.alpha = 22
        p.strokeWidth = 12f * ui
        c.drawArc(
            cx - r + arcInset,
            cy - r + arcInset,
            cx + r - arcInset,
            cy + r - arcInset,
            start,
            displaySweep,
            false,
            p
        )

        // Mid layer
        p.alpha = 42
        p.strokeWidth = 7f * ui
        c.drawArc(
            cx - r + arcInset,
            cy - r + arcInset,
            cx + r - arcInset,
            cy + r - arcInset,
            start,
            displaySweep,
            false,
            p
        )

        // Bright core (narrow, full alpha)
        p.alpha = 255
        p.strokeWidth = 4f * ui
        c.drawArc(
            cx - r + arcInset,
            cy - r + arcInset,
            cx + r - arcInset,
            cy + r - arcInset,
            start,
            displaySweep,
            false,
            p
        )

        // Position-Dot am Ende des Arc
        val tipA = Math.toRadians((start + displaySweep).toDouble())
        // The dot sits at r minus 8ui, the centre line of the inset arc, at the end of the value
        // sweep.
        val tipR = r - 8f * ui
        val tipX = cx + cos(tipA).toFloat() * tipR
        val tipY = cy + sin(tipA).toFloat() * tipR
        circle(c, tipX, tipY, 6f * ui, arcColor)
        p.strokeCap = Paint.Cap.BUTT

        // Innenfläche mit radialem Verlauf.
        p.alpha = 255
        p.style = Paint.Style.FILL
        p.shader = RadialGradient(
            cx - r * 0.14f,
            cy - r * 0.20f,
            r * 0.82f,
            if (rpm) intArrayOf(
                Color.rgb(39, 103, 177),
                Color.rgb(16, 48, 87),
                Color.rgb(8, 19, 34)
            ) else intArrayOf(
                Color.rgb(38, 48, 66),
                Color.rgb(20, 29, 43),
                Color.rgb(8, 16, 27)
            ),
            null,
            Shader.TileMode.CLAMP
        )
        // The shader is still set, so this fill shows the radial gradient rather than the plain
        // color. It is cleared before the outline stroke.
        circle(c, cx, cy, r * 0.750f, Color.rgb(13, 20, 33))
        p.shader = null
        circle(c, cx, cy, r * 0.750f, Color.rgb(166, 179, 207), Paint.Style.STROKE, 1.0f)

        // Segmentierter blauer Innenring.
        p.style = Paint.Style.STROKE
        p.strokeWidth = 7f * ui
        // Segment 1 is skipped, which leaves a gap. Segment 0 is bright and segments 2 and 3 are
        // darker. Each spans 78 degrees starting at 137 + 90*seg.
        for (seg in 0 until 4) {
            if (seg == 1) continue
            p.color = if (seg < 2) Color.rgb(65, 161, 255) else Color.rgb(34, 89, 150)
            val segmentStart = 137f + seg * 90f
            c.drawArc(cx - r * 0.530f, cy - r * 0.530f, cx + r * 0.530f, cy + r * 0.530f, segmentStart, 78f, false, p)
        }
        p.style = Paint.Style.FILL

        for (i in 0..ticks) {
            // Skalenwinkel je Teilstrich.
            val a = Math.toRadians((start + sweep * (i / ticks.toFloat())).toDouble())
            val major = if (rpm) i % 4 == 0 else i % 2 == 0
            val kmh = i * 5
            // On a speed scale, anchors fall at i = 10, 20 and 26. Because i = 26 is odd it is not
            // a major tick, so 130 gets a bold tick but no number.
            val isAnchor = !rpm && kmh in setOf(50, 100, 130)
            val tr = r * 0.91f
            val ir = r * if (major) 0.80f else 0.85f
            val x1 = cx + cos(a).toFloat() * ir
            val y1 = cy + sin(a).toFloat() * ir
            val x2 = cx + cos(a).toFloat() * tr
            val y2 = cy + sin(a).toFloat() * tr
            val tickColor =
                if (isAnchor) Color.rgb(214, 235, 255) else if (major) white else muted
            val tickWidth = if (isAnchor) 2.7f else if (major) 2f else 1.2f
            line(c, x1, y1, x2, y2, tickColor, tickWidth)
            if (major) {
                val num = if (rpm) (i / 4).toString() else (i * 5).toString()
                val tx = cx + cos(a).toFloat() * r * 0.68f
                val ty = cy + sin(a).toFloat() * r * 0.68f + 5f * ui
                text(
                    c,
                    num,
                    tx,
                    ty,
                    if (rpm) 16f else if (isAnchor) 12f else 10.5f,
                    if (rpm && i >= 24) Color.rgb(255, 111, 95) else white,
                    true
                )
            }
        }

        // Labels + Wert
        fitText(c, label, cx, cy - r * 0.430f, 16f, r * 1.55f, muted, true)
        text(c, txt, cx, cy + 20f * ui, 51f, white, true)
        text(c, unit, cx, cy + 53f * ui, 16f, muted, false)
    }

    // Zeichnet das Seitenfoto des Sharan zentriert in der angegebenen Breite.
    private fun drawSharanPhoto(c: Canvas, cx: Float, cy: Float, width: Float) {
        if (sharanPhoto.isRecycled) return
        val sourceRect = Rect(0, 0, sharanPhoto.width, sharanPhoto.height)
        // The height follows the bitmap's aspect ratio. For example a 1000x400 image drawn 400 px
        // wide gets a height of 160.
        val h = width * sourceRect.height() / sourceRect.width()
        val r = RectF(cx - width / 2f, cy - h / 2f, cx + width / 2f, cy + h / 2f)
        p.color = Color.WHITE
        p.alpha = 255
        p.style = Paint.Style.FILL
        p.shader = null
        c.drawBitmap(sharanPhoto, sourceRect, r, p)
    }

    // Gezeichnetes Seitenprofil des Sharan aus Polygonen, Linien und Rädern.
    private fun drawSharan(c: Canvas, cx: Float, cy: Float, width: Float) {
        val s = width / 240f

        // Four stacked shadow ovals, each wider and lower, with alpha falling from 34 to 13 in
        // steps of 7.
        for (i in 0 until 4) {
            p.color = Color.argb(34 - i * 7, 0, 0, 0)
            c.drawOval(
                dashX(cx, s, -196f - i * 4f),
                dashY(cy, s, 19f + i * 2f),
                dashX(cx, s, 196f + i * 4f),
                dashY(cy, s, 31f + i * 2f),
                p
            )
        }

        // Geschlossener Außenumriss der Karosserie.
        val side = listOf(
            -220f to 1f,
            -214f to -16f,
            -194f to -27f,
            -175f to -42f,
            -151f to -72f,
            -131f to -91f,
            -111f to -98f,
            67f to -98f,
            94f to -92f,
            112f to -75f,
            136f to -39f,
            165f to -29f,
            190f to -23f,
            207f to -10f,
            212f to 1f,
            206f to 9f,
            151f to 9f,
            143f to 1f,
            132f to -3f,
            120f to 1f,
            110f to 9f,
            -111f to 9f,
            -120f to 1f,
            -132f to -3f,
            -145f to 1f,
            -153f to 9f,
            -207f to 9f,
        )
        // The outline is passed to dashShape, which fills it with the shared vertical gradient and
        // strokes it in cyan.
        dashShape(c, cx, cy, s, side, Color.rgb(125, 140, 160), cyan, 1.6f)

        val greenhouse = listOf(-169f to -43f, -146f to -72f, -128f to -86f, -111f to -89f, -104f to -43f)
        dashShape(c, cx, cy, s, greenhouse, Color.rgb(17, 39, 60), Color.rgb(92, 133, 160), 1.0f)
        dashShape(c, cx, cy, s, listOf(-98f to -89f, -45f to -89f, -45f to -43f, -98f to -43f), Color.rgb(20, 45, 66), Color.rgb(92, 133, 160), 1.0f)
        dashShape(c, cx, cy, s, listOf(-39f to -89f, 22f to -89f, 28f to -43f, -39f to -43f), Color.rgb(18, 42, 64), Color.rgb(92, 133, 160), 1.0f)
        dashShape(c, cx, cy, s, listOf(29f to -89f, 66f to -89f, 88f to -74f, 111f to -43f, 35f to -43f), Color.rgb(20, 45, 66), Color.rgb(92, 133, 160), 1.0f)
        line(c, dashX(cx, s, -43f), dashY(cy, s, -89f), dashX(cx, s, -43f), dashY(cy, s, -42f), Color.rgb(52, 68, 87), 2f)
        line(c, dashX(cx, s, 29f), dashY(cy, s, -89f), dashX(cx, s, 29f), dashY(cy, s, -41f), Color.rgb(52, 68, 87), 2f)

        // Türkanten.
        line(c, dashX(cx, s, 35f), dashY(cy, s, -39f), dashX(cx, s, 35f), dashY(cy, s, 5f), Color.rgb(69, 83, 100), 1.2f)
        line(c, dashX(cx, s, -108f), dashY(cy, s, -34f), dashX(cx, s, -108f), dashY(cy, s, 5f), Color.rgb(69, 83, 100), 1.2f)

        // Außenspiegel.
        line(c, dashX(cx, s, -28f), dashY(cy, s, -30f), dashX(cx, s, -13f), dashY(cy, s, -30f), Color.rgb(222, 229, 237), 1.6f)
        line(c, dashX(cx, s, 48f), dashY(cy, s, -30f), dashX(cx, s, 63f), dashY(cy, s, -30f), Color.rgb(222, 229, 237), 1.6f)

        // Dachlinie.
        line(c, dashX(cx, s, -110f), dashY(cy, s, -104f), dashX(cx, s, 67f), dashY(cy, s, -104f), Color.rgb(170, 183, 199), 1.4f)

        // Scheinwerfer und rote Heckleuchte.
        line(c, dashX(cx, s, -216f), dashY(cy, s, -1f), dashX(cx, s, -202f), dashY(cy, s, -1f), Color.rgb(244, 245, 232), 2f)
        line(c, dashX(cx, s, 199f), dashY(cy, s, -4f), dashX(cx, s, 207f), dashY(cy, s, -1f), Color.rgb(255, 101, 81), 2.2f)

        val wheelL = -132f
        val wheelR = 116f
        // Each wheel centred at design y 7 gets a tyre, rim rings, five spokes 72 degrees apart,
        // and a hub cap, all scaled by s.
        listOf(wheelL, wheelR).forEach { wx ->
            circle(c, dashX(cx, s, wx), dashY(cy, s, 7f), 25f * s, Color.rgb(10, 14, 21))
            circle(c, dashX(cx, s, wx), dashY(cy, s, 7f), 21f * s, Color.rgb(72, 84, 101), Paint.Style.STROKE, 1.4f)
            circle(c, dashX(cx, s, wx), dashY(cy, s, 7f), 18f * s, Color.rgb(24, 30, 40))
            circle(c, dashX(cx, s, wx), dashY(cy, s, 7f), 14f * s, Color.rgb(167, 180, 196), Paint.Style.STROKE, 2.0f)
            for (spoke in 0 until 5) {
                val a = Math.toRadians((spoke * 72).toDouble())
                line(c, dashX(cx, s, wx), dashY(cy, s, 7f), dashX(cx, s, wx + cos(a).toFloat() * 12f), dashY(cy, s, 7f + sin(a).toFloat() * 12f), Color.rgb(204, 215, 227), 1.3f)
            }
            circle(c, dashX(cx, s, wx), dashY(cy, s, 7f), 4f * s, Color.rgb(216, 225, 234))
        }
        text(c, "SHARAN 7N  ·  URBAN GREY", cx, dashY(cy, s, 45f), 11f, muted, true)
    }

    /**
     * Converts a design-unit offset into a screen coordinate. dashY does the same vertically.
     */
    private fun dashX(cx: Float, s: Float, v: Float) = cx + v * s

    private fun dashY(cy: Float, s: Float, v: Float) = cy + v * s

    /**
     * Builds a closed polygon from the design-unit points. pts must not be empty because the first
     * point is read directly. The polygon is filled with a vertical gradient spanning design y
     * -100 to 25, and outlined only when strokeColor is given, with a width scaled by ui.
     */
    private fun dashShape(
        c: Canvas,
        cx: Float,
        cy: Float,
        s: Float,
        pts: List<Pair<Float, Float>>,
        fillColor: Int,
        strokeColor: Int? = null,
        sw: Float = 1f,
    ) {
        val path = Path().apply {
            moveTo(dashX(cx, s, pts[0].first), dashY(cy, s, pts[0].second))
            pts.drop(1).forEach { lineTo(dashX(cx, s, it.first), dashY(cy, s, it.second)) }
            close()
        }

        p.style = Paint.Style.FILL
        p.color = fillColor
        p.shader = LinearGradient(cx, dashY(cy, s, -100f), cx, dashY(cy, s, 25f), Color.rgb(193, 202, 214), Color.rgb(91, 105, 124), Shader.TileMode.CLAMP)
        c.drawPath(path, p)
        p.shader = null

        if (strokeColor != null) {
            p.style = Paint.Style.STROKE
            p.color = strokeColor
            p.strokeWidth = sw * ui
            c.drawPath(path, p)
            p.style = Paint.Style.FILL
        }
    }

    /**
     * Always draws centred at x. When the text is wider than maxWidth, the size is scaled down
     * proportionally: text measuring 300 px with a 200 px limit shrinks by a factor of 0.667 and
     * then just fits.
     */
    private fun fitText(
        c: Canvas,
        s: String,
        x: Float,
        y: Float,
        size: Float,
        maxWidth: Float,
        color: Int,
        bold: Boolean,
    ) {
        p.color = color
        p.textSize = size * ui
        p.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        p.textAlign = Paint.Align.CENTER
        p.style = Paint.Style.FILL

        if (p.measureText(s) > maxWidth) {
            p.textSize *= maxWidth / p.measureText(s)
        }

        c.drawText(s, x, y, p)
    }


    /**
     * Every event returns true, so the view keeps receiving the rest of the gesture. Everything is
     * decided on finger-up, in this priority: long press on the chart, horizontal swipe, source
     * selector, axis toggle, demo tap.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x
                downY = e.y
                // eventTime is in milliseconds on the uptime clock, and ACTION_UP uses the same
                // clock for the hold duration.
                downTimeMs = e.eventTime
            }

            MotionEvent.ACTION_UP -> {
                val dx = e.x - downX
                val holdMs = e.eventTime - downTimeMs
                // Both the down and up points must lie within the chart card's vertical span on
                // page 3.
                val chartTouched = page == 3 && downY in (height * 0.170f)..(height * 0.810f) && e.y in (height * 0.170f)..(height * 0.810f)

                // Langes Gedrückthalten auf dem Diagramm setzt alle ABS-Maxima zurück.
                if (chartTouched && holdMs >= 2_000L && abs(dx) < resources.displayMetrics.density * 56f && abs(e.y - downY) < resources.displayMetrics.density * 56f) {
                    onResetPowerPeaks()
                    performClick()
                    return true
                }

                // Waagrechtes Wischen blättert zyklisch durch die vier Seiten.
                if (abs(dx) > resources.displayMetrics.density * 56f && abs(dx) > abs(e.y - downY) * 1.2f) {
                    // A left swipe (dx < 0) moves forward. A right swipe adds 3 modulo 4 to step
                    // back without going negative, so page 0 goes to 3.
                    page = (if (dx < 0) page + 1 else page + 3) % 4
                    onPageChanged(page)
                    invalidate()
                    performClick()
                    return true
                }

                // DeepOBD/OBD2 wird über den Selektor oben auf der Fahrzeugdaten-Seite geschaltet.
                if (page == 1 && e.y < height * 0.105f && e.x in (width * 0.39f)..(width * 0.61f)) {
                    toggleSource()
                    performClick()
                    return true
                }

                // Flips the chart axis mode and redraws immediately. The zone covers the header
                // strip above the chart card, not just the drawn pill.
                if (page == 3 && e.y < height * 0.170f && e.x in (width * 0.43f)..(width * 0.57f)) {
                    powerAxisRpm = !powerAxisRpm
                    invalidate()
                    performClick()
                    return true
                }

                // Tapping the top-right corner of the cockpit toggles demo mode through the
                // callback and redraws.
                if (page == 0 && e.x > width * 0.90f && e.y < height * 0.15f) {
                    toggleDemo()
                    invalidate()
                    performClick()
                    return true
                }
                // Other taps are still reported as clicks for accessibility.
                performClick()
            }

            MotionEvent.ACTION_MOVE -> Unit
        }
        return true
    }

    /**
     * Calls the base method so click listeners and accessibility events still fire, then always
     * reports the click as handled.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

}
