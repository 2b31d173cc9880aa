// Stand-in for React Native's NativeModule, ReactContextBaseJavaModule and ReactPackage. The
// host's part of a JS call stays here: JS names a module's @ReactMethod and passes its arguments.
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  fun invalidate() {}

  fun invokeFromJS(method: String, args: Array<out Any?>): Any? =
    javaClass.methods.single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }.invoke(this, *args)
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}
