// Stand-in for React Native's ReadableMap, WritableMap and WritableArray, kept in plain Java
// collections as JS values: numbers are doubles, and a getter of the wrong type throws.
package com.facebook.react.bridge

interface ReadableMap {
  fun hasKey(name: String): Boolean

  /** Null for a missing key or a null value. */
  fun getString(name: String): String?

  fun getDouble(name: String): Double

  fun getBoolean(name: String): Boolean

  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)

  fun putDouble(key: String, value: Double)

  fun putBoolean(key: String, value: Boolean)

  fun putArray(key: String, value: WritableArray?)
}

interface WritableArray {
  fun pushString(value: String?)

  fun toArrayList(): ArrayList<Any?>
}

internal class JavaOnlyMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  override fun hasKey(name: String) = values.containsKey(name)

  override fun getString(name: String) = values[name] as String?

  override fun getDouble(name: String) = values[name] as? Double ?: throw NoSuchElementException("$name is not a number")

  /**
   * A missing key or a value that is not a Boolean throws NoSuchElementException in this stub,
   * while React Native's JavaOnlyMap fails in its cast or unboxing instead.
   */
  override fun getBoolean(name: String) = values[name] as? Boolean ?: throw NoSuchElementException("$name is not a boolean")

  override fun toHashMap() = HashMap(values.mapValues { (_, v) -> if (v is WritableArray) v.toArrayList() else v })

  override fun putString(key: String, value: String?) { values[key] = value }

  override fun putDouble(key: String, value: Double) { values[key] = value }

  override fun putBoolean(key: String, value: Boolean) { values[key] = value }

  override fun putArray(key: String, value: WritableArray?) { values[key] = value }
}

internal class JavaOnlyArray : WritableArray {
  private val values = ArrayList<Any?>()

  override fun pushString(value: String?) { values.add(value) }

  override fun toArrayList() = ArrayList(values)
}

object Arguments {
  @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()

  @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()
}
