package uts.sdk.modules

import android.app.Activity
import android.app.Application
import android.app.IScreenCaptureObserver
import android.content.ContentValues
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.MediaStore

import io.dcloud.uts.UTSAndroid

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

import uts.sdk.modules.lukWxFileShare.ShareFileOptionsJSONObject
import uts.sdk.modules.lukWxFileShare.shareFileToWeixinByJs

import java.io.File
import java.time.Duration

/**
 * The uni-app host's part under Robolectric: it hands the application and an activity to UTSAndroid,
 * and does what the user, Android's media provider and WeChat's installation would do.
 */
object Host {
    lateinit var app: Application
    lateinit var activity: Activity

    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.context = app
        UTSAndroid.activity = activity
    }

    fun grant() {
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES")
    }

    /** The system tells the activity that its screen was captured; nothing happens while no callback is registered. */
    fun capture() {
        val handler: Any = ReflectionHelpers.getField(activity, "mScreenCaptureCallbackHandler") ?: return
        ReflectionHelpers.getField<IScreenCaptureObserver>(handler, "mObserver").onScreenCaptured()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** An image row is added to MediaStore and observers are notified, as the media provider does. */
    fun save(relativePath: String, name: String, addedSec: Long = System.currentTimeMillis() / 1000,
             takenMs: Long = System.currentTimeMillis()) {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name)
        values.put(MediaStore.Images.Media.DATE_ADDED, addedSec)
        values.put(MediaStore.Images.Media.DATE_TAKEN, takenMs)
        app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        app.contentResolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null)
    }

    /** Runs the main looper until a poll chain (nine polls, 350 ms apart) has ended; realTime lets the clock pass too. */
    fun poll(realTime: Boolean = false) {
        repeat(10) {
            if (realTime) Thread.sleep(350)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
        }
    }

    fun installWeChat() {
        val info = PackageInfo()
        info.packageName = "com.tencent.mm"
        info.applicationInfo = ApplicationInfo()
        info.applicationInfo!!.packageName = "com.tencent.mm"
        shadowOf(app.packageManager).installPackage(info)
    }

    fun file(name: String): File {
        val f = File(app.filesDir, name)
        f.writeText(name)
        return f
    }

    fun share(filePath: String, title: String, scene: Number, appId: String): Boolean {
        val options = ShareFileOptionsJSONObject()
        options.filePath = filePath
        options.title = title
        options.scene = scene
        options.appId = appId
        return shareFileToWeixinByJs(options)
    }
}
