// Stand-in for Expo's ExpoModulesPackage: a React Native package that creates each Expo module of
// the app's list with its appContext, under the JS name from its definition.
package expo.modules

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModulesProvider
import expo.modules.kotlin.modules.Module

class ExpoModulesPackage(private val modulesProvider: ModulesProvider) : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    modulesProvider.getModulesList().map { type ->
      val module = type.getDeclaredConstructor().newInstance()
      module.appContext = AppContext(reactContext)
      ExpoModuleHolder(module)
    }
}

/** JS calls an Expo module's functions by name; startObserving and stopObserving come from its event emitter. */
private class ExpoModuleHolder(module: Module) : NativeModule {
  private val definition = module.definition()

  override fun getName() = definition.name

  override fun invokeFromJS(method: String, args: Array<out Any?>): Any? = when (method) {
    "startObserving" -> definition.onStartObserving?.invoke()
    "stopObserving" -> definition.onStopObserving?.invoke()
    else -> definition.functions.getValue(method)(args)
  }
}
