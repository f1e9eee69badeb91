/*
 * Checks that sharing a file starts an intent toward WeChat's package carrying a content URI,
 * title, scene and app id, and that share returns false otherwise. Before each test,
 * FileProvider's static cache and Host are reset. WeChat counts as present only after
 * Host.installWeChat adds its package to the shadow package manager.
 */
package uts.sdk.modules.lukWxFileShare

import androidx.core.content.FileProvider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

import uts.sdk.modules.Host

import java.io.File

@RunWith(RobolectricTestRunner::class)
class WxFileShareTest {
    @Before
    fun setUp() {
        // FileProvider caches the previous test's folders.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        Host.setUp()
    }

    @Test
    fun shareSendsTheFileToWeChat() {
        Host.installWeChat()
        assertTrue(Host.share(Host.file("a.pdf").path, "Report", 1, "wx123"))
        val sent = shadowOf(Host.app).nextStartedActivity
        assertEquals("com.tencent.mm", sent.component!!.packageName)
        // The plain filesDir path is expected to come out as a content URI under the module's
        // provider authority, with files as the segment for filesDir.
        assertEquals("content://uts.sdk.modules.luk.fileprovider/files/a.pdf", sent.getStringExtra("_wxfileobject_filePath"))
        assertEquals("Report", sent.getStringExtra("_wxobject_title"))
        assertEquals(1, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1))
        assertTrue(sent.getStringExtra("_mmessage_content")!!.endsWith("appid=wx123"))
    }

    @Test
    fun emptyTitleAndAppIdTakeDefaults() {
        Host.installWeChat()
        // An empty title and app id are replaced: the title by the module's default and the app id
        // by a placeholder at the end of the message content.
        assertTrue(Host.share(Host.file("a.pdf").path, "", 0, ""))
        val sent = shadowOf(Host.app).nextStartedActivity
        assertEquals("文件", sent.getStringExtra("_wxobject_title"))
        assertTrue(sent.getStringExtra("_mmessage_content")!!.endsWith("appid=YOUR_WECHAT_APP_ID"))
    }

    @Test
    fun falseWithoutWeChatFileOrProvider() {
        val file = Host.file("a.pdf")
        assertFalse(Host.share(file.path, "Report", 0, "wx123"))
        Host.installWeChat()
        // Order matters here. The first share fails with WeChat absent; with WeChat installed, a
        // missing file and a file in a getDir folder outside filesDir still each give false.
        assertFalse(Host.share(File(Host.app.filesDir, "missing.pdf").path, "Report", 0, "wx123"))
        val outside = File(Host.app.getDir("outside", 0), "a.pdf")
        outside.writeText("a")
        assertFalse(Host.share(outside.path, "Report", 0, "wx123"))
    }

    @Test
    fun unsetFieldThrows() {
        assertThrows(UninitializedPropertyAccessException::class.java) {
            shareFileToWeixinByJs(ShareFileOptionsJSONObject())
        }
    }
}
