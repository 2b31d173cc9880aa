// Stand-in for React Native's ReactApplicationContext: the app's context with the modules that the
// host created, and the JS side's event listeners, which every emitted event reaches.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

interface JavaScriptModule

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  val nativeModules = LinkedHashMap<String, NativeModule>()
  private val jsListeners = CopyOnWriteArrayList<(String, Any?) -> Unit>()
  var currentActivity: Activity? = null

  fun hasActiveReactInstance(): Boolean = nativeModules.isNotEmpty()

  /** JS subscribes to every event that native code emits. */
  fun addJSEventListener(listener: (event: String, payload: Any?) -> Unit) {
    jsListeners.add(listener)
  }

  /** JS calls a method of a module by the module's JS name. */
  fun callFromJS(module: String, method: String, vararg args: Any?): Any? =
    nativeModules.getValue(module).invokeFromJS(method, args)

  fun <T : JavaScriptModule> getJSModule(type: Class<T>): T =
    type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, _, args ->
      jsListeners.forEach { it(args[0] as String, args.getOrNull(1)) }
    })
}
