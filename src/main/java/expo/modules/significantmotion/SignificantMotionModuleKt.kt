package expo.modules.significantmotion

/**
 * Log tag for every message from this module.
 */
internal const val TAG = "PingSafeSMD"

// How long the CPU is held awake after a trigger.
internal const val WAKE_LOCK_TIMEOUT_MS = 10_000L
