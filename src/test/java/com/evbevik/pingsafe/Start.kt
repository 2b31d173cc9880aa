/*
 * Launches MainActivity under Robolectric and prints the native modules the React Native host
 * created. Modules extending ReactContextBaseJavaModule are listed as React Native modules, and
 * all others as Expo modules. It asserts nothing.
 */
package com.evbevik.pingsafe

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactContextBaseJavaModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start under Robolectric: `mvn -q test -Dtest=Start` prints the modules that its host created. */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val activity = launch().get()
    val modules = (activity.application as ReactApplication).reactNativeHost.currentReactContext!!.nativeModules
    val (rn, expo) = modules.entries.partition { it.value is ReactContextBaseJavaModule }
    println("${activity.javaClass.simpleName} started in ${activity.application.javaClass.simpleName}")
    println("React Native modules: ${rn.joinToString { it.key }}")
    println("Expo modules: ${expo.joinToString { it.key }}")
  }
}
