/*
 * Runs at process start to set up shared state: it exposes itself through the static instance,
 * builds the single preferences repository and registers the notification channel. Both instance
 * and preferencesRepository are lateinit, so reading either before onCreate has run throws.
 */
package net.sybetec.readruler

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import net.sybetec.readruler.data.RulerPreferencesRepository

class ReadRulerApplication : Application() {

    lateinit var preferencesRepository: RulerPreferencesRepository
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        preferencesRepository = RulerPreferencesRepository(this)
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW lets notifications on this channel appear without sound.
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.channel_description)
            setShowBadge(false)
        }
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    companion object {
        lateinit var instance: ReadRulerApplication
            private set

        const val CHANNEL_ID = "readruler_overlay_channel"
    }
}
