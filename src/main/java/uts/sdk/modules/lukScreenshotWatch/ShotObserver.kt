/*
 * Starts one delayed poll chain for each burst of MediaStore image changes and ignores further
 * changes until chainActive clears.
 */
package uts.sdk.modules.lukScreenshotWatch

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler

open class ShotObserver : ContentObserver {
	constructor(handler: Handler) : super(handler) { }

	override fun onChange(selfChange: Boolean, uri: Uri?) {
		if (chainActive) {
			return
		}
		chainActive = true
		mainHandler.postDelayed(RetryRunnable(0), RETRY_MS.toLong())
	}
}
