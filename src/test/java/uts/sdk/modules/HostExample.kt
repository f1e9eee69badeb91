/*
 * Replays a scripted run against the screenshot-watch and WeChat file-share modules and prints
 * what comes back. Host.setUp must come first, since every step goes through Host's application
 * and activity. A step's first comma field picks the action and the rest are its arguments.
 * Results appear only as printed lines, including each event the registered callback receives.
 */
package uts.sdk.modules

import io.dcloud.uts.UTSCallback

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import uts.sdk.modules.lukScreenshotWatch.ScreenshotEvent
import uts.sdk.modules.lukScreenshotWatch.ScreenshotWatchStatus
import uts.sdk.modules.lukScreenshotWatch.getScreenshotWatchInfoByJs
import uts.sdk.modules.lukScreenshotWatch.startScreenshotWatchByJs
import uts.sdk.modules.lukScreenshotWatch.stopScreenshotWatchByJs

import java.io.File

/**
 * The start: does the uni-app host's part for the steps in -Dsteps (README), in order. Steps are
 * separated by spaces, a step's arguments by commas; an empty argument is empty.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    fun show(st: ScreenshotWatchStatus) {
        println("status ok=${st.ok} mode=${st.mode} mediaPermission=${st.mediaPermission} sdk=${st.sdk}")
    }

    @Test
    fun run() {
        Host.setUp()
        // Splitting on single spaces leaves empty pieces where spaces repeat or lead, and the
        // filter drops them. Kotlin's split keeps empty fields, so "share,a.pdf,,0," gives an
        // empty title at a[2] and an empty app id at a[4].
        for (step in System.getProperty("steps", "").split(" ").filter { it.isNotEmpty() }) {
            val a = step.split(",")
            println("> " + step)
            when (a[0]) {
                "grant" -> Host.grant()
                "start" -> show(startScreenshotWatchByJs(object : UTSCallback() {
                    override fun invoke(vararg args: Any?) {
                        val ev = args[0] as ScreenshotEvent
                        println("event kind=${ev.kind} path=${ev.path} ts=${ev.ts}")
                    }
                }))
                "capture" -> Host.capture()
                "save" -> { Host.save(a[1], a[2]); Host.poll(realTime = true) }
                "info" -> show(getScreenshotWatchInfoByJs())
                "stop" -> stopScreenshotWatchByJs()
                "wechat" -> Host.installWeChat()
                "file" -> Host.file(a[1])
                "share" -> {
                    // The file is looked up by name in filesDir, so an earlier "file,a.pdf" step
                    // must create it. A scene that isn't a whole number makes toInt throw, which
                    // ends the run.
                    println("shared=" + Host.share(File(Host.app.filesDir, a[1]).path, a[2], a[3].toInt(), a[4]))
                    // nextStartedActivity returns and removes the oldest intent started on the
                    // application, or null when none was started.
                    val sent = shadowOf(Host.app).nextStartedActivity
                    if (sent != null) {
                        println("sent to ${sent.component}: title=${sent.getStringExtra("_wxobject_title")}"
                            + " filePath=${sent.getStringExtra("_wxfileobject_filePath")}"
                            + " scene=${sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1)}"
                            + " appid=${sent.getStringExtra("_mmessage_content")?.substringAfter("appid=")}")
                    }
                }
                else -> println("unknown step")
            }
        }
    }
}
