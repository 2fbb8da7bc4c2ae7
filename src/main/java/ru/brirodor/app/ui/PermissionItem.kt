/*
 * Holds one permission row: its texts, granted and required flags, and a fix action.
 */
package ru.brirodor.app.ui

data class PermissionItem(
    val title: String,
    val why: String,
    val granted: Boolean,
    val required: Boolean,
    val onFix: () -> Unit,
)
