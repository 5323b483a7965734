/*
 * Keeps a reading ruler drawn over other apps in step with the stored preferences. onCreate goes
 * to the foreground and then collects preferencesFlow on the main thread. Each emission with
 * isEnabled true goes to show, which adds the full-screen RulerView and the handle window the
 * first time and only updates them after that; an emission with it false calls stopSelf. The
 * notification's Stop action and the handle drag both act by writing to the repository, and the
 * result comes back through the same collector. onDestroy cancels that collector before it removes
 * whichever windows exist.
 */
package net.sybetec.readruler.overlay

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.sybetec.readruler.R
import net.sybetec.readruler.ReadRulerApplication
import net.sybetec.readruler.data.HandleSide
import net.sybetec.readruler.data.RulerMode
import net.sybetec.readruler.data.RulerPreferences
import net.sybetec.readruler.ui.MainActivity

/**
 * Foreground service that draws the reading ruler over other apps while isEnabled is stored as true.
 */
class ReadRulerOverlayService : Service() {
    /**
     * SupervisorJob keeps one failing launch, such as a write, from cancelling the collector.
     * Main.immediate keeps every window call on the main thread, which the WindowManager calls
     * need.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The repository is read from the application on each access, not held by the service.
     */
    private val repository get() = ReadRulerApplication.instance.preferencesRepository
    private lateinit var windowManager: WindowManager
    /**
     * Stays null until the first enabled emission; onDestroy removes it only if set.
     */
    private var rulerView: RulerView? = null
    private var handleView: ImageView? = null
    /**
     * Created once and shared. It is wrap-content and gets no extra flags, so the handle stays
     * touchable. show mutates its gravity and y and passes this same object back to
     * updateViewLayout.
     */
    private val handleParams = overlayParams(WindowManager.LayoutParams.WRAP_CONTENT, 0)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Called before the collector starts, because start() uses startForegroundService and the
        // service must then promote itself to the foreground promptly.
        startForeground(NOTIFICATION_ID, buildNotification())
        scope.launch {
            repository.preferencesFlow.collect { prefs ->
                // Stop, the switch and resetDefaults all end the ruler through the stored flag.
                if (prefs.isEnabled) show(prefs) else stopSelf()
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stop does not stop the service directly. It stores isEnabled false, and the collector in
        // onCreate then calls stopSelf, so the switch on the main screen shows the same state.
        // START_STICKY lets the system recreate the service, and onCreate then reads the stored
        // flag again.
        if (intent?.action == ACTION_STOP) scope.launch { repository.setEnabled(false) }
        return START_STICKY
    }

    override fun onDestroy() {
        // Cancelled first so that no late emission can call show on windows that are being
        // removed.
        scope.cancel()
        rulerView?.let { windowManager.removeView(it) }
        handleView?.let { windowManager.removeView(it) }
        super.onDestroy()
    }

    /**
     * The Stop action is a service PendingIntent carrying ACTION_STOP into onStartCommand.
     * Settings is an activity PendingIntent that opens MainActivity.
     */
    private fun buildNotification() = NotificationCompat.Builder(this, ReadRulerApplication.CHANNEL_ID)
        .setContentTitle(getString(R.string.notification_title))
        .setContentText(getString(R.string.notification_text))
        .setSmallIcon(R.drawable.ic_ruler)
        .setOngoing(true)
        .addAction(0, getString(R.string.action_stop), PendingIntent.getService(
            this, 0, Intent(this, ReadRulerOverlayService::class.java).setAction(ACTION_STOP), PENDING_FLAGS))
        .addAction(0, getString(R.string.action_settings), PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PENDING_FLAGS))
        .build()

    /**
     * The same size is used for width and height. Not-focusable lets keys and text input reach the
     * app underneath. Layout-in-screen places the window against the whole screen.
     */
    private fun overlayParams(size: Int, flags: Int) = WindowManager.LayoutParams(
        size, size, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT,
    )

