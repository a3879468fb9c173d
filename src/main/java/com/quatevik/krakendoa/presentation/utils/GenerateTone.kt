/*
 * Plays a short stereo beep whose pitch rises with a signal power level. The constructor sizes one
 * reusable streaming track for the given duration in milliseconds. Each beeper call clamps power
 * to -120..0, maps it linearly onto 125–440 Hz, fills a faded 16-bit buffer and writes it to that
 * track before playing.
 */
package com.quatevik.krakendoa.presentation.utils

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.sin

class GenerateTone(duration: Int) {
    /**
     * Two interleaved shorts per frame; clearing the lowest bit keeps the count even so every
     * stereo pair is complete, e.g. 100 ms gives 8820.
     */
    private val count = (2 * SAMPLE_RATE * (duration / 1000.0)).toInt() and 1.inv()
    private val track = AudioTrack(
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build(),
        AudioFormat.Builder()
            .setSampleRate(SAMPLE_RATE)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
            .build(),
        count * 2,
        AudioTrack.MODE_STREAM,
        AudioManager.AUDIO_SESSION_ID_GENERATE
    )

    fun doBeeperFeature(pwr: Float): Float {
        var pwr = pwr
        var max = 0
        var min = -120
        var freqmin = 125
        var freqmax = 440
        //Make sure we are always below 0
        if (pwr > max) pwr = max.toFloat()
        if (pwr < min) pwr = min.toFloat()

        //scale the frequency of the beeper:
        val freqscale = (pwr - min) / (max - min).toDouble()
        // Example: pwr -60 gives scale 0.5 and 282.5 Hz.
        val freq = freqmin + freqscale * (freqmax - freqmin)
        //frequency range is 125-440Hz
        val mTrack = generateTone(freq, count)
        if (mTrack != null) mTrack.play()
        return pwr
    }

    // Frees the native audio track once the owner is done with it
    fun release() = track.release()

    private fun generateTone(freqHz: Double, count: Int): AudioTrack? {
        val samples = ShortArray(count)
        var amp = 32767.0
        // fraction of the samples used for the fade-in and the fade-out ramps
        val BANP = 0.5

        run {
            var i = 0
            while (i < count) {
                var expval = 1.0
                // With BANP at 0.5 the envelope rises over the first half and falls over the
                // second, a triangle peaking mid-buffer.
                if (i < count * BANP) expval = i / (count * BANP)
                if (i >= count * (1 - BANP)) expval = (count - i) / (count * BANP)
                // i/2 is the frame index, so left and right share one value.
                val sample = (expval * sin(2 * PI * (i / 2) / (SAMPLE_RATE / freqHz)) * amp).toInt().toShort()
                samples[i] = sample
                samples[i + 1] = sample
                i += 2
            }
        }

        track.write(samples, 0, count)
        return track
    }

    private companion object {
        const val SAMPLE_RATE = 44100
    }
}
