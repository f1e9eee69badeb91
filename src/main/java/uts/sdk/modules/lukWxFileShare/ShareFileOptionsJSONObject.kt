/*
 * JSON-side share options that shareFileToWeixinByJs copies field by field, so reading any unset
 * lateinit field throws before sharing starts.
 */
package uts.sdk.modules.lukWxFileShare

import io.dcloud.uts.UTSJSONObject

open class ShareFileOptionsJSONObject: UTSJSONObject() {
  /**
   * 分享平台appId
   */
  lateinit var appId: String
  /**
   * 文件绝对路径（建议放在应用私有目录或外部公有目录【需读写权限】）。
   */
  lateinit var filePath: String
  /**
   * 文件标题
   */
  lateinit var title: String
  /**
   * 场景
   */
  lateinit var scene: Number
}