    /**
     * Calling it repeatedly is fine: both windows are created at most once. handleView must be set
     * before handleY runs, because handleY reads it with !!.
     */
    private fun show(prefs: RulerPreferences) {
        val ruler = rulerView ?: RulerView(this).also {
            // FLAG_NOT_TOUCHABLE lets every touch pass through the full-screen ruler to the app
            // below; only the handle receives touches.
            windowManager.addView(it, overlayParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE))
            rulerView = it
        }
        // The setter invalidates the view, so this assignment alone triggers a redraw.
        ruler.preferences = prefs
        val handle = handleView ?: createHandle().also { handleView = it }
        // LEFT gives TOP|START; any other side gives TOP|END. x stays 0, so the handle sits flush
        // against the chosen edge.
        handleParams.gravity = Gravity.TOP or if (prefs.handleSide == HandleSide.LEFT) Gravity.START else Gravity.END
        handleParams.y = handleY(prefs)
        // createHandle added the window before gravity and y were set, so this call applies the
        // position on the first call too.
        windowManager.updateViewLayout(handle, handleParams)
    }

    // The handle's centre sits level with the middle of the slot.
    private fun handleY(prefs: RulerPreferences): Int {
        val slot = prefs.rulerHeightDp * resources.displayMetrics.density
        // Uses the background drawable's intrinsic height, which is known before the handle has
        // been measured.
        val handleHeight = handleView!!.background.intrinsicHeight
        // Example: 60 dp at density 2 gives a 120 px slot. With a 2000 px screen and rulerYPercent
        // 0.35 the top is 700, and an 80 px handle gives 700 + (120 - 80) / 2 = 720.
        return (slotTop(prefs, slot, screenHeight()) + (slot - handleHeight) / 2).toInt()
    }

    private fun screenHeight() = resources.displayMetrics.heightPixels.toFloat()

    @SuppressLint("ClickableViewAccessibility")
    private fun createHandle(): ImageView {
        val handle = ImageView(this).apply {
            background = ContextCompat.getDrawable(context, R.drawable.handle_background)
            setImageResource(R.drawable.ic_handle_grip)
            scaleType = ImageView.ScaleType.CENTER
            contentDescription = getString(R.string.app_name)
        }
        // Shared by all events of one gesture through the closure and set on ACTION_DOWN.
        var downY = 0f
        var downPercent = 0f
        handle.setOnTouchListener { _, event ->
            val ruler = rulerView ?: return@setOnTouchListener false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // rawY is a screen coordinate. Event y is relative to the handle window, which
                    // moves while it is dragged.
                    downY = event.rawY
                    // The drag is measured from the position at touch-down, so the ruler does not
                    // jump to the finger.
                    downPercent = ruler.preferences.rulerYPercent
                }
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                    // Example: with a 2000 px screen, a 0.35 start and a 400 px drag, the result
                    // is 0.35 + 400/2000 = 0.55. Drags past the edges stop at 0.05 or 0.95.
                    val percent = (downPercent + (event.rawY - downY) / screenHeight()).coerceIn(0.05f, 0.95f)
                    // Drawn at once while dragging; stored when the finger lifts.
                    show(ruler.preferences.copy(rulerYPercent = percent))
                    // Stored only once, on ACTION_UP. The stored value then comes back through the
                    // collector, which calls show again with the same position.
                    if (event.actionMasked == MotionEvent.ACTION_UP) scope.launch { repository.setRulerYPercent(percent) }
                }
            }
            // Consuming ACTION_DOWN is what lets the view receive the MOVE and UP events that
            // follow.
            true
        }
        // Added with the shared params before show sets their gravity and y.
        windowManager.addView(handle, handleParams)
        return handle
    }

    /**
     * Draws the ruler by the same rules as RulerPreview, in Android ARGB colours.
     */
    private class RulerView(context: Context) : View(context) {
        /**
         * Holds default preferences until show assigns the first stored value.
         */
        var preferences = RulerPreferences()
            set(value) {
                field = value
                invalidate()
            }
        /**
         * One Paint is reused for every shape; each helper sets the colour, and the stroke width,
         * before it draws.
         */
        private val paint = Paint()

        /**
         * Example: a 2000 px tall view, density 2 and 60 dp give a 120 px slot. At rulerYPercent
         * 0.35 the slot runs from top 700 to bottom 820.
         */
        override fun onDraw(canvas: Canvas) {
            val p = preferences
            val density = resources.displayMetrics.density
            val w = width.toFloat()
            val h = height.toFloat()
            val slot = p.rulerHeightDp * density
            val top = slotTop(p, slot, h)
            val bottom = top + slot
            val tint = p.tintColor.withAlpha(p.tintOpacity)
            fun rect(color: Int, from: Float, to: Float) {
                paint.color = color
                canvas.drawRect(0f, from, w, to, paint)
            }
            fun guideLines(color: Int) {
                if (!p.showGuideLines) return
                paint.color = color
                paint.strokeWidth = p.guideLineThicknessDp * density
                canvas.drawLine(0f, top, w, top, paint)
                canvas.drawLine(0f, bottom, w, bottom, paint)
            }
            // Guide lines are 0.4 more opaque than the tint, capped at 0.95; for example 0.35
            // gives 0.75.
            val guideColor = p.tintColor.withAlpha((p.tintOpacity + 0.4f).coerceAtMost(0.95f))
            when (p.mode) {
                RulerMode.READING_MASK -> {
                    // READING_MASK shades above and below the slot and leaves the slot itself
                    // unshaded.
                    rect(tint, 0f, top)
                    rect(tint, bottom, h)
                    // The optional slot tint uses a quarter of the opacity, held between 0.05 and
                    // 0.25; 0.35 gives 0.0875, and 0.1 gives 0.025, which is raised to 0.05.
                    if (p.slotTintEnabled) rect(p.tintColor.withAlpha((p.tintOpacity * 0.25f).coerceIn(0.05f, 0.25f)), top, bottom)
                    guideLines(guideColor)
                }
                RulerMode.HIGHLIGHTER_STRIP -> {
                    rect(tint, top, bottom)
                    guideLines(guideColor)
                }
                RulerMode.FULL_TINT -> {
                    rect(tint, 0f, h)
                    // Drawn on top of the whole-screen tint with 0.2 more opacity, capped at 0.9,
                    // so the slot reads as a stronger band; 0.35 gives 0.55.
                    rect(p.tintColor.withAlpha((p.tintOpacity + 0.2f).coerceAtMost(0.9f)), top, bottom)
                    // In this mode the guide lines use a fixed translucent black instead of the
                    // tint colour.
                    guideLines(0x66000000)
                }
            }
        }
    }

    /**
     * slotTop is shared by the drawn ruler and the handle position. Example: percent 0.95 on a
     * 2000 px height with a 400 px slot gives 1900, which is lowered to 1600 so the slot ends at
     * the bottom edge.
     */
    companion object {
        private const val NOTIFICATION_ID = 1
        private const val ACTION_STOP = "net.sybetec.readruler.action.STOP"
        /**
         * Immutable because the sender never fills in these intents; UPDATE_CURRENT refreshes an
         * existing PendingIntent with the same request code.
         */
        private const val PENDING_FLAGS = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

        // The slot's top at rulerYPercent of the height, kept on screen like the preview's slot.
        private fun slotTop(p: RulerPreferences, slot: Float, height: Float) =
            (p.rulerYPercent * height).coerceAtMost(height - slot).coerceAtLeast(0f)

        /**
         * startForegroundService obliges the service to call startForeground, which onCreate does.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, ReadRulerOverlayService::class.java))
        }

        /**
         * Stops the service directly, without writing the stored flag; onDestroy then removes the
         * windows.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, ReadRulerOverlayService::class.java))
        }
    }
}
