/*
 * Detects screenshots in two ways and reports them to a single listener. On API 34 and up, a
 * screen-capture callback on the current activity emits "capture" events with no path. A
 * MediaStore image observer emits "file" events: each change starts a delayed poll chain that
 * queries the newest images for a screenshot-like path or name. Top-level fields hold the
 * registrations, the listener, the chain flag and the de-duplication state, and these flows share
 * them. startScreenshotWatch always unregisters everything first, and stopScreenshotWatch must run
 * to release the registrations.
 */
package uts.sdk.modules.lukScreenshotWatch

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

import androidx.core.content.ContextCompat

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.indexOf
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.times
import io.dcloud.uts.toLowerCase

/**
 * startCapture sets these two together and stopCapture clears them; stopCapture and
 * getScreenshotWatchInfo check only the flag.
 */
var captureCb: ShotCaptureCallback? = null
var captureRegistered: Boolean = false

/**
 * Observer callbacks and every retry poll are delivered through this main-looper handler.
 */
val mainHandler: Handler = Handler(Looper.getMainLooper())

var observer: ShotObserver? = null
/**
 * True from an observer change until its poll chain emits or gives up, so that bursts of changes
 * start only one chain.
 */
var chainActive: Boolean = false

/**
 * Capture events are throttled by lastCaptureTs; file events are throttled by lastFileTs and
 * de-duplicated by lastFilePath.
 */
var lastCaptureTs: Number = 0
var lastFileTs: Number = 0
var lastFilePath: String = ""

/**
 * A chain polls at attempts 0 through 8, which is nine queries, the last about 9 × 350 = 3150 ms
 * after the change.
 */
val RETRY_MS: Number = 350
val MAX_RETRY: Number = 8
/**
 * Only the six newest images are examined, so a screenshot pushed below them by newer images is
 * not found.
 */
val SCAN_ROWS: Number = 6
val MAX_AGE_SEC: Number = 30

/**
 * Only one listener exists; a new start replaces it and a stop clears it.
 */
var listener: ((ScreenshotEvent) -> Unit)? = null

/**
 * Null becomes an empty string, so the keyword search never sees null.
 */
fun lower(s: String?): String {
	if (s == null) {
		return ""
	}
	return s.toLowerCase()
}

/**
 * Substring match on the already-lowercased path and name, with two English keywords and two
 * Chinese ones.
 */
fun looksLikeScreenshot(hay: String): Boolean {
	return hay.indexOf("screenshot") >= 0 ||
		hay.indexOf("screencap") >= 0 ||
		hay.indexOf("截屏") >= 0 ||
		hay.indexOf("截图") >= 0
}

/**
 * Returns the newest screenshot-like image among the first SCAN_ROWS rows, whatever its age, or
 * null on no match, an empty or null cursor, or any exception.
 */
