package ru.brirodor.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Кнопка «Отмена» на уведомлении — просит сервис отменить сжатие. */
class CancelReceiver : BroadcastReceiver() {
    /**
     * The intent contents are ignored. Any delivery to this receiver cancels the compression.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        CompressService.cancel(context)
    }
}
