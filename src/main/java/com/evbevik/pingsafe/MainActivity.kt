package com.evbevik.pingsafe

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.ixnetix.rtc.rn.IncomingCallsModule
import com.ixnetix.rtc.rn.IxneTixCallNotifier
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.callnative.CallHolder
import expo.modules.callnative.IncomingCallNotification
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  private val lockScreenHandler = Handler(Looper.getMainLooper())
  private var lockScreenResetRunnable: Runnable? = null

  /**
   * A call can arrive while the device is locked. Only a call that is still pending may
   * temporarily bypass the key guard.
   */
  private fun wakeForIncomingCallIfNeeded(intent: Intent?) {
    val callId = intent?.getStringExtra(IncomingCallNotification.EXTRA_CALL_ID) ?: return
    if (!CallHolder.isPending(callId)) return

    setLockScreenBypass(true)
    // Cancelling the earlier reset lets a second call within the window restart the full 45 s
    // instead of the old timer dropping the bypass early.
    lockScreenResetRunnable?.let(lockScreenHandler::removeCallbacks)
    val reset = Runnable { setLockScreenBypass(false) }
    lockScreenResetRunnable = reset

    // The bypass is dropped again after a fixed window.
    lockScreenHandler.postDelayed(reset, 45_000)
  }

  /**
   * Android 12+ lets no receiver that a notification started open an activity, so the call
   * notification's Accept opens this activity, which hands the action on to the RTC SDK.
   */
  private fun deliverCallAcceptIfNeeded(intent: Intent?) {
    if (intent?.getStringExtra(IxneTixCallNotifier.EXTRA_ACTION) != IxneTixCallNotifier.ACTION_ACCEPT) return
    val callId = intent.getStringExtra(IxneTixCallNotifier.EXTRA_CALL_ID) ?: return
    IxneTixCallNotifier.cancel(this, callId)
    IncomingCallsModule.deliverAction(callId, "accepted")
  }

  private fun setLockScreenBypass(enabled: Boolean) {
    // From API 27 the activity methods replace the window flags. Passing false turns both
    // show-when-locked and turn-screen-on off again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(enabled)
      setTurnScreenOn(enabled)
      return
    }

    @Suppress("DEPRECATION")
    val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
    if (enabled) window.addFlags(flags) else window.clearFlags(flags)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)

    // Update `getIntent()` so later readers see the newest intent.
    setIntent(intent)
    // This runs after setIntent, so any code reading getIntent() also sees this call's intent.
    wakeForIncomingCallIfNeeded(intent)
    deliverCallAcceptIfNeeded(intent)
  }

  override fun onDestroy() {
    // The main-looper handler holds the reset runnable, which refers to this activity. Removing it
    // stops the activity from being kept alive for up to 45 s after destruction.
    lockScreenResetRunnable?.let(lockScreenHandler::removeCallbacks)
    super.onDestroy()
  }

  /**
   * Set up the splash screen
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    SplashScreenManager.registerOnActivity(this)
    // Passing null instead of savedInstanceState means saved state is never restored into the
    // activity.
    super.onCreate(null)

    // A cold start may already carry the incoming-call intent.
    wakeForIncomingCallIfNeeded(intent)
    // A recreated activity has handed its Accept on already.
    if (savedInstanceState == null) deliverCallAcceptIfNeeded(intent)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})
  }

  /**
    * Align the back button behavior with Android S
    * where moving root activities to background instead of finishing activities.
    */
  override fun invokeDefaultOnBackPressed() {
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          if (!moveTaskToBack(false)) {
              // For non-root activities, use the default implementation to finish them.
              super.invokeDefaultOnBackPressed()
          }
          return
      }

      // Use the default back button implementation on Android S
      // because it's doing more than [Activity.moveTaskToBack] in fact.
      super.invokeDefaultOnBackPressed()
  }
}
