/*
 * Runs the app's single Compose screen: a queue of videos, preset chips, action buttons and a
 * background-work overlay. Video URIs come from the multi-file picker and from share intents, go
 * into Queue, and CompressService starts whenever Queue accepts at least one. The Queue.jobs and
 * Queue.defaultChoice flows drive the list and the chips, and a per-job choice is written back to
 * Queue. Permission status is rebuilt in onResume into Compose state fields, so the header label
 * and PermissionsScreen recompose after the user returns from settings. Finished outputs are
 * shared through FileProvider content URIs or copied to Movies on the IO dispatcher.
 */
package ru.brirodor.app

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.brirodor.app.io.Output
import ru.brirodor.app.ui.Brand
import ru.brirodor.app.ui.CompressorTheme
import ru.brirodor.app.ui.PermissionItem
import ru.brirodor.app.ui.PermissionsScreen
import ru.brirodor.app.ui.QueueItemsContent
import ru.brirodor.app.ui.QueueItemsContentType
import ru.brirodor.app.ui.QueueItemsContentTypeNull
import ru.brirodor.app.ui.QueueItemsKey
import ru.brirodor.app.video.Budget

/**
 * Единственный экран: очередь роликов с преднабором и кнопкой «Добавить»,
 * а поверх неё — экран «Работа в фоне». Ролики приходят из системного выбора
 * файлов и через «Поделиться» других приложений.
 */
class MainActivity : ComponentActivity() {

    /**
     * Compose state, so flipping it swaps the whole content between PermissionsScreen and
     * QueueScreen.
     */
    private var showPermissions by mutableStateOf(false)
    /** Состояние разрешений; перечитывается при каждом возврате на экран. */
    private var permissionItems by mutableStateOf(emptyList<PermissionItem>())
    /**
     * Starts as true, so the header shows the plain label until the first onResume computes the
     * real value.
     */
    private var allSet by mutableStateOf(true)

