package com.quavaren.media.interceptors

import java.util.concurrent.ConcurrentHashMap
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response

public class CacheRedirectsInterceptor : Interceptor {
    private val redirects = ConcurrentHashMap<HttpUrl, HttpUrl>()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // A URL seen redirecting before goes straight to where it led; the latest target is kept.
        val target = redirects[request.url]
        val response = chain.proceed(if (target != null) request.newBuilder().url(target).build() else request)
        if (response.request.url != request.url) redirects[request.url] = response.request.url
        return response
    }
}