fun queryLatestScreenshot(ctx: Context): ShotHit? {
	var cur: Cursor? = null
	try {
		val projection: Array<String> = arrayOf(
			MediaStore.Images.Media._ID,
			MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.DISPLAY_NAME,
			MediaStore.Images.Media.DATE_ADDED,
			MediaStore.Images.Media.DATE_TAKEN
		)
		// Newest first; the ID tiebreak orders images that were added in the same second.
		val sortOrder: String = MediaStore.Images.Media.DATE_ADDED + " DESC, " + MediaStore.Images.Media._ID + " DESC"
		val c: Cursor? = ctx.contentResolver.query(
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			projection,
			null,
			null,
			sortOrder
		)
		cur = c
		if (c == null) {
			return null
		}
		if (!c.moveToFirst()) {
			c.close()
			return null
		}
		val iId: Int = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
		val iData: Int = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
		val iName: Int = c.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
		val iAdded: Int = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
		val iTaken: Int = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)
		val now: Number = System.currentTimeMillis()
		var row: Number = 0
		while (row < SCAN_ROWS) {
			// Row 0 uses the position set by moveToFirst; later rows advance the cursor, and
			// running out ends the scan.
			if (row > 0 && !c.moveToNext()) {
				row += 1
				break
			}
			val path: String? = c.getString(iData)
			val name: String? = c.getString(iName)
			val hay: String = lower(path) + "|" + lower(name)
			if (!looksLikeScreenshot(hay)) {
				row += 1
				continue
			}
			val idL: Long = c.getLong(iId)
			// For example, 1,700,000,000 is below 10^12, so it is read as seconds and becomes
			// 1,700,000,000,000 ms.
			var addedMs: Number = c.getLong(iAdded)
			// 秒级时间戳转为毫秒
			if (addedMs < 1000000000000L) {
				addedMs = addedMs * 1000
			}
			var takenMs: Number = c.getLong(iTaken)
			// A missing DATE_TAKEN of 0 stays 0 and is never chosen.
			if (takenMs > 0 && takenMs < 1000000000000L) {
				takenMs = takenMs * 1000
			}
			var shotMs: Number = addedMs
			// DATE_TAKEN is preferred only from one hour ago to one minute ahead; for example, a
			// DATE_TAKEN two hours old falls back to DATE_ADDED.
			if (takenMs > 0 && takenMs <= now + 60_000 && takenMs >= now - 3_600_000) {
				shotMs = takenMs
			}
			val hit: ShotHit = ShotHit()
			hit.shotTs = shotMs
			// Age in seconds; pollScreenshotFile compares it with MAX_AGE_SEC.
			hit.ageSec = (now - shotMs) / 1000
			if (path != null && path.length > 0) {
				hit.path = path
			} else {
				// When DATA is empty, a content URI is built from the row ID instead.
				hit.path = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + idL).toString()
			}
			c.close()
			return hit
		}
	} catch (_e: Throwable) {
		// ignore
	}
	// Reached after an exception or when no row matched; the successful return has already closed
	// the cursor.
	if (cur != null) {
		cur.close()
	}
	return null
}

fun emitCapture() {
	val now: Number = System.currentTimeMillis()
	// For example, captures at 0 ms and 400 ms give one event; a third at 1000 ms gives a second
	// event.
	if (now - lastCaptureTs >= 1000) {
		lastCaptureTs = now
		val ev: ScreenshotEvent = ScreenshotEvent(kind = "capture", path = null, ts = now)
		listener?.invoke(ev)
	}
}

fun emitFile(path: String, shotTs: Number) {
	// The same path is never reported twice in a row, no matter how much time passes.
	if (path == lastFilePath) {
		return
	}
	val now: Number = System.currentTimeMillis()
	// A different path that arrives within one second of the last file event is dropped.
	if (now - lastFileTs < 1000) {
		return
	}
	lastFileTs = now
	lastFilePath = path
	// ts is the image's own time, while capture events use the current time.
	val ev: ScreenshotEvent = ScreenshotEvent(kind = "file", path = path, ts = shotTs)
	listener?.invoke(ev)
}

/**
 * Runs one step of the poll chain; each exit except a retry clears chainActive so that the
 * observer can start a new chain.
 */
fun pollScreenshotFile(attempt: Number) {
	val ctx: Context? = UTSAndroid.getAppContext()
	if (ctx == null) {
		chainActive = false
		return
	}
	val hit: ShotHit? = queryLatestScreenshot(ctx)
	// An already-reported path keeps the chain retrying until MAX_RETRY rather than ending it.
	if (hit != null && hit.ageSec <= MAX_AGE_SEC && hit.path != lastFilePath) {
		chainActive = false
		emitFile(hit.path, hit.shotTs)
		return
	}
	if (attempt < MAX_RETRY) {
		mainHandler.postDelayed(RetryRunnable(attempt + 1), RETRY_MS.toLong())
		return
	}
	chainActive = false
}

fun hasMediaPermission(ctx: Context): Boolean {
	// API 33 and up use READ_MEDIA_IMAGES; older levels use READ_EXTERNAL_STORAGE.
	var perm: String = "android.permission.READ_MEDIA_IMAGES"
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
		perm = "android.permission.READ_EXTERNAL_STORAGE"
	}
	return ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED
}

fun startCapture(): Boolean {
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
		return false
	}
	val act: Activity? = UTSAndroid.getUniActivity()
	if (act == null) {
		return false
	}
	try {
		captureCb = ShotCaptureCallback()
		// The activity's main executor delivers the callback on the main thread.
		act.registerScreenCaptureCallback(act.mainExecutor, captureCb!!)
		captureRegistered = true
		return true
	} catch (_e: Throwable) {
		captureCb = null
		captureRegistered = false
		return false
	}
}

