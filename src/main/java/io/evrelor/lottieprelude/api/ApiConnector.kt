/*
 * Fetches a descriptor by id and downloads files by URI over OkHttp. Each call turns OkHttp's
 * callback-based enqueue into a suspend function with suspendCoroutine, and reports failures as
 * null instead of throwing. The base URL comes from the api.url system property and falls back to
 * a fixed default. One client instance serves both calls.
 */
package io.evrelor.lottieprelude.api

import io.evrelor.lottieprelude.api.model.Descriptor
import kotlin.coroutines.experimental.suspendCoroutine
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.IOException
import java.io.InputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class ApiConnector {
    /**
     * Both requests go through this one client, so they share its connection pool and dispatcher.
     */
    private val client = OkHttpClient()

    private val apiUrl = System.getProperty("api.url", "https://api.example")

    /**
     * Resumes with null on network failure, a missing body or one that is not JSON. Any other HTTP
     * response body is parsed as JSON.
     */
    suspend fun getDescriptor(id: String): Descriptor? =
        suspendCoroutine { continuation ->
            val request = Request.Builder()
                .url("$apiUrl/descriptor/$id")
                .build()
            // enqueue runs the request on OkHttp's dispatcher, so the coroutine suspends here and
            // resumes from a callback thread.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call?, e: IOException?) {
                    continuation.resume(null)
                }

                override fun onResponse(call: Call?, response: Response?) {
                    // The let block evaluates to resume's Unit, which is non-null, so the elvis
                    // branch runs only when the response or its body is null.
                    response?.body()?.let {
                        continuation.resume(try {
                            // string() reads the whole body into memory before Gson parses it.
                            Gson().fromJson(it.string(), Descriptor::class.java)
                        } catch (e: JsonParseException) {
                            null
                        })
                    } ?: continuation.resume(null)
                }
            })
        }

    suspend fun download(uri: String) =
        suspendCoroutine<InputStream?> { continuation ->
            val request = Request.Builder()
                .url(uri)
                .build()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call?, e: IOException?) {
                    continuation.resume(null)
                }

                override fun onResponse(call: Call?, response: Response?) {
                    response?.body()?.let {
                        // Non-success status codes still carry a body, so their content is
                        // returned too, and the stream is handed over unread.
                        continuation.resume(it.byteStream())
                    } ?: continuation.resume(null)
                }
            })
        }
}
