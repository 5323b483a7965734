/*
 * Checks that starting the app under Robolectric sets ReadRulerApplication.instance to the running
 * application and registers the notification channel used for the overlay notification, with its
 * name, its description taken from resources, low importance and no badge.
 */
package net.sybetec.readruler

import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReadRulerApplicationTest {
    @Test
    fun startCreatesTheOverlayChannelFromTheResources() {
        val app = RuntimeEnvironment.getApplication()
        // The service and the tests reach the repository through this instance.
        assertSame(app, ReadRulerApplication.instance)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = manager.getNotificationChannel("readruler_overlay_channel")
        assertEquals("Reading ruler", channel.name)
        assertEquals(app.getString(R.string.channel_description), channel.description)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        assertFalse(channel.canShowBadge())
    }
}
