package ru.brirodor.app

import android.content.Intent
import android.os.Build
import android.os.Parcelable

// Универсальные хелперы типизированного Parcelable: API 33+ берёт класс явно,
// ниже — через дженерик-выведение (тип берётся из присваивания/возврата).
private inline fun <reified T : Parcelable> Intent.parcelable(key: String): T? =
    if (Build.VERSION.SDK_INT >= 33) getParcelableExtra(key, T::class.java)
    else getParcelableExtra(key)

/**
 * Same API split as parcelable(). Returns null when the key is absent. Below 33 the element type
 * is inferred from the caller and not checked at runtime.
 */
private inline fun <reified T : Parcelable> Intent.parcelableList(key: String): List<T>? =
    if (Build.VERSION.SDK_INT >= 33) getParcelableArrayListExtra(key, T::class.java)
    else getParcelableArrayListExtra(key)
