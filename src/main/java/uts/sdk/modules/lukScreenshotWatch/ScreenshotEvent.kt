/*
 * The event given to the listener: kind "capture" with a null path and the current time, or "file"
 * with a path and the shot time.
 */
package uts.sdk.modules.lukScreenshotWatch

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ScreenshotEvent : UTSObject {
	@JsonNotNull
	var kind: String
	var path: String?
	@JsonNotNull
	var ts: Number
	constructor(kind: String, path: String? = null, ts: Number) : super() {
		this.kind = kind
		this.path = path
		this.ts = ts
	}
}
