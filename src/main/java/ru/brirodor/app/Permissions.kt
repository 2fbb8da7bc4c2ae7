/*
 * Checks the two conditions needed for background work, notifications and battery optimization,
 * and opens the matching system screens so the user can grant them. allSet combines both checks.
 * Each request method first tries a specific screen. If starting it throws, the method falls back
 * to a broader settings screen and ignores any second failure.
 */
package ru.brirodor.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

/** Проверка и запрос двух условий фоновой работы: уведомления и снятые
 *  ограничения батареи. */
object Permissions {

    fun notificationsEnabled(ctx: Context): Boolean =
        NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    /**
     * If the PowerManager service is unavailable, the app counts as unrestricted, so allSet is not
     * blocked by this check.
     */
    fun batteryUnrestricted(ctx: Context): Boolean =
        ctx.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(ctx.packageName) ?: true

    fun allSet(ctx: Context): Boolean =
        notificationsEnabled(ctx) && batteryUnrestricted(ctx)

    /** Прямое окно «разрешить фоновую работу» — системный диалог одной кнопкой.
     *  Запасной путь при сбое — общий список оптимизаций. */
    fun requestBatteryExemption(activity: Activity) {
        runCatching {
            activity.startActivity(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:${activity.packageName}")
                )
            )
        }.onFailure {
            // Fallback opens the general battery optimization list rather than the per-app dialog;
            // a failure here is ignored.
            runCatching { activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
        }
    }

    fun openNotificationSettings(activity: Activity) {
        runCatching {
            activity.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            )
        }.onFailure {
            // Falls back to the app details page when the per-app notification screen cannot be
            // started.
            runCatching {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${activity.packageName}")
                    )
                )
            }
        }
    }
}
