package com.ixnetix.rtc.rn

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactPackage

/** The SDK's React Native modules: incoming calls, call tones and audio routing. */
class IxneTixRtcPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(IncomingCallsModule(reactContext), CallTonesModule(reactContext), AudioRoutingModule(reactContext))
}
