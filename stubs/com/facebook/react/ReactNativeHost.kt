// Stand-in for React Native's ReactApplication and ReactNativeHost: the host creates the native
// modules of the packages that the application lists, once, in one ReactApplicationContext.
package com.facebook.react

import android.app.Application
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactPackage

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
}

abstract class ReactNativeHost(private val application: Application) {
  var currentReactContext: ReactApplicationContext? = null
    private set

  protected abstract fun getPackages(): List<ReactPackage>

  fun start(): ReactApplicationContext =
    currentReactContext ?: ReactApplicationContext(application).also { context ->
      currentReactContext = context
      getPackages().flatMap { it.createNativeModules(context) }.forEach { context.nativeModules[it.getName()] = it }
    }
}
