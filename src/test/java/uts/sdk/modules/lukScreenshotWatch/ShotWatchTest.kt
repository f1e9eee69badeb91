/*
 * Checks the screenshot watcher against a simulated host. Host fakes screen captures, MediaStore
 * inserts and looper time, while events collects every ScreenshotEvent the callback receives. Each
 * test starts from a stopped watcher with lastCaptureTs, lastFileTs and lastFilePath cleared.
 * registered() reads the activity's capture registrations and the MediaStore image observers
 * directly, so tests can see what start and stop leave behind.
 */
package uts.sdk.modules.lukScreenshotWatch

import android.provider.MediaStore
import android.util.ArrayMap

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

import uts.sdk.modules.Host

// Robolectric names its data folders after the test class and method: no screenshot words in them.
@RunWith(RobolectricTestRunner::class)
class ShotWatchTest {
	val events = ArrayList<ScreenshotEvent>()
	val callback = object : UTSCallback() {
		override fun invoke(vararg args: Any?) {
			events.add(args[0] as ScreenshotEvent)
		}
	}

	/** Capture callbacks on the activity and observers on MediaStore images. */
	fun registered(): List<Int> {
		// Assumes a capture callback was registered at some point; Host.capture instead returns
		// early when this handler is null.
		val handler: Any = ReflectionHelpers.getField(Host.activity, "mScreenCaptureCallbackHandler")
		return listOf(
			ReflectionHelpers.getField<ArrayMap<*, *>>(handler, "mScreenCaptureRegistrations").size,
			shadowOf(Host.app.contentResolver).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size
		)
	}

	@Before
	fun setUp() {
		// Top-level state outlives a test in this JVM.
		stopScreenshotWatch()
		lastCaptureTs = 0
		lastFileTs = 0
		lastFilePath = ""
		Host.setUp()
	}

	@Test
	fun startWithPermissionRegistersCaptureAndFileOnce() {
		Host.grant()
		startScreenshotWatchByJs(callback)
		val st = startScreenshotWatchByJs(callback)
		assertEquals(true, st.ok)
		assertEquals("capture+file", st.mode)
		assertEquals(true, st.mediaPermission)
		assertEquals(35, st.sdk)
		assertEquals(listOf(1, 1), registered())
	}

	@Test
	fun captureGivesOneEventASecond() {
		startScreenshotWatchByJs(callback)
		val before = System.currentTimeMillis()
		Host.capture()
		Host.capture()
		assertEquals(1, events.size)
		assertEquals("capture", events[0].kind)
		assertNull(events[0].path)
		assertTrue(events[0].ts.toLong() in before..System.currentTimeMillis())
	}

	@Test
	fun savedShotGivesFileEventWithPathAndShotTime() {
		Host.grant()
		startScreenshotWatchByJs(callback)
		val taken = System.currentTimeMillis() - 5000
		Host.save("Pictures/Screenshots", "Screenshot_1.png", takenMs = taken)
		Host.poll()
		assertEquals(1, events.size)
		assertEquals("file", events[0].kind)
		assertTrue(events[0].path!!.contains("Pictures/Screenshots/Screenshot_1"))
		assertEquals(taken, events[0].ts)
	}

	@Test
	fun otherNamesOldRowsAndRowsBelowTheSixthGiveNoEvent() {
		Host.grant()
		startScreenshotWatchByJs(callback)
		val now = System.currentTimeMillis()
		Host.save("Pictures/Camera", "IMG_1.png")
		Host.poll()
		// DATE_ADDED is 60 s and DATE_TAKEN 60 000 ms before now. The row has a screenshot name in
		// the screenshot folder, yet the test expects no event because of its age.
		Host.save("Pictures/Screenshots", "Screenshot_old.png", now / 1000 - 60, now - 60_000)
		Host.poll()
		Host.save("Pictures/Screenshots", "截屏_1.png")
		// Six camera rows are saved after the screenshot row, making it the seventh newest, and
		// the test expects no event from it.
		repeat(6) { Host.save("Pictures/Camera", "IMG_2_$it.png") }
		Host.poll()
		assertEquals(0, events.size)
	}

	@Test
	fun samePathIsNotReportedTwiceInARow() {
		Host.grant()
		startScreenshotWatchByJs(callback)
		Host.save("Pictures/Screenshots", "Screenshot_1.png")
		Host.poll()
		// As if a second had passed: only the path rule is left.
		lastFileTs = 0
		// This camera row only causes another scan, and Screenshot_1 is still stored. With
		// lastFileTs cleared above, the count staying at 1 rests on lastFilePath matching it.
		Host.save("Pictures/Camera", "IMG_1.png")
		Host.poll()
		assertEquals(1, events.size)
	}

	@Test
	fun takenTimeOutsideTheHourFallsBackToDateAdded() {
		Host.grant()
		startScreenshotWatchByJs(callback)
		val addedSec = System.currentTimeMillis() / 1000
		// The taken time is two hours (7 200 000 ms) before the added time. For example, addedSec
		// 10 000 gives takenMs 2 800 000 and an expected ts of 10 000 000.
		Host.save("Pictures/Screenshots", "Screenshot_1.png", addedSec, addedSec * 1000 - 7_200_000)
		Host.poll()
		assertEquals(addedSec * 1000, events[0].ts)
	}

	@Test
	fun stopEndsBothWatches() {
		Host.grant()
		startScreenshotWatchByJs(callback)
		stopScreenshotWatchByJs()
		assertEquals(listOf(0, 0), registered())
		Host.capture()
		Host.save("Pictures/Screenshots", "Screenshot_1.png")
		Host.poll()
		assertEquals(0, events.size)
		assertEquals("none", getScreenshotWatchInfoByJs().mode)
		assertEquals(false, getScreenshotWatchInfoByJs().ok)
	}

	@Test
	fun infoFollowsWhatIsRegisteredAndThePermissionNow() {
		// With no activity only the file watch can start. Restoring the activity afterward leaves
		// the reported mode at file, so info reflects what was registered.
		UTSAndroid.activity = null
		Host.grant()
		assertEquals("file", startScreenshotWatchByJs(callback).mode)
		UTSAndroid.activity = Host.activity
		assertEquals("file", getScreenshotWatchInfoByJs().mode)
		// Denying permission and starting again gives capture only. The later grant shows
		// mediaPermission is read anew on each info call.
		shadowOf(Host.app).denyPermissions("android.permission.READ_MEDIA_IMAGES")
		val st = startScreenshotWatchByJs(callback)
		assertEquals("capture", st.mode)
		assertEquals(false, st.mediaPermission)
		assertEquals("capture", getScreenshotWatchInfoByJs().mode)
		Host.grant()
		assertEquals(true, getScreenshotWatchInfoByJs().mediaPermission)
	}
}