    /**
     * A field initializer, because result launchers must be registered before the activity starts.
     * The picked URIs go through the same add() path as shared ones.
     */
    private val pick = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { add(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Handles a share that launched the activity. Without this call, the first shared video
        // would be ignored.
        receive(intent)
        setContent {
            CompressorTheme {
                // Back is intercepted only while the overlay is visible. It closes the overlay
                // instead of finishing the activity.
                BackHandler(enabled = showPermissions) { showPermissions = false }
                if (showPermissions) PermissionsScreen(permissionItems, onBack = { showPermissions = false })
                else QueueScreen()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Shares delivered to an already running instance arrive here, not in onCreate.
        receive(intent)
    }

    /**
     * Runs on every return to the screen, including coming back from the settings pages opened by
     * the items below, so granted states stay current.
     */
    override fun onResume() {
        super.onResume()
        allSet = Permissions.allSet(this)
        permissionItems = buildList {
            add(PermissionItem(
                "Уведомления", "Без них не видно хода сжатия, и система охотнее останавливает работу.",
                Permissions.notificationsEnabled(this@MainActivity), required = true,
            ) { Permissions.openNotificationSettings(this@MainActivity) })
            add(PermissionItem(
                "Без ограничений батареи", "Иначе при погашенном экране система может усыпить сжатие.",
                Permissions.batteryUnrestricted(this@MainActivity), required = true,
            ) { Permissions.requestBatteryExemption(this@MainActivity) })
            // The row appears only when Autostart.needed() recognizes the brand. Its granted flag
            // is fixed at false, so it never shows as done.
            if (Autostart.needed()) add(PermissionItem(
                "Автозапуск · ${Build.MANUFACTURER}", "Оболочка производителя закрывает фоновые приложения по-своему.",
                granted = false, required = false,
            ) { Autostart.prompt(this@MainActivity) })
        }
    }

    /** Ролики, которыми поделились из других приложений. */
    private fun receive(intent: Intent?) {
        // Any other action, such as a normal launcher start, adds nothing. A missing EXTRA_STREAM
        // also adds nothing, because of the ?.let.
        when (intent?.action) {
            Intent.ACTION_SEND -> intent.parcelable<Uri>(Intent.EXTRA_STREAM)?.let { add(listOf(it)) }
            Intent.ACTION_SEND_MULTIPLE -> intent.parcelableList<Uri>(Intent.EXTRA_STREAM)?.let { add(it) }
        }
    }

    private fun add(uris: List<Uri>) {
        // The service starts only when Queue reports that it accepted something, so duplicate or
        // rejected URIs do not restart it.
        if (Queue.add(uris) > 0) CompressService.start(this)
    }

    private fun choose(job: Queue.Job, key: String) {
        // The stage is reset to WAITING so that the job counts as pending again. The service is
        // then started only if Queue confirms that something is pending.
        Queue.update(job.id) { it.copy(choice = key, stage = Queue.Stage.WAITING) }
        if (Queue.hasPending()) CompressService.start(this)
    }

    /**
     * The authority is the package name plus ".files". outPath!! throws if the job has no output,
     * so call this only for jobs that have an output path.
     */
    private fun contentUri(job: Queue.Job): Uri =
        FileProvider.getUriForFile(this, "$packageName.files", File(job.outPath!!))

    private fun share(send: Intent) {
        // The read grant lets the receiving app open the content URIs. Without it, they are
        // unreadable outside this app.
        send.setType("video/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, "Поделиться"))
    }

    private fun save(job: Queue.Job) {
        // The file copy runs on IO, and the Toast runs back in lifecycleScope. The coroutine is
        // cancelled if the activity is destroyed before the copy ends.
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) { Output.saveToMovies(this@MainActivity, File(job.outPath!!)) }
            val text = if (ok) "Сохранено в «Фильмы»" else "Не удалось сохранить"
            Toast.makeText(this@MainActivity, text, Toast.LENGTH_SHORT).show()
        }
    }

    @Composable
    private fun QueueScreen() {
        // Collecting these flows makes the screen recompose whenever the queue or the preset
        // changes.
        val jobs by Queue.jobs.collectAsState()
        val preset by Queue.defaultChoice.collectAsState()

        Column(modifier = Modifier.fillMaxSize().background(Brand.background)) {
            Row(
                modifier = Modifier.fillMaxWidth().background(Brand.teal)
                    .statusBarsPadding().padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(getString(R.string.app_name), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f))
                TextButton(onClick = { showPermissions = true }) {
                    Text(if (allSet) "Работа в фоне" else "Работа в фоне · не настроено", color = Color.White)
                }
            }

            // Преднабор: что делать с каждым новым роликом.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Сжимать:", color = Brand.textMuted)
                // A null default means "ask for each video". Each chip is selected when the
                // current preset equals its key.
                Preset("Спрашивать", preset == null) { Queue.setDefaultChoice(null) }
                Budget.LEVELS.forEach { level ->
                    Preset(level.title, preset == level.key) { Queue.setDefaultChoice(level.key) }
                }
                Preset("Оставить", preset == Queue.KEEP) { Queue.setDefaultChoice(Queue.KEEP) }
            }

            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Button(
                    onClick = { pick.launch("video/*") },
                    colors = ButtonDefaults.buttonColors(containerColor = Brand.teal),
                ) { Text("Добавить видео") }
                // Shown only while at least one job is finished, so there is something to clear.
                if (jobs.any { it.finished }) {
                    TextButton(onClick = { Queue.clearFinished() }) { Text("Убрать готовые", color = Brand.teal) }
                }
                // Shown for two or more ready outputs; a single output is shared from its own row.
                // Queue.ready() is read here and again in the click handler, so the click uses the
                // list as it is at that moment.
                if (Queue.ready().size >= 2) {
                    TextButton(onClick = {
                        share(Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(
                            Intent.EXTRA_STREAM, ArrayList(Queue.ready().map(::contentUri))))
                    }) { Text("Поделиться всеми", color = Brand.teal) }
                }
            }

            // The third argument of onChoice is ignored; only the job and the chosen key reach
            // choose().
            val content = QueueItemsContent(
                jobs, onChoice = { job, key, _ -> choose(job, key) },
                onShare = { share(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, contentUri(it))) },
                onSave = ::save,
                onRemove = { Queue.remove(it.id) },
            )
            LazyColumn(modifier = Modifier.weight(1f).navigationBarsPadding()) {
                // Items are keyed by job id, so rows keep their state when jobs are removed or
                // reordered.
                items(
                    jobs.size,
                    key = QueueItemsKey({ (it as Queue.Job).id }, jobs),
                    contentType = QueueItemsContentType(QueueItemsContentTypeNull, jobs),
                ) { content(this, it) }
            }
        }
    }

    @Composable
    private fun Preset(title: String, selected: Boolean, onClick: () -> Unit) {
        FilterChip(
            selected = selected, onClick = onClick, label = { Text(title) },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = Brand.teal, selectedLabelColor = Color.White,
            ),
        )
    }
}

// Универсальные хелперы типизированного Parcelable: API 33+ берёт класс явно,
// ниже — через дженерик-выведение (тип берётся из присваивания/возврата).
private inline fun <reified T : Parcelable> Intent.parcelable(key: String): T? =
    if (Build.VERSION.SDK_INT >= 33) getParcelableExtra(key, T::class.java)
    else getParcelableExtra(key)

/**
 * Same split as parcelable() above: API 33+ passes the class explicitly, and older versions use
 * the untyped overload. Both return null when the extra is missing.
 */
private inline fun <reified T : Parcelable> Intent.parcelableList(key: String): List<T>? =
    if (Build.VERSION.SDK_INT >= 33) getParcelableArrayListExtra(key, T::class.java)
    else getParcelableArrayListExtra(key)
