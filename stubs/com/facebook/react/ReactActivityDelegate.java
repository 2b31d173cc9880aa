// Stand-in for React Native's ReactActivityDelegate: starts the host of the activity's
// application and shows an empty root view, as there is no JS bundle to render.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import com.facebook.react.bridge.ReactApplicationContext;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    ReactNativeHost host = ((ReactApplication) mActivity.getApplication()).getReactNativeHost();
    ReactApplicationContext context = host.start();
    context.setCurrentActivity(mActivity);
    mActivity.setContentView(new FrameLayout(mActivity));
  }
}