fun stopCapture() {
	if (!captureRegistered) {
		return
	}
	val act: Activity? = UTSAndroid.getUniActivity()
	if (act != null) {
		try {
			val c: Activity.ScreenCaptureCallback? = captureCb
			if (c != null) {
				act.unregisterScreenCaptureCallback(c)
			}
		} catch (_e: Throwable) {
			// ignore
		}
	}
	captureRegistered = false
	captureCb = null
}

fun startObserver(ctx: Context): Boolean {
	try {
		observer = ShotObserver(mainHandler)
		// With descendants set to true, changes to individual image URIs also notify.
		ctx.contentResolver.registerContentObserver(
			MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			true,
			observer!!
		)
		return true
	} catch (_e: Throwable) {
		observer = null
		return false
	}
}

fun stopObserver() {
	val ctx: Context? = UTSAndroid.getAppContext()
	if (ctx != null) {
		try {
			val o: ContentObserver? = observer
			if (o != null) {
				ctx.contentResolver.unregisterContentObserver(o)
			}
		} catch (_e: Throwable) {
			// ignore
		}
	}
	observer = null
	// Clearing the flag lets a later observer start a fresh chain.
	chainActive = false
}

/**
 * 启动监听；重复调用会先 stop 再重新注册
 */
fun startScreenshotWatch(callback: (ScreenshotEvent) -> Unit): ScreenshotWatchStatus {
	stopScreenshotWatch()
	// The listener is set before the context check, so it stays set even when the returned status
	// is not ok.
	listener = callback
	val st: ScreenshotWatchStatus = ScreenshotWatchStatus(
		ok = false,
		mode = "none",
		mediaPermission = false,
		sdk = Build.VERSION.SDK_INT
	)
	val ctx: Context? = UTSAndroid.getAppContext()
	if (ctx == null) {
		return st
	}
	st.mediaPermission = hasMediaPermission(ctx)
	// Capture is tried whatever the permission state; the file observer is registered only with
	// media permission.
	val hasCapture: Boolean = startCapture()
	var hasFile: Boolean = false
	if (st.mediaPermission) {
		hasFile = startObserver(ctx)
	}
	st.ok = hasCapture || hasFile
	if (hasCapture && hasFile) {
		st.mode = "capture+file"
		return st
	}
	if (hasCapture) {
		st.mode = "capture"
		return st
	}
	if (hasFile) {
		st.mode = "file"
	}
	return st
}

fun stopScreenshotWatch() {
	stopCapture()
	stopObserver()
	listener = null
}

fun getScreenshotWatchInfo(): ScreenshotWatchStatus {
	// The status is rebuilt from the live registration state, not from the result of the last
	// start.
	val st: ScreenshotWatchStatus = ScreenshotWatchStatus(
		ok = captureRegistered || observer != null,
		mode = "none",
		mediaPermission = false,
		sdk = Build.VERSION.SDK_INT
	)
	val ctx: Context? = UTSAndroid.getAppContext()
	if (ctx != null) {
		st.mediaPermission = hasMediaPermission(ctx)
	}
	if (captureRegistered && observer != null) {
		st.mode = "capture+file"
		return st
	}
	if (captureRegistered) {
		st.mode = "capture"
		return st
	}
	if (observer != null) {
		st.mode = "file"
	}
	return st
}

/** 首次调用时把 JS 回调包装为函数并缓存到 fnJS，之后复用 */
fun startScreenshotWatchByJs(callback: UTSCallback): ScreenshotWatchStatus {
	if (callback.fnJS == null) {
		callback.fnJS = { ev: ScreenshotEvent ->
			callback.invoke(ev)
		}
	}
	// The cast holds because fnJS is only ever set above, to a function of ScreenshotEvent.
	@Suppress("UNCHECKED_CAST")
	val fn: (ScreenshotEvent) -> Unit = callback.fnJS as (ScreenshotEvent) -> Unit
	return startScreenshotWatch(fn)
}
fun stopScreenshotWatchByJs() {
	stopScreenshotWatch()
}
fun getScreenshotWatchInfoByJs(): ScreenshotWatchStatus {
	return getScreenshotWatchInfo()
}
