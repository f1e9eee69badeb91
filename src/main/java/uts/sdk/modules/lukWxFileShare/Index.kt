/*
 * Shares a local file to WeChat through the Tencent open SDK. shareFileToWeixinByJs copies its
 * JSON fields into ShareFileOptions and calls shareFileToWeixin. That function checks the app
 * context, whether WeChat is installed and whether the file exists. On Android 7+ it turns the
 * path into a content Uri via buildContentUri, then sends a file message request. Failures inside
 * shareFileToWeixin return false instead of throwing.
 */
package uts.sdk.modules.lukWxFileShare

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXFileObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import io.dcloud.uts.toString

import java.io.File

/**
 * 依次尝试各个 FileProvider authority，返回第一个可用的 content:// Uri
 */
fun buildContentUri(ctx: Context, file: File): Uri? {
    // Authorities are tried in this order, so the ".dc.fileprovider" one wins whenever it can map
    // the file.
    val authorities = _uA(
        ctx.packageName + ".dc.fileprovider",
        ctx.packageName + ".fileprovider"
    )
    var i = 0
    while (i < authorities.length.toInt()) {
        try {
            // getUriForFile throws when the authority is not declared or the file is outside its
            // configured paths; the empty catch moves on to the next authority.
            return FileProvider.getUriForFile(ctx, authorities[i], file)
        } catch (_: Throwable) {
        }
        i++
    }
    // Null means no authority could map the file, and the caller then gives up on the share.
    return null
}

/**
 * 分享文件到微信好友/群聊（Android）
 */
fun shareFileToWeixin(options: ShareFileOptions): Boolean {
    try {
        val appId = if (options.appId.length > 0) options.appId else "YOUR_WECHAT_APP_ID";

        val appContext = UTSAndroid.getAppContext()
        if (appContext == null) return false
        val api = WXAPIFactory.createWXAPI(appContext, appId, false)
        // Registration happens before the install check and sendReq, which both use this api
        // instance.
        api.registerApp(appId)
        if (!api.isWXAppInstalled) return false

        val file = File(options.filePath)
        if (!file.exists()) return false

        val wxFile = WXFileObject()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val uri = buildContentUri(appContext, file)
            if (uri == null) return false
            appContext.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            wxFile.filePath = uri.toString()
        } else {
            wxFile.filePath = file.absolutePath
        }

        val message = WXMediaMessage()
        message.mediaObject = wxFile
        message.title = if (options.title.length > 0) options.title else "文件"

        val req = SendMessageToWX.Req()
        // The transaction id is "wxfile_" plus the base-10 millisecond time, so two calls in the
        // same millisecond share an id.
        req.transaction = "wxfile_" + Date.now().toString(10)
        req.message = message
        req.scene = options.scene.toInt()

        // The result only says whether the request was handed to WeChat, not whether the user
        // finished sharing.
        return api.sendReq(req)
    } catch (e: Throwable) {
        return false
    }
}

/**
 * 分享文件到微信好友/群聊（Android）
 */
fun shareFileToWeixinByJs(options: ShareFileOptionsJSONObject): Boolean {
    // Unset lateinit fields throw here, outside shareFileToWeixin's try block.
    return shareFileToWeixin(
        ShareFileOptions(
            filePath = options.filePath,
            title = options.title,
            scene = options.scene,
            appId = options.appId
        )
    );
}
