/*
 * Fixed palette of Compose colours shared by the screens, with JobCard picking panel, divider,
 * bubble, the text pair, teal, green and danger by job stage.
 */
package ru.brirodor.app.ui

import androidx.compose.ui.graphics.Color

/** Цвета приложения; teal и background — те же, что ресурсы brand и background. */
object Brand {
    val background = Color(0xFFF4F7F7)
    val panel = Color(0xFFFFFFFF)
    val bubble = Color(0xFFE0F2F1)
    val divider = Color(0xFFD3DEDD)
    val text = Color(0xFF1C2626)
    val textMuted = Color(0xFF5E6B6B)
    val teal = Color(0xFF00897B)
    val green = Color(0xFF2E7D32)
    val danger = Color(0xFFC62828)
}
