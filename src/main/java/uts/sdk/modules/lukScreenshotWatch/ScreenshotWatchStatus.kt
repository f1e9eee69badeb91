/*
 * The status from start and info calls: ok when any watcher is registered, a mode of "none",
 * "capture", "file" or "capture+file", the media permission, and the SDK level.
 */
package uts.sdk.modules.lukScreenshotWatch

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ScreenshotWatchStatus : UTSObject {
	@JsonNotNull
	var ok: Boolean
	@JsonNotNull
	var mode: String
	@JsonNotNull
	var mediaPermission: Boolean
	@JsonNotNull
	var sdk: Number
	constructor(ok: Boolean = false, mode: String, mediaPermission: Boolean = false, sdk: Number) : super() {
		this.ok = ok
		this.mode = mode
		this.mediaPermission = mediaPermission
		this.sdk = sdk
	}
}
