/*
 * Creates two notification channels and builds the notifications posted on them. progress() only
 * returns an ongoing notification with a progress bar and a Cancel action; the caller posts it.
 * That action broadcasts to CancelReceiver, which tells CompressService to cancel. done() posts a
 * one-off result notification under ID_DONE itself. Tapping either notification opens MainActivity
 * through openApp(), and ensureChannels() must run before posting on either channel.
 */
package ru.brirodor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Каналы и билдеры уведомлений — только платформенный API, без AndroidX.
 * Два канала: тихий прогресс и отдельный для «готово».
 */
object Notifications {
    /**
     * Channel ids. The user's per-channel settings are kept under these strings.
     */
    const val CHANNEL_PROGRESS = "progress"
    const val CHANNEL_DONE = "done"

    /**
     * Because done() always uses ID_DONE, each new result replaces the previous one rather than
     * stacking.
     */
    const val ID_PROGRESS = 1
    const val ID_DONE = 2

    /**
     * Creating a channel that already exists does not change its importance, so calling this
     * repeatedly does no harm.
     */
    fun ensureChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_PROGRESS, "Сжатие",
                NotificationManager.IMPORTANCE_LOW
            ).apply { setShowBadge(false) }
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_DONE, "Готово", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    /**
     * Percent is clamped, so 130 becomes 100 and -5 becomes 0. When indeterminate is true, the bar
     * ignores percent. setOnlyAlertOnce keeps repeated progress updates silent.
     */
    fun progress(
        ctx: Context,
        title: String,
        text: String,
        percent: Int,
        indeterminate: Boolean
    ): Notification =
        Notification.Builder(ctx, CHANNEL_PROGRESS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(openApp(ctx))
            .setProgress(100, percent.coerceIn(0, 100), indeterminate)
            .addAction(
                Notification.Action.Builder(
                    null, "Отмена",
                    PendingIntent.getBroadcast(
                        ctx, 0, Intent(ctx, CancelReceiver::class.java),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                ).build()
            )
            .build()

    /**
     * The notification auto-cancels on tap. BigTextStyle shows long result text in full instead of
     * one truncated line.
     */
    fun done(ctx: Context, title: String, text: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.notify(
            ID_DONE,
            Notification.Builder(ctx, CHANNEL_DONE)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(openApp(ctx))
                .build()
        )
    }

    /**
     * CLEAR_TOP brings an existing MainActivity forward rather than stacking a new one. Both
     * notifications share request code 0 and the same intent, so they use one PendingIntent.
     */
    private fun openApp(ctx: Context): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(
            ctx, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
