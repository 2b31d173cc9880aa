/*
 * Builds the app's React Native host and lists the native module packages it creates: the RTC
 * package's modules first, then the Expo modules.
 */
package com.evbevik.pingsafe

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.ReactPackage
import com.ixnetix.rtc.rn.IxneTixRtcPackage
import expo.modules.ExpoModulesPackage
import expo.modules.ExpoModulesPackageList

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
    object : ReactNativeHost(this) {
      // AppTest expects the module names in exactly this order, so reordering these two packages
      // fails startCreatesEveryModuleThatTheAppLists.
      override fun getPackages(): List<ReactPackage> =
        listOf(IxneTixRtcPackage(), ExpoModulesPackage(ExpoModulesPackageList()))
    }
}
