/*
 * Stand-in for the app's backend, which is not in this repository: the one route that the video
 * room calls, POST /api/video/token, on the JDK's HttpServer at the loopback address (a free
 * port). Each reply is worked out from the request and the data (stubs/backend/data.json).
 */
package space.selteria.backend

import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

class Backend(val data: JSONObject) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://${http.address.hostString}:${http.address.port}"

    /** Each request seen, as "<Authorization header> <body>". */
    val requests = CopyOnWriteArrayList<String>()

    fun start() = apply {
        http.createContext("/api/video/token") { exchange ->
            val auth = exchange.requestHeaders.getFirst("Authorization")
            val body = exchange.requestBody.readBytes().decodeToString()
            requests += "$auth $body"
            val (code, reply) = runCatching { answer(auth?.removePrefix("Bearer "), JSONObject(body).getString("sessionId")) }
                .getOrElse { 400 to error("bad_request") }
            val bytes = reply.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    fun stop() = http.stop(0)

    /** A token request's status and reply: the user's entry token to the session's room. */
    fun answer(accessToken: String?, sessionId: String): Pair<Int, JSONObject> {
        val user = data.getJSONObject("users").optJSONObject(accessToken.orEmpty()) ?: return 401 to error("unauthorized")
        val session = data.getJSONObject("sessions").optJSONObject(sessionId) ?: return 404 to error("session_not_found")
        val booked = session.getJSONArray("booked")
        if ((0 until booked.length()).none { booked.getString(it) == user.getString("id") }) return 403 to error("not_entitled")
        if (!session.getBoolean("open")) return 410 to error("session_closed")
        val livekit = data.getJSONObject("livekit")
        val secret = livekit.optString("apiSecret").ifEmpty { return 503 to error("video_not_configured") }
        val claims = JSONObject()
            .put("iss", livekit.getString("apiKey"))
            .put("sub", user.getString("id"))
            .put("name", user.getString("name"))
            .put("exp", System.currentTimeMillis() / 1000 + 6 * 3600)
            .put("video", JSONObject().put("room", sessionId).put("roomJoin", true))
        return 200 to JSONObject().put("token", jwt(claims, secret)).put("url", livekit.getString("url"))
    }

    private fun error(code: String) = JSONObject().put("error", code)

    /** A JWT signed HS256 with the LiveKit API secret. */
    private fun jwt(claims: JSONObject, secret: String): String {
        val base64 = Base64.getUrlEncoder().withoutPadding()
        val signed = base64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." +
            base64.encodeToString(claims.toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        return signed + "." + base64.encodeToString(mac.doFinal(signed.toByteArray()))
    }
}
