/*
 * Handles debug broadcasts by checking three string extras on one intent and acting on each one
 * that is present and not blank, so a single broadcast can trigger all three actions; failures in
 * the mic and wav actions are logged.
 */
package com.ralmeza.studybuddy.kirti.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

import com.ralmeza.studybuddy.kirti.voice.DebugMic

/**
 * Debug entry point: injects typed text, plays a WAV through the debug mic,
 * or feeds a WAV to the Vosk recogniser.
 */
class KirtiDebugReceiver(private val vm: KirtiSessionViewModel) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        intent.getStringExtra("text")?.takeIf { it.isNotBlank() }?.let(vm::inject)

        // The whole file is read into memory before DebugMic.say, and a failure is only logged.
        intent.getStringExtra("mic")?.takeIf { it.isNotBlank() }?.let { path ->
            runCatching { DebugMic.say(resolveWav(ctx.applicationContext, path).readBytes()) }
                .onFailure { Log.w("KirtiDebug", "VIRTUAL_MIC failed path=$path: ${it.message}") }
        }

        intent.getStringExtra("wav")?.takeIf { it.isNotBlank() }?.let { path ->
            val appContext = ctx.applicationContext
            runCatching {
                // Only the path resolution is guarded, because feedWav runs in onSuccess, outside
                // runCatching.
                resolveWav(appContext, path)
            }.onSuccess(vm::feedWav).onFailure {
                Log.w("KirtiDebug", "VOSK_WAV failed path=$path: ${it.message}")
                Toast.makeText(appContext, "Vosk WAV failed: ${it.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
