package com.ralmeza.studybuddy.kirti.voice

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.ralmeza.studybuddy.kirti.KVoiceSettings
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * The Buddy voice: sentences rendered on [SupertonicEngine] and played back to back. While the engine is
 * off for this run, the device can't run it or its model is not installed, and for any sentence the
 * engine fails to render, the phone's own [AndroidTtsVoice] speaks instead.
 */
class SupertonicVoice private constructor(private val app: Context) : KirtiVoice {
    private val main = Handler(Looper.getMainLooper())
    private val phone = AndroidTtsVoice.shared(app)
    @Volatile private var settings = KVoiceSettings()
    @Volatile private var volume = 1f

    /** Bumped by [stop]: sentences of an older generation are neither rendered nor played. */
    private val generation = AtomicInteger(0)

    private class Line(val text: String, val onStart: () -> Unit, val onDone: () -> Unit, val gen: Int) {
        @Volatile var clip: File? = null
        @Volatile var rendered = false
    }

    // Main thread only.
    private val lines = ArrayDeque<Line>()
    private var playing: Line? = null
    private var player: MediaPlayer? = null

    /** The engine can carry speech: not disabled for this run, the device is capable and the model installed. */
    private fun buddyReady(): Boolean =
        !SupertonicEngine.broken && BuddyVoiceModel.capable(app) && BuddyVoiceModel.isReady(app)

    override fun configure(settings: KVoiceSettings) {
        this.settings = settings
        phone.configure(settings)
    }

    override fun setVolume(volume: Float) {
        this.volume = volume.coerceIn(0f, 1f)
        phone.setVolume(volume)
        main.post { player?.setVolume(this.volume, this.volume) }
    }

    override fun speak(text: String, onDone: () -> Unit) {
        stop()
        enqueue(text, {}, onDone)
    }

    override fun enqueue(text: String, onStart: () -> Unit, onDone: () -> Unit) {
        if (!buddyReady()) return phone.enqueue(text, onStart, onDone)
        val line = Line(text, onStart, onDone, generation.get())
        main.post {
            if (line.gen != generation.get()) return@post
            lines.addLast(line)
            render(line)
            if (playing == null) next()
        }
    }

    /** Renders on the engine's single thread, so sentences come out in the order they were queued. */
    private fun render(line: Line) {
        SupertonicEngine.dispatcher.executor.execute {
            if (line.gen == generation.get()) line.clip = runCatching { clipFor(line.text) }.getOrNull()
            main.post {
                line.rendered = true
                if (playing === line) play(line)
            }
        }
    }

    /** The cached clip for [text] at the current speed, rendered now when missing; null when the engine fails. */
    private fun clipFor(text: String): File? {
        val speed = BuddyVoiceRules.speed(settings.rate)
        val file = File(app.cacheDir, "buddy-tts/${BuddyVoiceRules.key(VOICE, speed, text)}.wav")
        if (file.exists()) return file
        val (wav, _) = SupertonicEngine.synth(app, text, BuddyVoiceRules.sid(VOICE), speed) ?: return null
        file.parentFile?.mkdirs()
        file.writeBytes(wav)
        return file
    }

    private fun next() {
        val line = lines.removeFirstOrNull()
        playing = line
        if (line != null && line.rendered) play(line)
    }

    private fun play(line: Line) {
        if (line.gen != generation.get()) return
        val clip = line.clip
        if (clip == null) {
            // The engine could not render this sentence: the phone voice says it, in its place in the queue.
            phone.enqueue(line.text, line.onStart) { main.post { done(line) } }
            return
        }
        try {
            MediaPlayer().also { player = it }.apply {
                setDataSource(clip.absolutePath)
                setVolume(volume, volume)
                setOnCompletionListener { done(line) }
                setOnErrorListener { _, _, _ -> done(line); true }
                prepare()
                line.onStart()
                start()
            }
        } catch (t: Exception) {
            Log.w("BuddyVoice", "playback failed; phone voice for this sentence", t)
            releasePlayer()
            line.clip = null
            play(line)
        }
    }

    private fun done(line: Line) {
        if (playing !== line || line.gen != generation.get()) return
        releasePlayer()
        line.onDone()
        next()
    }

    private fun releasePlayer() {
        player?.let { p -> runCatching { p.stop() }; p.release() }
        player = null
    }

    override fun stop() {
        // Queued sentences die with the queue: their onDone must not fire.
        generation.incrementAndGet()
        phone.stop()
        main.post {
            lines.clear()
            playing = null
            releasePlayer()
        }
    }

    override fun release() {
        // The process-wide voice outlives any one screen: releasing it only stops it.
        stop()
    }

    companion object {
        /** The Buddy's own timbre in the voice model. */
        private const val VOICE = "buddy"

        @Volatile private var sharedInstance: SupertonicVoice? = null

        fun shared(context: Context): KirtiVoice =
            sharedInstance ?: synchronized(this) {
                sharedInstance ?: SupertonicVoice(context.applicationContext).also { sharedInstance = it }
            }
    }
}
