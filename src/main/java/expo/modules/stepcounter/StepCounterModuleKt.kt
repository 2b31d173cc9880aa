package expo.modules.stepcounter

internal const val TAG = "PingSafeSteps"

/**
 * How long getCumulativeSteps waits for a reading before resolving null, in milliseconds.
 */
internal const val READ_TIMEOUT_MS = 3000L
