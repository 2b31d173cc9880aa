// Stand-in for Expo's Module and its ModuleDefinition builder (Expo runs on React Native and its
// JSI): a module's JS name, its functions and its observing hooks.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.emit(name, body)
}

class ModuleDefinitionData {
  var name = ""
    private set
  val functions = LinkedHashMap<String, (Array<out Any?>) -> Any?>()
  var onStartObserving: (() -> Unit)? = null
    private set
  var onStopObserving: (() -> Unit)? = null
    private set

  fun Name(name: String) {
    this.name = name
  }

  @Suppress("UNUSED_PARAMETER")
  fun Events(vararg names: String) {}

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { body() }
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    functions[name] = { args -> body(args[0] as Promise) }
  }

  fun OnStartObserving(body: () -> Unit) {
    onStartObserving = body
  }

  fun OnStopObserving(body: () -> Unit) {
    onStopObserving = body
  }
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)
