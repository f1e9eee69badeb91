/*
 * A Runnable that carries an attempt number; it is posted to the main handler to run one
 * pollScreenshotFile step.
 */
package uts.sdk.modules.lukScreenshotWatch

open class RetryRunnable : Runnable {
	private var attempt: Number = 0

	constructor(attempt: Number) {
		this.attempt = attempt
	}
	override fun run() {
		pollScreenshotFile(this.attempt)
	}
}
