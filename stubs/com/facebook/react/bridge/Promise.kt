// Stand-in for React Native's Promise (the host runtime cannot run on a JVM): JS passes one to a
// @ReactMethod, and the module settles it.
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}
