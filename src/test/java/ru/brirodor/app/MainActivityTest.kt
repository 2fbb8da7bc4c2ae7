/*
 * Exercises MainActivity's Compose screen under Robolectric at a fixed phone size. It covers a
 * launcher start, shared videos taken through choice, compression, share, save and removal, and
 * the background-work settings screen. Each test stores its ActivityScenario and drives the UI
 * through the empty compose rule. It reads started activities from the shadow application, and it
 * runs requested services with Host.runServices between clicks.
 */
package ru.brirodor.app

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import ru.brirodor.app.video.Budget

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    /**
     * An empty compose rule attaches to whatever activity launch() starts instead of creating its
     * own.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    /** Closed after each test, so that no earlier screen takes the next one's clicks. */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun clean() = Host.clearQueue()

    @After fun close() { scenario?.close() }

    private fun launch(intent: Intent) = ActivityScenario.launch<MainActivity>(intent).also { scenario = it }

    /**
     * Each call takes the next started intent off the shadow application, so it consumes it.
     */
    private fun nextActivity(): Intent = shadowOf(Host.app).nextStartedActivity

    @Test fun launcherOpensTheQueueWithPresetsAndAdd() {
        launch(Host.app.packageManager.getLaunchIntentForPackage(Host.app.packageName)!!)
        // The handwritten R.java names the linked resources by their real ids.
        R::class.java.classes.forEach { type ->
            type.fields.forEach { id ->
                val value = id.getInt(null)
                // The resource type must match the nested class name, and the entry name, with
                // dots read as underscores, must match the field name.
                assertEquals(type.simpleName, Host.app.resources.getResourceTypeName(value))
                assertEquals(id.name, Host.app.resources.getResourceEntryName(value).replace('.', '_'))
            }
        }
        (listOf("Спрашивать", "Оставить") + Budget.LEVELS.map { it.title })
            .forEach { compose.onNodeWithText(it).assertExists() }
        // Tapping a preset sets Queue's default choice to that level's key.
        compose.onNodeWithText("Лёгкое").performClick()
        assertEquals("light", Queue.defaultChoice.value)

        compose.onNodeWithText("Добавить видео").performClick()
        val picker = nextActivity()
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("video/*", picker.type)
        // The picker must allow several videos at once.
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
    }

    @Test fun sharedVideosAreCompressedKeptSharedSavedAndCleared() {
        val uris = listOf("one.mp4", "two.mp4").map { name ->
            Host.makeVideo(tmp.newFile(name)).let { file -> Uri.fromFile(file).also { Host.register(it, file) } }
        }
        launch(
            Intent(Intent.ACTION_SEND_MULTIPLE).setClass(Host.app, MainActivity::class.java).setType("video/mp4")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        )
        // Probing happens in the service, so afterwards every job waits at ASK.
        Host.runServices()
        assertTrue(Queue.jobs.value.all { it.stage == Queue.Stage.ASK })
        compose.onAllNodesWithText("one.mp4").assertCountEquals(1)

        // The preset row has one "Лёгкое" too; the cards' come after it.
        compose.onAllNodesWithText("Лёгкое")[1].performClick()
        // The first card now waits in the queue: the second is the one left asking.
        compose.onNodeWithText("Оставить оригинал").performClick()
        // The second service run encodes the first video and copies the second.
        Host.runServices()
        compose.waitForIdle()
        // Queue order keeps the compressed job first and the kept one second.
        val (small, kept) = Queue.jobs.value
        assertEquals(Queue.Stage.DONE, small.stage)
        assertEquals(854 to 480, small.outWidth to small.outHeight)
        assertTrue(small.outBytes < small.sourceBytes)
        compose.onNodeWithText(Budget.gainLine(small.sourceBytes, small.outBytes)).assertExists()
        // Keeping copies the bytes, so the output size equals the source size.
        assertEquals(kept.sourceBytes, kept.outBytes)

        compose.onAllNodesWithText("Поделиться")[0].performClick()
        val chooser = nextActivity()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Sharing hands out a FileProvider content Uri under out/ with the name Output.file gave.
        assertEquals("content://ru.brirodor.app.files/out/one.mp4", sent.toString())
        // With two finished jobs, a share-all button appears too.
        compose.onNodeWithText("Поделиться всеми").assertExists()

        compose.onAllNodesWithText("Сохранить")[0].performClick()
        val resolver = shadowOf(Host.app.contentResolver)
        // Saving does not finish within the click, so the test waits until the pending flag's
        // update is recorded before reading the insert.
        Host.idleUntil { resolver.updateStatements.isNotEmpty() }
        val saved = resolver.insertStatements.single().contentValues
        assertEquals("one.mp4", saved.getAsString(MediaStore.Video.Media.DISPLAY_NAME))
        // The relative path is the Movies directory plus the fixed subfolder.
        assertEquals("Movies/Compressor", saved.getAsString(MediaStore.Video.Media.RELATIVE_PATH))

        // The second remove button belongs to the kept job. Clearing finished jobs then removes
        // the other one.
        compose.onAllNodesWithText("Убрать")[1].performClick()
        assertEquals(listOf(small.id), Queue.jobs.value.map { it.id })
        compose.onNodeWithText("Убрать готовые").performClick()
        assertTrue(Queue.jobs.value.isEmpty())
    }

    @Test fun backgroundWorkScreenOpensEachSetting() {
        // The manufacturer set here adds an autostart entry, and disabled notifications make the
        // entry read as not configured.
        ShadowBuild.setManufacturer("Xiaomi")
        shadowOf(Host.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val scenario = launch(Intent(Host.app, MainActivity::class.java))
        compose.onNodeWithText("Работа в фоне · не настроено").performClick()
        listOf("Уведомления", "Без ограничений батареи", "Автозапуск · Xiaomi")
            .forEach { compose.onNodeWithText(it).assertExists() }

        val fixes = compose.onAllNodesWithText("Открыть настройку")
        fixes[0].performClick()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextActivity().action)
        fixes[1].performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextActivity().action)
        fixes[2].performClick()
        // The autostart entry asks through a dialog first, and the settings activity starts only
        // after the looper is idled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("com.miui.securitycenter", nextActivity().component?.packageName)

        // Both the in-app back button and system back return to the queue screen.
        compose.onNodeWithText("Назад в приложение").performClick()
        compose.onNodeWithText("Добавить видео").assertExists()
        compose.onNodeWithText("Работа в фоне · не настроено").performClick()
        compose.waitForIdle()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Добавить видео").assertExists()
    }
}
