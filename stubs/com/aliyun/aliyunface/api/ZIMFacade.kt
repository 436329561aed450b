// Stand-in for the face-verification SDK (not served here; the real one needs a camera and the
// vendor's service): only the members this app calls.
package com.aliyun.aliyunface.api

import android.content.Context
import android.os.Build
import org.json.JSONObject

class ZIMResponse(val code: Int)

fun interface ZIMCallback {
    fun response(response: ZIMResponse?): Boolean
}

class ZIMFacade {
    // 1000: verification passed; 1001: system error (no set-up, or no token).
    fun verify(verifyToken: String, useMsgBox: Boolean, callback: ZIMCallback) {
        // Replies at once and ignores useMsgBox, unlike the real SDK, which first opens a camera
        // screen.
        callback.response(ZIMResponse(if (installed && verifyToken.isNotBlank()) 1000 else 1001))
    }

    companion object {
        private var installed = false

        fun install(context: Context) {
            installed = true
        }

        fun getMetaInfos(context: Context): String = JSONObject()
            .put("packageName", context.packageName)
            .put("model", Build.MODEL)
            .put("osVersion", Build.VERSION.RELEASE)
            .toString()
    }
}

object ZIMFacadeBuilder {
    fun create(context: Context?) = ZIMFacade()
}
