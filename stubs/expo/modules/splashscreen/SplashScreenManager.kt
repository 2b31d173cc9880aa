// Stand-in for expo-splash-screen's SplashScreenManager: there is no splash screen to keep up
// here, as there is no JS bundle whose first frame would hide it.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  @Suppress("UNUSED_PARAMETER")
  fun registerOnActivity(activity: Activity) {}
}
