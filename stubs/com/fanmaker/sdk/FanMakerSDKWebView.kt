// Stand-in for the FanMaker SDK's com.fanmaker.sdk.FanMakerSDKWebView: the loyalty web screen,
// here an empty activity.
package com.fanmaker.sdk

import android.app.Activity

class FanMakerSDKWebView : Activity()
