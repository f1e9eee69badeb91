/*
 * Typed share options read by shareFileToWeixin, where an empty title or appId falls back to a
 * default and scene is converted with toInt.
 */
package uts.sdk.modules.lukWxFileShare

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ShareFileOptions(
  /**
   * 文件绝对路径（建议放在应用私有目录或外部公有目录【需读写权限】）。
   */
  @JsonNotNull
  var filePath: String,
  /**
   * 文件标题
   */
  @JsonNotNull
  var title: String,
  /**
   * 场景
   */
  @JsonNotNull
  var scene: Number,
  /**
   * 微信应用自定义appId
   */
  @JsonNotNull
  var appId: String
): UTSObject() {
}
