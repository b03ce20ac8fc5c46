package com.quavaren.media.interceptors

import okhttp3.Interceptor
import okhttp3.Response

public class CacheRedirectsInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        throw NullPointerException()
    }
}
