/*
 * JavaScript drives a call's audio session through a start, route and stop sequence.
 * startCallAudio saves the prior mode and speakerphone state, switches to communication mode,
 * listens for headset and Bluetooth broadcasts and picks an initial route. setAudioOutput changes
 * the route while the session is active. stopCallAudio or invalidate unregisters the listener and
 * restores the saved state. Each route change emits "ixnetix.audiooutputchanged" with the same
 * current and available map that the getters resolve, using the communication-device API on
 * Android 12+ and the SCO and speakerphone flags below that.
 */
package com.ixnetix.rtc.rn

import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/// Routes call audio between earpiece, speaker, wired and Bluetooth outputs.
class AudioRoutingModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Null means no snapshot is held. The snapshot is taken only while null, so a repeated
   * startCallAudio cannot overwrite the original mode with MODE_IN_COMMUNICATION.
   */
  private var previousMode: Int? = null
  private var previousSpeakerphone: Boolean? = null
  private var receiver: BroadcastReceiver? = null

  override fun getName(): String = "IxneTixRtcAudio"

  override fun invalidate() {
    unregisterReceiver()
    restoreAudioMode()
    super.invalidate()
  }

  /**
   * The AudioManager is looked up on each access rather than cached.
   */
  private val audioManager: AudioManager
    get() = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  @ReactMethod
  fun getAudioOutputs(promise: Promise) {
    try {
      promise.resolve(routeState())
    } catch (error: Throwable) {
      promise.reject("audio_route_unavailable", error.message, error)
    }
  }

  @ReactMethod
  fun setAudioOutput(device: String, promise: Promise) {
    try {
      applyRoute(device)
      promise.resolve(routeState())
    } catch (error: Throwable) {
      promise.reject("audio_route_failed", error.message, error)
    }
  }

  @ReactMethod
  fun startCallAudio(mode: String, promise: Promise) {
    try {
      val am = audioManager
      if (previousMode == null) {
        previousMode = am.mode
        previousSpeakerphone = am.isSpeakerphoneOn
      }
      am.mode = AudioManager.MODE_IN_COMMUNICATION
      registerReceiver()
      // Bluetooth outranks wired, and the call mode decides only when neither is present. For
      // example, a voice call with no headset gets "earpiece", and a video call gets "speaker".
      val preferred = when {
        hasDevice("bluetooth") -> "bluetooth"
        hasDevice("wired") -> "wired"
        mode == "voice" -> "earpiece"
        else -> "speaker"
      }
      applyRoute(preferred)
      promise.resolve(null)
    } catch (error: Throwable) {
      promise.reject("audio_session_failed", error.message, error)
    }
  }

  @ReactMethod
  fun stopCallAudio(promise: Promise) {
    unregisterReceiver()
    restoreAudioMode()
    promise.resolve(null)
  }

  /**
   * If fetching the AudioManager throws, the method returns early and the snapshot fields keep
   * their values.
   */
  private fun restoreAudioMode() {
    val am = try {
      audioManager
    } catch (_: Throwable) {
      return
    }
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
      if (am.isBluetoothScoOn) {
        am.stopBluetoothSco()
        am.isBluetoothScoOn = false
      }
      previousSpeakerphone?.let { speaker ->
        @Suppress("DEPRECATION")
        am.isSpeakerphoneOn = speaker
      }
      previousMode?.let { am.mode = it }
    } catch (_: Throwable) {
      // Teardown must not become a JS-visible crash path.
    }
    // The snapshot is cleared even when the restore steps threw, so the next startCallAudio takes
    // a fresh one.
    previousMode = null
    previousSpeakerphone = null
  }

  private fun applyRoute(device: String) {
    val am = audioManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // If no available device matches, the communication device is cleared and the legacy flags
      // below are applied. For example, "bluetooth" with no SCO or BLE device falls through to
      // startBluetoothSco.
      val target = am.availableCommunicationDevices.firstOrNull { matches(it.type, device) }
      if (target != null) {
        am.setCommunicationDevice(target)
        emitRouteChange()
        return
      }
      am.clearCommunicationDevice()
    }
    // "earpiece", "wired" and any unknown name all take the else branch, which turns off SCO and
    // the speakerphone.
    when (device) {
      "bluetooth" -> {
        @Suppress("DEPRECATION")
        am.startBluetoothSco()
        am.isBluetoothScoOn = true
        am.isSpeakerphoneOn = false
      }
      "speaker" -> {
        if (am.isBluetoothScoOn) {
          am.stopBluetoothSco()
          am.isBluetoothScoOn = false
        }
        @Suppress("DEPRECATION")
        am.isSpeakerphoneOn = true
      }
      else -> {
        if (am.isBluetoothScoOn) {
          am.stopBluetoothSco()
          am.isBluetoothScoOn = false
        }
        @Suppress("DEPRECATION")
        am.isSpeakerphoneOn = false
      }
    }
    emitRouteChange()
  }

  /**
   * An unknown device name matches no type, so it selects nothing.
   */
  private fun matches(type: Int, device: String): Boolean = when (device) {
    "earpiece" -> type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
    "speaker" -> type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
    "bluetooth" ->
      type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLE_HEADSET
    "wired" -> type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
    else -> false
  }

  private fun hasDevice(device: String): Boolean = availableOutputs().contains(device)

  private fun availableOutputs(): List<String> {
    // The linked set keeps the first-seen order and drops duplicates, so two speaker devices yield
    // one "speaker". Device types matching no category are skipped.
    val result = linkedSetOf<String>()
    audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).forEach { device ->
      when {
        matches(device.type, "speaker") -> result.add("speaker")
        matches(device.type, "earpiece") -> result.add("earpiece")
        matches(device.type, "bluetooth") -> result.add("bluetooth")
        matches(device.type, "wired") -> result.add("wired")
      }
    }
    return result.toList()
  }

  private fun currentOutput(): String {
    val am = audioManager
    // On Android 12+, the active communication device decides, checked in the listed order. If
    // there is none, or it matches nothing, the legacy flags decide instead, and "wired" is
    // reported whenever a wired output exists while SCO and the speakerphone are off.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      am.communicationDevice?.let { active ->
        listOf("bluetooth", "wired", "speaker", "earpiece").forEach { candidate ->
          if (matches(active.type, candidate)) return candidate
        }
      }
    }
    return when {
      am.isBluetoothScoOn -> "bluetooth"
      am.isSpeakerphoneOn -> "speaker"
      hasDevice("wired") -> "wired"
      else -> "earpiece"
    }
  }

  private fun routeState(): WritableMap {
    val state = Arguments.createMap()
    state.putString("current", currentOutput())
    val devices = Arguments.createArray()
    availableOutputs().forEach(devices::pushString)
    state.putArray("available", devices)
    return state
  }

  private fun emitRouteChange() {
    // Without an active React instance, the event is dropped, not queued.
    if (!reactContext.hasActiveReactInstance()) return
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("ixnetix.audiooutputchanged", routeState())
  }

  private fun registerReceiver() {
    // This guard keeps repeated startCallAudio calls from registering a second receiver.
    if (receiver != null) return
    val filter = IntentFilter().apply {
      addAction(Intent.ACTION_HEADSET_PLUG)
      addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
      addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
    }
    val routeReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent?) {
        // A broadcast without the Bluetooth profile state reads -1. If a connection reports
        // STATE_CONNECTED while a Bluetooth output is listed, the route switches to it. Any other
        // broadcast only re-emits the current state.
        val state = intent?.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)
        if (state == BluetoothProfile.STATE_CONNECTED && hasDevice("bluetooth")) {
          try {
            applyRoute("bluetooth")
          } catch (_: Throwable) {
          }
        } else {
          emitRouteChange()
        }
      }
    }
    receiver = routeReceiver
    // On Android 13+, a runtime receiver must declare whether it is exported, and this one is
    // registered as not exported.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      reactContext.registerReceiver(routeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      @Suppress("UnspecifiedRegisterReceiverFlag")
      reactContext.registerReceiver(routeReceiver, filter)
    }
  }

  private fun unregisterReceiver() {
    receiver?.let {
      try {
        // A failed unregister is ignored, and the field is cleared regardless, so registerReceiver
        // can register again.
        reactContext.unregisterReceiver(it)
      } catch (_: Throwable) {
      }
    }
    receiver = null
  }

  /**
   * These empty methods let JavaScript attach event listeners. Events are emitted whether or not
   * any listener is attached.
   */
  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Int) {}
}
