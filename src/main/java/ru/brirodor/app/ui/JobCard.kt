/*
 * Draws one queue job as a Compose card whose body depends on its stage. It shows a note while
 * probing and clickable level options while asking. It shows a progress bar while working, the
 * size gain with share and save buttons when done, and the error when failed. The card holds no
 * state of its own. Every click goes out through a callback with the job, and the caller updates
 * Queue, which recomposes the card. A remove button appears for any job Queue reports as finished.
 */
package ru.brirodor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.brirodor.app.Queue
import ru.brirodor.app.video.Budget

/** Карточка ролика в очереди: что с ним сейчас и что можно сделать. */
@Composable
fun JobCard(
    job: Queue.Job,
    onChoice: (Queue.Job, String, Budget.Level?) -> Unit,
    onShare: (Queue.Job) -> Unit,
    onSave: (Queue.Job) -> Unit,
    onRemove: (Queue.Job) -> Unit,
) {
    // The first padding spaces the cards apart. The padding after the border insets the content
    // inside the outlined panel.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .background(Brand.panel, RoundedCornerShape(12.dp))
            .border(1.dp, Brand.divider, RoundedCornerShape(12.dp)).padding(14.dp),
    ) {
        // A blank name shows a generic title rather than an empty line.
        Text(job.name.ifBlank { "Видео" }, color = Brand.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // Размер и длительность известны только после чтения параметров.
        if (job.durationMs > 0) {
            Text(
                "${Budget.humanSize(job.sourceBytes)} · ${Budget.humanDuration(job.durationMs)}",
                color = Brand.textMuted, fontSize = 14.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        when (job.stage) {
            Queue.Stage.PROBING -> Text("Читаю параметры…", color = Brand.textMuted)
            Queue.Stage.ASK -> {
                // When recommended gives null, no option is highlighted or labelled as
                // recommended.
                val best = Budget.recommended(job.options)
                // A tapped level passes both its key and the level itself, while the keep button
                // below passes Queue.KEEP with a null level.
                job.options.forEach { option ->
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
                            .background(if (option == best) Brand.bubble else Brand.background, RoundedCornerShape(10.dp))
                            .clickable { onChoice(job, option.level.key, option.level) }.padding(10.dp),
                    ) {
                        Text(
                            option.level.title + if (option == best) " · рекомендуем" else "",
                            color = Brand.text, fontWeight = FontWeight.Medium,
                        )
                        Text(
                            "${option.level.hint} · ≈ ${Budget.humanSize(option.estimateBytes)}",
                            color = Brand.textMuted, fontSize = 14.sp,
                        )
                    }
                }
                TextButton(onClick = { onChoice(job, Queue.KEEP, null) }) {
                    Text("Оставить оригинал", color = Brand.teal)
                }
            }
            Queue.Stage.WAITING -> Text("В очереди", color = Brand.textMuted)
            Queue.Stage.WORKING -> {
                // percent is scaled to the 0..1 range the indicator takes, so 42 becomes 0.42.
                LinearProgressIndicator(
                    progress = { job.percent / 100f }, modifier = Modifier.fillMaxWidth(),
                    color = Brand.teal, trackColor = Brand.bubble,
                )
                Text("${job.percent} %", color = Brand.textMuted, fontSize = 14.sp)
            }
            Queue.Stage.DONE -> {
                Text(Budget.gainLine(job.sourceBytes, job.outBytes), color = Brand.green, fontWeight = FontWeight.Medium)
                // A zero output width means no known output size, so the dimensions line is
                // skipped.
                if (job.outWidth > 0) Text("${job.outWidth}×${job.outHeight}", color = Brand.textMuted, fontSize = 14.sp)
                if (job.overshoot) Text("Вышло больше прогноза", color = Brand.danger, fontSize = 14.sp)
                Row {
                    TextButton(onClick = { onShare(job) }) { Text("Поделиться", color = Brand.teal) }
                    TextButton(onClick = { onSave(job) }) { Text("Сохранить", color = Brand.teal) }
                }
            }
            // A null error falls back to a generic label.
            Queue.Stage.FAILED -> Text(job.error ?: "Ошибка", color = Brand.danger)
        }
        // This check is independent of the stage branch above, so the remove button follows
        // whatever that branch drew.
        if (job.finished) {
            TextButton(onClick = { onRemove(job) }) { Text("Убрать", color = Brand.textMuted) }
        }
    }
}
