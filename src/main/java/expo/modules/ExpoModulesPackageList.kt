/*
 * Names the Expo module classes that MainApplication hands to ExpoModulesPackage; AppTest expects
 * them after the RTC modules, in this order.
 */
package expo.modules

import expo.modules.callnative.CallNativeModule
import expo.modules.kotlin.ModulesProvider
import expo.modules.kotlin.modules.Module
import expo.modules.significantmotion.SignificantMotionModule
import expo.modules.stepcounter.StepCounterModule

/** The app's own Expo modules. */
class ExpoModulesPackageList : ModulesProvider {
  override fun getModulesList(): List<Class<out Module>> =
    listOf(CallNativeModule::class.java, SignificantMotionModule::class.java, StepCounterModule::class.java)
}
