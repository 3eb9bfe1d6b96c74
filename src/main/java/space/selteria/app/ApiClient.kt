/*
 * Sends a JSON POST with a bearer token on one background thread and hands the result to a
 * Callback on that same thread, never on the main thread. Requests run one at a time in the order
 * post was called. After close, the worker is shut down and execute rejects any further post with
 * RejectedExecutionException.
 */
package space.selteria.app

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * ApiClient – طلبات JSON إلى خادم التطبيق على خيط خلفي، والرد إلى Callback من ذلك الخيط.
 */
class ApiClient(private val session: SessionStore) {
    interface Callback {
        fun onSuccess(json: JSONObject)
        fun onError(message: String)
    }

    private val worker = Executors.newSingleThreadExecutor()

    /** A 2xx JSON reply goes to onSuccess; anything else to onError with the reply's "error". */
    fun post(url: String, body: JSONObject, bearerToken: String, callback: Callback) {
        worker.execute {
            try {
                val http = URL(url).openConnection() as HttpURLConnection
                http.requestMethod = "POST"
                http.doOutput = true
                http.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                http.setRequestProperty("Authorization", "Bearer $bearerToken")
                http.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = http.responseCode
                // A non-2xx status reads the error stream instead, which may be null. A null
                // stream or an empty body both end up as "".
                val text = (if (code in 200..299) http.inputStream else http.errorStream)
                    ?.bufferedReader()?.use { it.readText() }.orEmpty()
                http.disconnect()
                // A 2xx body that isn't JSON makes JSONObject throw, and the catch below turns
                // that into onError.
                if (code in 200..299) callback.onSuccess(JSONObject(text))
                else callback.onError(runCatching { JSONObject(text).getString("error") }.getOrDefault(text.ifEmpty { "HTTP $code" }))
            } catch (e: Exception) {
                // This also catches an exception thrown from inside onSuccess, so a caller can get
                // onError after onSuccess.
                callback.onError(e.message ?: e.toString())
            }
        }
    }

    fun close() {
        worker.shutdownNow()
    }
}
