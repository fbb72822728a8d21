/*
 * Wraps Volley's callback-based requests as a suspend function. sendRequest suspends, builds a
 * FormStringRequest that holds the continuation, and queues it. The success listener resumes with
 * the response body. The error listener resumes by throwing the VolleyError.
 */
package com.fenmeren.xboxStream.adapters.cast.xbox.connection.http

import android.content.Context
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import java.util.HashMap
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class VolleyRequester {

    class FormStringRequest(
        url: String,
        method: Int,
        private val contentType: String,
        private val params: HashMap<String, String>,
        continuation: kotlin.coroutines.Continuation<String?>
    ) : StringRequest(method, url, Response.Listener<String> { response -> continuation.resumeWith(Result.success(response)) }, Response.ErrorListener { error: VolleyError -> continuation.resumeWithException(error) }) {

        override fun getBodyContentType(): String {
            return contentType
        }

        // Volley form-encodes this map into the body of POST and PUT requests, using the content
        // type above.
        override fun getParams(): MutableMap<String, String> {
            return params
        }
    }

    suspend fun sendRequest(context: Context, url: String, method: Int, params: HashMap<String, String>, contentType: String): String? = suspendCoroutine { cont ->
        val queue = Volley.newRequestQueue(context)
        val formRequest = FormStringRequest(url, method, contentType, params, cont)
        queue.add(formRequest)
    }
}
