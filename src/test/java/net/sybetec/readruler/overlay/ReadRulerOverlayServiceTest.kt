/*
 * Runs the real overlay service under Robolectric with the overlay permission faked and the stored
 * flag on. It finds its two windows through the shadow window manager: the ruler is the view that
 * is not an ImageView, and the handle is the ImageView. The service reacts through coroutines on
 * the main looper while DataStore writes finish elsewhere, so idleUntil repeatedly idles the
 * looper and checks a condition. The tests cover the notification, the drawn pixels, the handle
 * drag and the two ways the service ends.
 */
package net.sybetec.readruler.overlay

import android.app.Notification
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.sybetec.readruler.R
import net.sybetec.readruler.ReadRulerApplication
import net.sybetec.readruler.data.RulerMode
import net.sybetec.readruler.data.TintColor
import net.sybetec.readruler.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReadRulerOverlayServiceTest {
    private val repository get() = ReadRulerApplication.instance.preferencesRepository
    private lateinit var controller: ServiceController<ReadRulerOverlayService>
    private val service get() = controller.get()
    /**
     * The views currently added to the window manager.
     */
    private val windows get() = (shadowOf(service.getSystemService(Context.WINDOW_SERVICE) as WindowManager) as ShadowWindowManagerImpl).views

    private fun idleUntil(condition: () -> Boolean) {
        // Up to 500 rounds with 10 ms sleeps, about five seconds, before the test fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met")
    }

    /**
     * prefs runs after the reset and before enabling, so the service's first emission already
     * carries them.
     */
    private fun start(prefs: suspend () -> Unit = {}) {
        ShadowSettings.setCanDrawOverlays(true)
        runBlocking { repository.resetDefaults(); prefs(); repository.setEnabled(true) }
        // create runs onCreate, and startCommand with no intent runs onStartCommand on the normal
        // path.
        controller = Robolectric.buildService(ReadRulerOverlayService::class.java).create().startCommand(0, 1)
        // Two windows means show has added both the ruler and the handle.
        idleUntil { windows.size == 2 }
    }

    /**
     * Measures and lays out the ruler at the display size before drawing, so onDraw gets a real
     * width and height.
     */
    private fun drawRuler(): Bitmap {
        val ruler = windows.first { it !is ImageView }
        val metrics = service.resources.displayMetrics
        ruler.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
        ruler.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        return Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888).also { ruler.draw(Canvas(it)) }
    }

    @Test
    fun startedItPostsTheNotificationWithStopAndSettingsActions() {
        start()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(ReadRulerApplication.CHANNEL_ID, notification.channelId)
        assertEquals(service.getString(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(R.drawable.ic_ruler, notification.smallIcon.resId)
        assertEquals(listOf("Stop", "Settings"), notification.actions.map { it.title.toString() })
        val settings = shadowOf(notification.actions[1].actionIntent)
        assertTrue(settings.isActivity)
        assertEquals(MainActivity::class.java.name, settings.savedIntent.component!!.className)
        val ruler = windows.first { it !is ImageView }.layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ruler.type)
        assertTrue(ruler.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)
    }

    @Test
    fun overlayMasksAroundTheSlotAndFollowsAChangeOfMode() {
        start { repository.setShowGuideLines(false) }
        val height = service.resources.displayMetrics.heightPixels
        // A point 30 dp below the slot top at the 0.35 position, which the test expects to fall
        // inside the slot.
        val slotMiddle = (0.35f * height + 30 * service.resources.displayMetrics.density).toInt()
        val tint = TintColor.CREAM.withAlpha(0.35f)
        var bitmap = drawRuler()
        assertEquals(Color.alpha(tint), Color.alpha(bitmap.getPixel(5, 5)))
        assertEquals(Color.alpha(tint), Color.alpha(bitmap.getPixel(5, height - 5)))
        // Clear inside the slot, because the reading mask leaves it undrawn with slot tint off and
        // guide lines off.
        assertEquals(0, Color.alpha(bitmap.getPixel(5, slotMiddle)))

        runBlocking { repository.setRulerMode(RulerMode.HIGHLIGHTER_STRIP) }
        // The mode change arrives asynchronously, so the ruler is redrawn until the strip appears
        // inside the slot.
        idleUntil { drawRuler().let { Color.alpha(it.getPixel(5, slotMiddle)) > 0 } }
        bitmap = drawRuler()
        // The highlighter strip leaves everything outside the slot clear.
        assertEquals(0, Color.alpha(bitmap.getPixel(5, 5)))
    }

    @Test
    fun draggingTheHandleStoresTheNewPosition() {
        start()
        val handle = windows.first { it is ImageView }
        val height = service.resources.displayMetrics.heightPixels
        val now = SystemClock.uptimeMillis()
        // DOWN at y 100, then a move of a tenth of the height, then UP after a fifth. The stored
        // value should be 0.35 + 0.2 = 0.55.
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 100f, 0))
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 5f, 100f + height / 10f, 0))
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 5f, 100f + height / 5f, 0))
        // Waits for the asynchronous write that ACTION_UP launches.
        idleUntil { runBlocking { repository.preferencesFlow.first().rulerYPercent } != 0.35f }
        assertEquals(0.55f, runBlocking { repository.preferencesFlow.first().rulerYPercent }, 0.001f)
    }

    @Test
    fun stopActionStoresTheRulerOffAndEndsTheService() {
        start()
        // Delivers the Stop action's own intent to the service, as tapping it would.
        val stop = shadowOf(shadowOf(service).lastForegroundNotification.actions[0].actionIntent).savedIntent
        controller.withIntent(stop).startCommand(0, 2)
        // stopSelf comes from the collector after the flag has been stored false.
        idleUntil { shadowOf(service).isStoppedBySelf }
        assertFalse(runBlocking { repository.preferencesFlow.first().isEnabled })
        // After destroy, no window of the service should remain.
        controller.destroy()
        assertTrue(windows.isEmpty())
    }

    @Test
    fun resetDefaultsEndsTheService() {
        start()
        // A reset stores isEnabled false, and the service stops itself through the collector.
        runBlocking { repository.resetDefaults() }
        idleUntil { shadowOf(service).isStoppedBySelf }
    }
}
