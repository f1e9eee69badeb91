/*
 * The result of queryLatestScreenshot: a file path or content URI, the age in seconds, and the
 * shot time in milliseconds.
 */
package uts.sdk.modules.lukScreenshotWatch

open class ShotHit {
	var path: String = ""
	var ageSec: Number = 0
	var shotTs: Number = 0
}
