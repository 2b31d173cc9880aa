/*
 * Holds one incoming call's identifiers, caller name and mode, and exposes them as a string-keyed
 * map.
 */
package expo.modules.callnative

data class IncomingCall(
  val callId: String,
  val callerName: String,
  val callerId: String,
  val mode: String
) {
  fun toMap(): Map<String, Any?> = mapOf(
    "callId" to callId,
    "callerName" to callerName,
    "callerId" to callerId,
    "mode" to mode
  )
}
