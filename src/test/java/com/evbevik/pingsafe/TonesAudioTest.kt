/*
 * Robolectric tests of the IxneTixRtcTones and IxneTixRtcAudio modules. The constructor records
 * every MediaPlayer created and registers media for two content URIs so that their players can
 * prepare. tones() idles the looper after each call so posted work runs. useDevices sets one
 * device list as both output and communication devices, and route() returns a promise's map.
 */
package com.evbevik.pingsafe

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Vibrator
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.util.DataSource

private const val TONES = "IxneTixRtcTones"
private const val AUDIO = "IxneTixRtcAudio"

@RunWith(RobolectricTestRunner::class)
class TonesAudioTest {
  private val js = Js()
  private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
  private val players = mutableListOf<MediaPlayer>()

  init {
    // Every MediaPlayer the module creates is collected so tests can count players and read their
    // state.
    ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    listOf("content://media/ring", "content://media/back").forEach {
      // MediaInfo(3000, 0) gives 3000 ms of media with no preparation delay. Any other URI has no
      // media info.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(it)), ShadowMediaPlayer.MediaInfo(3000, 0))
    }
  }

  private fun tones(method: String, vararg args: Any?) = js.promise(TONES, method, *args).also { idle(0) }

  private fun useDevices(vararg types: Int) {
    val devices = types.map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() }
    shadowOf(audio).setOutputDevices(devices)
    shadowOf(audio).setAvailableCommunicationDevices(devices)
  }

  private fun route(method: String, vararg args: Any?) = js.promise(AUDIO, method, *args).value as? ReadableMap

  @Test
  fun incomingRingtoneFollowsTheRingerMode() {
    // In normal ringer mode with vibration on, the ringtone plays looped. The vibrator repeats
    // from index 0 a pattern of wait 0, vibrate 1000 ms, pause 1000 ms.
    assertEquals(null, tones("startIncoming", "content://media/ring", true).error)
    assertTrue(players.single().isPlaying && players.single().isLooping)
    assertArrayEquals(longArrayOf(0, 1000, 1000), vibrator.pattern)
    assertEquals(0, vibrator.repeat)
    // stop releases the player to END and stops vibration.
    tones("stop")
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
    assertFalse(vibrator.isVibrating)

    // In vibrate mode only vibration starts, and no second player is created.
    audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
    tones("startIncoming", "content://media/ring", true)
    assertEquals(1, players.size)
    assertTrue(vibrator.isVibrating)

    // Silent mode starts neither sound nor vibration.
    audio.ringerMode = AudioManager.RINGER_MODE_SILENT
    tones("startIncoming", "content://media/ring", true)
    assertFalse(players.size > 1 || vibrator.isVibrating)

    audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
    // A URI without media info fails with ringtone_failed.
    assertEquals("ringtone_failed", tones("startIncoming", "content://media/none", false).error)
  }

  @Test
  fun ringbackPlaysAUriOrRepeatsTheToneUntilStopped() {
    tones("startRingback", "content://media/back")
    assertTrue(players.single().isPlaying)
    // startRingback with null releases the URI player and plays a generated tone instead. Two
    // tones by 6 s show that the tone repeats.
    tones("startRingback", null)
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
    idle(6)
    assertEquals(2, ShadowToneGenerator.getPlayedTones().size)
    tones("stop")
    // After stop, 12 further seconds add no tone, so the repeat was cancelled.
    idle(12)
    assertEquals(2, ShadowToneGenerator.getPlayedTones().size)
  }

  @Test
  fun callAudioRoutesToTheHeadsetUntilStopped() {
    // With a wired headset and a speaker, startCallAudio switches to MODE_IN_COMMUNICATION and
    // picks wired. The available outputs list both devices in device order.
    useDevices(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
    route("startCallAudio", "voice")
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    assertEquals(mapOf("current" to "wired", "available" to listOf("wired", "speaker")), route("getAudioOutputs")?.toHashMap())

    // setAudioOutput moves the communication device to the speaker. JS hears audiooutputchanged
    // for both the start and this switch.
    assertEquals("speaker", route("setAudioOutput", "speaker")?.getString("current"))
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice?.type)
    assertEquals(listOf("wired", "speaker"), js.heard("ixnetix.audiooutputchanged").map { it["current"] })
    // A headset-plug broadcast emits a third change event.
    app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG))
    idle(0)
    assertEquals(3, js.heard("ixnetix.audiooutputchanged").size)

    route("stopCallAudio")
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
  }

  @Test
  fun preferredRouteOrderAndAnUnknownDevice() {
    val preferred = listOf(
      listOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) to "voice",
      listOf(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) to "voice",
      listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) to "voice",
      listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) to "video",
    ).map { (types, mode) ->
      useDevices(*types.toIntArray())
      // Stopping after each read resets the routing for the next case. Bluetooth beats wired and
      // wired beats earpiece, and headphones report as wired. A voice call prefers the earpiece
      // while a video call prefers the speaker.
      route("startCallAudio", mode)
      route("getAudioOutputs")?.getString("current").also { route("stopCallAudio") }
    }
    assertEquals(listOf("bluetooth", "wired", "earpiece", "speaker"), preferred)
    // An unknown output name returns earpiece as current, even though this video call started on
    // the speaker.
    route("startCallAudio", "video")
    assertEquals("earpiece", route("setAudioOutput", "toaster")?.getString("current"))
  }
}
