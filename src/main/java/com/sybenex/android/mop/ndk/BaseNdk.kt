package com.sybenex.android.mop.ndk

/**
 * Loads the native library once, when this object is first used, so it is in place before any
 * external call.
 */
object BaseNdk {

    init {
        System.loadLibrary("ncplatformsdk_base")
    }

    /***
     * 네이티브 라이브러리에서 설정용 private key 를 가져옵니다.
     */
    @JvmStatic
    external fun getConfigPrivateKey(): String
}
