/*
 * Holds the outcome of a cloud sync step as a success flag plus a numeric code, and maps that code
 * to a display message.
 */
package com.britefen.note.paint.notefile

import com.britefen.note.paint.core.Context

/**
 * A new instance defaults to success with CODE_SYNC_SUCCESS.
 */
class CloudResult constructor(
    var result: Boolean = true,
    var resultCode: Int = CODE_SYNC_SUCCESS
) {
    /**
     * The codes run 1000 to 1006, one per outcome.
     */
    companion object {
        // 同步成功
        const val CODE_SYNC_SUCCESS = 1000
        // 同步失败
        const val CODE_SYNC_FAILED = 1001

        const val CODE_UPLOAD_FAILED = 1005

        const val CODE_DOWNLOAD_FAILED = 1006
        // 连接不到云盘
        const val CODE_SYNC_CONNECTED_ERROR = 1002
        // 本地不存在或被删除
        const val CODE_LOCAL_NOT_EXISTS = 1003
        // 云端不存在或被删除
        const val CODE_CLOUD_NOT_EXISTS = 1004
    }

    /**
     * Sets the flag and code together; nothing checks that they agree, so true with
     * CODE_SYNC_FAILED is accepted.
     */
    fun setResult(result: Boolean, resultCode: Int) {
        this.result = result
        this.resultCode = resultCode
    }

    fun getCloudResultMsg(context: Context): String {
        // Any code outside 1000–1006, such as 0, falls to the else branch.
        return when (resultCode) {
            CODE_SYNC_SUCCESS -> "同步成功"
            CODE_SYNC_FAILED -> "context.getString(R.string.cloud_sync_failed)"
            CODE_CLOUD_NOT_EXISTS -> "context.getString(R.string.cloud_not_exists)"
            CODE_LOCAL_NOT_EXISTS -> "context.getString(R.string.cloud_local_not_exists)"
            CODE_SYNC_CONNECTED_ERROR -> "context.getString(R.string.cloud_connect_failed)"
            CODE_DOWNLOAD_FAILED -> "context.getString(R.string.cloud_download_failed)"
            CODE_UPLOAD_FAILED -> "context.getString(R.string.cloud_upload_failed)"
            else -> "未知错误"
        }
    }
}
