/*
 * Renders a background-work permissions screen: a header bar, a scrollable body with a summary
 * sentence, one card per PermissionItem, and a back button. PermissionsScreen counts items that
 * are required but not granted to pick the summary text, then hands each item to ItemCard.
 * ItemCard chooses the card's mark and colors, and decides whether to show a button that calls the
 * item's onFix. Apart from the remembered scroll position nothing here holds state, so the caller
 * must pass fresh items for a changed grant to show.
 */
package ru.brirodor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Экран "Работа в фоне": список разрешений с пояснениями и кнопкой, открывающей
 * нужную настройку для каждого ещё не выданного разрешения.
 */
@Composable
fun PermissionsScreen(items: List<PermissionItem>, onBack: () -> Unit) {
    // Only items that are both required and not granted are counted, so missing optional items
    // never change the summary; for example, two missing items of which one is required give 1.
    val missingRequired = items.count { !it.granted && it.required }

    Column(modifier = Modifier.fillMaxSize().background(Brand.background)) {
        Column(
            modifier = Modifier.fillMaxWidth().background(Brand.teal)
                .statusBarsPadding().padding(horizontal = 16.dp, vertical = 14.dp),
        ) {
            Text("Работа в фоне", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }

        // weight(1f) gives the scroll area all height left after the header, which keeps the
        // navigation-bar spacer pinned at the bottom.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            Spacer(Modifier.height(14.dp))
            Text(
                if (missingRequired == 0)
                    "Всё настроено: сжатие продолжится, даже если выйти из приложения и погасить экран."
                else
                    "Не хватает важных разрешений: $missingRequired. Пока они не выданы, система может остановить сжатие при погашенном экране.",
                color = Brand.textMuted, fontSize = 15.sp, lineHeight = 21.sp,
            )
            Spacer(Modifier.height(14.dp))

            items.forEach { item ->
                ItemCard(item)
            }

            TextButton(onClick = onBack) { Text("Назад в приложение", color = Brand.teal) }
            Spacer(Modifier.height(16.dp))
        }

        // This spacer is sized only by the navigation bar insets, so the back button is not drawn
        // under the system bar.
        Spacer(Modifier.navigationBarsPadding())
    }
}

@Composable
private fun ItemCard(item: PermissionItem) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)
            .background(if (item.granted) Brand.bubble else Brand.background, RoundedCornerShape(12.dp))
            .border(1.dp, Brand.divider, RoundedCornerShape(12.dp)).padding(14.dp),
    ) {
        // granted is checked before required, so a granted required item shows a green check, a
        // missing required one a red cross, and a missing optional one a muted dot.
        Text(
            if (item.granted) "✓" else if (item.required) "✕" else "•",
            color = if (item.granted) Brand.green else if (item.required) Brand.danger else Brand.textMuted,
            fontSize = 18.sp, fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.width(12.dp))
        Column {
            Text(item.title, color = Brand.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text(item.why, color = Brand.textMuted, fontSize = 14.sp, lineHeight = 20.sp)
            // Granted items get no button, so onFix can only be triggered for items still missing.
            if (!item.granted) {
                TextButton(onClick = item.onFix) {
                    Text("Открыть настройку", color = Brand.teal, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}
