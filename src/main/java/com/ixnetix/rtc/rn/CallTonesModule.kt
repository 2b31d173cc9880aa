/*
 * Plays call audio for a React Native app: a looping ringtone with optional vibration for incoming
 * calls, and, for outgoing calls, a ringback from a given URI or a generated tone. Every public
 * method and invalidate post their work to the main-looper handler, so starts and stops run one at
 * a time in call order. The player, tone generator and repeating task fields are touched only on
 * that thread. Each start calls stopInternal first, so a new sound replaces the old one, and any
 * failure releases partial setup before rejecting the promise.
 */
package com.ixnetix.rtc.rn

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class CallTonesModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Serializes all work on the main thread and also drives the repeating ringback task.
   */
  private val handler = Handler(Looper.getMainLooper())
  private var mediaPlayer: MediaPlayer? = null
  private var toneGenerator: ToneGenerator? = null
  private var ringbackTask: Runnable? = null

  override fun getName(): String {
    return "IxneTixRtcTones"
  }

  override fun invalidate() {
    // Queued behind any start that is pending, so whatever it plays is stopped too.
    handler.post { stopInternal() }
    super.invalidate()
  }

  @ReactMethod
  fun startIncoming(uri: String?, vibrate: Boolean, promise: Promise) {
    handler.post {
      runCatching {
        stopInternal()
        val audioManager = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The sound plays only in normal ringer mode; in vibrate mode it is skipped, but vibration
        // below can still start.
        if (audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
          val resolvedUri = if (uri != null) Uri.parse(uri) else RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
          // Held before setup, so a failed setup is released below.
          MediaPlayer().also { mediaPlayer = it }.apply {
            setDataSource(reactContext, resolvedUri)
            setAudioAttributes(
              AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            )
            isLooping = true
            // Synchronous prepare on the main thread; a bad or unreachable URI throws here and
            // lands in onFailure.
            prepare()
            start()
          }
        }

        // Vibration runs in normal and vibrate modes, so vibrate mode gives vibration without
        // sound and silent mode gives neither.
        if (vibrate && audioManager.ringerMode != AudioManager.RINGER_MODE_SILENT) {
          startVibration()
        }
        promise.resolve(null)
      }.onFailure {
        stopInternal()
        promise.reject("ringtone_failed", it.message, it)
      }
    }
  }

  @ReactMethod
  fun startRingback(uri: String?, promise: Promise) {
    handler.post {
      runCatching {
        stopInternal()
        if (uri != null) {
          // Held before setup, so a failed setup is released below.
          MediaPlayer().also { mediaPlayer = it }.apply {
            setDataSource(reactContext, Uri.parse(uri))
            setAudioAttributes(
              AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            )
            isLooping = true
            prepare()
            start()
          }
        } else {
          // The second argument is the tone volume on ToneGenerator's 0 to 100 scale.
          val generator = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 65)
          toneGenerator = generator
          // Plays a 2 s ringback tone every 6 s until stopped.
          ringbackTask = object : Runnable {
            override fun run() {
              generator.startTone(ToneGenerator.TONE_SUP_RINGTONE, 2000)
              // The task reposts itself on every run, so only removing the callback in
              // stopInternal ends the loop.
              handler.postDelayed(this, 6000)
            }
          }
          // The first tone plays on a later handler turn, after the promise has resolved.
          handler.post(ringbackTask!!)
        }
        promise.resolve(null)
      }.onFailure {
        stopInternal()
        promise.reject("ringback_failed", it.message, it)
      }
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    handler.post {
      stopInternal()
      // Resolves only once everything has been released.
      promise.resolve(null)
    }
  }

  private fun startVibration() {
    val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      (reactContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
    } else {
      @Suppress("DEPRECATION")
      reactContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    } ?: return

    // Wait 0 ms, vibrate 1000 ms, pause 1000 ms; repeat index 0 loops the whole pattern until
    // cancel.
    val pattern = longArrayOf(0, 1000, 1000)
    // Vibration errors are swallowed, so the ringtone still resolves.
    runCatching {
      vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0))
    }
  }

  private fun stopVibration() {
    val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      (reactContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
    } else {
      @Suppress("DEPRECATION")
      reactContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }
    // Cancel runs even when nothing is vibrating, so stopping while idle does no harm.
    runCatching { vibrator?.cancel() }
  }

  private fun stopInternal() {
    // Without this, the task would keep firing every 6 s against a released generator.
    ringbackTask?.let { handler.removeCallbacks(it) }
    ringbackTask = null

    runCatching {
      toneGenerator?.stopTone()
      toneGenerator?.release()
    }
    toneGenerator = null

    // A player that was held but never started skips stop() and is only released; a throw here
    // still lets the field be cleared below.
    runCatching {
      mediaPlayer?.apply {
        if (isPlaying) stop()
        release()
      }
    }
    // Cleared outside runCatching, so a failed release leaves no stale reference.
    mediaPlayer = null
    stopVibration()
  }
}
