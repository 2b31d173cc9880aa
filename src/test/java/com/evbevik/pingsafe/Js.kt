package com.evbevik.pingsafe

import android.app.Application
import android.content.Intent
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Android's start of the app: the launcher intent from the manifest, with [extras]. */
fun launch(vararg extras: Pair<String, String>): ActivityController<MainActivity> {
  val app = RuntimeEnvironment.getApplication()
  val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
  extras.forEach { (key, value) -> intent.putExtra(key, value) }
  return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/** The part that the app's JavaScript plays: it calls modules by name and hears their events. */
class Js(val context: ReactApplicationContext = launchedContext()) {
  val events = mutableListOf<Pair<String, Any?>>()

  init {
    context.addJSEventListener { event, payload -> events += event to payload }
  }

  fun call(module: String, method: String, vararg args: Any?): Any? = context.callFromJS(module, method, *args)

  /** Calls a method whose last argument is a promise, and returns that promise. */
  fun promise(module: String, method: String, vararg args: Any?) = JsPromise().also { call(module, method, *args, it) }

  /** The payloads of [event] as maps, oldest first. */
  fun heard(event: String): List<Map<String, Any?>> =
    events.filter { it.first == event }.map { (_, p) -> if (p is ReadableMap) p.toHashMap() else @Suppress("UNCHECKED_CAST") (p as Map<String, Any?>) }

  companion object {
    fun launchedContext(): ReactApplicationContext {
      launch()
      return (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost.currentReactContext!!
    }
  }
}

class JsPromise : com.facebook.react.bridge.Promise, expo.modules.kotlin.Promise {
  var settled = false
  var value: Any? = null
  var error: String? = null

  override fun resolve(value: Any?) {
    settled = true
    this.value = value
  }

  override fun reject(code: String, message: String?, throwable: Throwable?) {
    settled = true
    error = code
  }
}

val app: Application get() = RuntimeEnvironment.getApplication()
