/*
 * Detects the phone maker's system shell from the manufacturer and brand strings, then helps the
 * user allow autostart and background work on it. prompt() shows the manual steps from steps() in
 * a dialog, and its positive button calls open(). open() walks the component list from
 * candidates() in order and stops at the first screen that starts without throwing. If none of
 * them starts, it opens the system app-details page instead. No state is kept, because brand() is
 * recomputed on every call.
 */
package ru.brirodor.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Помощник для оболочек производителей (Huawei/Honor, Xiaomi/Redmi/POCO,
 * OPPO/realme, vivo, Meizu): подсказывает, как разрешить автозапуск и фоновую
 * работу, и пытается открыть нужный экран настроек производителя, а если
 * ничего не подошло — открывает системные настройки приложения. Всё через
 * runCatching: несуществующие компоненты просто пропускаются.
 */
object Autostart {

    /**
     * True for every recognized brand. For OTHER it returns false, and MainActivity then leaves
     * out the autostart row entirely.
     */
    fun needed(): Boolean = brand() != Brand.OTHER

    /**
     * The title carries the manufacturer and model, so the user can match the steps to the device.
     * The Close button has a null listener, so it only dismisses the dialog.
     */
    fun prompt(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle("Работа в фоне · ${Build.MANUFACTURER} ${Build.MODEL}")
            .setMessage(steps())
            .setPositiveButton("Открыть настройки") { _, _ -> open(activity) }
            .setNegativeButton("Закрыть", null)
            .show()
    }

    fun open(activity: Activity) {
        // Every candidate is tried, not only the current brand's. A component that is absent or
        // not exported makes startActivity throw, and the loop moves on to the next one.
        for (c in candidates()) {
            // NEW_TASK lets the settings screen of another package open in its own task.
            val i = Intent().setComponent(c).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The first success ends open(), so at most one screen is launched.
            if (runCatching { activity.startActivity(i) }.isSuccess) return
        }
        // This fallback is reached only when all nine components failed. If the app-details screen
        // also throws, the error is swallowed and nothing opens.
        runCatching {
            activity.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${activity.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /**
     * Returns the plain-text instructions shown as the dialog message. Lines are indented with
     * spaces to keep the numbered steps aligned.
     */
    fun steps(): String = when (brand()) {
        Brand.HUAWEI ->
            "1. Настройки → Батарея → «Запуск приложений»\n" +
            "   (на части прошивок: Настройки → Приложения → «Запуск приложений»).\n" +
            "2. Найдите Compressor и выключите «Управлять автоматически».\n" +
            "3. В открывшемся окне включите «Автозапуск», «Косвенный запуск» и\n" +
            "   «Работа в фоновом режиме» — и нажмите ОК.\n" +
            "4. Там же, в Батарее → «Дополнительные настройки», выключите\n" +
            "   «Закрывать приложения после блокировки экрана», если такой пункт есть."
        Brand.XIAOMI ->
            "1. Безопасность → Разрешения → «Автозапуск» → включите Compressor.\n" +
            "2. Настройки → Приложения → Compressor → «Экономия батареи» →\n" +
            "   «Без ограничений».\n" +
            "3. В списке недавних задач откройте карточку приложения и повесьте\n" +
            "   замок — так «очистка памяти» её не закроет во время сжатия."
        Brand.OPPO ->
            "1. Настройки → Батарея → «Управление энергопотреблением» →\n" +
            "   Compressor → включите «Автозапуск» и «Работа в фоне».\n" +
            "2. Настройки → Приложения → Compressor → «Экономия энергии» →\n" +
            "   разрешите фоновую работу."
        Brand.VIVO ->
            "1. i Менеджер → «Управление приложениями» → «Автозапуск» →\n" +
            "   включите Compressor.\n" +
            "2. Настройки → Батарея → «Высокое потребление в фоне» →\n" +
            "   разрешите для Compressor."
        Brand.MEIZU ->
            "1. Безопасность → Разрешения → «Автозапуск» → включите Compressor.\n" +
            "2. Настройки → Приложения → Compressor → разрешите работу в фоне."
        // This generic text is shown when the brand is not recognized.
        Brand.OTHER ->
            "1. Настройки → Приложения → Compressor.\n" +
            "2. Разрешите работу в фоне и снимите ограничения батареи."
    }

    // Экраны управления по производителям в порядке попыток: при провале
    // пробуем следующий, а в самом конце open() открывает системные настройки приложения.
    private fun candidates(): List<ComponentName> {
        // Each pair is a package name and a fully qualified activity class. They are turned into
        // ComponentName values at the end.
        val huawei = listOf(
            "com.huawei.systemmanager" to
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager" to
                "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity",
            "com.huawei.systemmanager" to
                "com.huawei.systemmanager.optimize.process.ProtectActivity"
        )
        val xiaomi = listOf(
            "com.miui.securitycenter" to
                "com.miui.permcenter.autostart.AutoStartManagementActivity"
        )
        val oppo = listOf(
            "com.coloros.safecenter" to
                "com.coloros.safecenter.permission.startup.StartupAppListActivity",
            "com.oppo.safe" to
                "com.oppo.safe.permission.startup.StartupAppListActivity"
        )
        val vivo = listOf(
            "com.vivo.permissionmanager" to
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
            "com.iqoo.secure" to
                "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"
        )
        val meizu = listOf(
            "com.meizu.safe" to "com.meizu.safe.security.SHOW_APPSEC"
        )
        // The current brand's own list comes first and the rest follow as backups. Every branch
        // concatenates all five lists, so each order has 3+1+2+2+1 = 9 components. For XIAOMI the
        // single securitycenter entry is tried first, followed by the three entries of the second
        // list.
        val ordered = when (brand()) {
            Brand.HUAWEI -> huawei + xiaomi + oppo + vivo + meizu
            Brand.XIAOMI -> xiaomi + huawei + oppo + vivo + meizu
            Brand.OPPO -> oppo + vivo + xiaomi + huawei + meizu
            Brand.VIVO -> vivo + oppo + xiaomi + huawei + meizu
            Brand.MEIZU -> meizu + xiaomi + huawei + oppo + vivo
            // OTHER still tries all nine, in the same order as HUAWEI.
            Brand.OTHER -> huawei + xiaomi + oppo + vivo + meizu
        }
        return ordered.map { (pkg, cls) -> ComponentName(pkg, cls) }
    }

    private enum class Brand { HUAWEI, XIAOMI, OPPO, VIVO, MEIZU, OTHER }

    private fun brand(): Brand {
        // Manufacturer and brand are joined and lowercased so that either field can match. For
        // example, "Xiaomi" and "Redmi" become "xiaomi redmi", which maps to XIAOMI.
        val s = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()
        // Matching is by substring, and the first matching branch wins. A string that contains
        // both "oppo" and "vivo" therefore maps to OPPO, because OPPO is checked first.
        return when {
            "huawei" in s || "honor" in s -> Brand.HUAWEI
            "xiaomi" in s || "redmi" in s || "poco" in s -> Brand.XIAOMI
            "oppo" in s || "realme" in s -> Brand.OPPO
            "vivo" in s -> Brand.VIVO
            "meizu" in s -> Brand.MEIZU
            else -> Brand.OTHER
        }
    }
}
