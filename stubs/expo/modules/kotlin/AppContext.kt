// Stand-in for Expo's AppContext, ModulesProvider and Promise (Expo runs on React Native and its
// JSI): what a module reaches of the app, and how it settles an AsyncFunction.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import expo.modules.kotlin.modules.Module

class AppContext(private val context: ReactApplicationContext) {
  val reactContext: Context?
    get() = context

  val currentActivity: Activity?
    get() = context.currentActivity

  internal fun emit(event: String, body: Map<String, Any?>?) =
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(event, body)
}

interface ModulesProvider {
  fun getModulesList(): List<Class<out Module>>
}

interface Promise {
  fun resolve(value: Any?)
}
