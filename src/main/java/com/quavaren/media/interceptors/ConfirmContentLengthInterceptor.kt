/*
 * Wraps each response body so that reading it fails with an IOException when the stream ends
 * before the declared content length has been read. The interceptor swaps in the wrapping body.
 * That body's source counts bytes as they pass and checks the count at end of stream, while length
 * and type come from the original body.
 */
package com.quavaren.media.interceptors

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer

public class ConfirmContentLengthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val body = response.body
        return if (body != null) {
            response.newBuilder()
                .body(ConfirmContentLengthResponseBody(body))
                .build()
        } else {
            response
        }
    }

    class ConfirmContentLengthResponseBody(
        private val responseBody: ResponseBody,
    ) : ResponseBody() {
        override fun contentLength(): Long = responseBody.contentLength()

        override fun contentType(): MediaType? = responseBody.contentType()

        /**
         * Built on the first source() call, so later calls share one reader and one byte count.
         */
        private val bufferedSource: BufferedSource by lazy {
            // Fails if the stream ends before the declared content length was read.
            val source: Source = object : ForwardingSource(responseBody.source()) {
                var totalBytesRead = 0L

                override fun read(sink: Buffer, byteCount: Long): Long {
                    val bytesRead = delegate.read(sink, DEFAULT_BUFFER_SIZE.toLong())
                    if (bytesRead != -1L) {
                        totalBytesRead += bytesRead
                    } else if (totalBytesRead < responseBody.contentLength()) {
                        throw IOException("Unexpected end of data")
                    }
                    return bytesRead
                }
            }

            source.buffer()
        }

        override fun source(): BufferedSource = bufferedSource
    }
}
