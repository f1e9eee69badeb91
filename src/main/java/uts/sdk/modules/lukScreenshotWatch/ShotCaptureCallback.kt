/*
 * Forwards each system screen-capture notice to emitCapture, which drops any repeat within one
 * second.
 */
package uts.sdk.modules.lukScreenshotWatch

import android.app.Activity

// API 34+
open class ShotCaptureCallback : Activity.ScreenCaptureCallback {
	override fun onScreenCaptured() {
		emitCapture()
	}
}
