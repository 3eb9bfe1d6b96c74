/*
 * Stand-in for the LiveKit Android SDK's Room, and for the LiveKit media server (RoomServer),
 * neither of which can be had here. A RoomServer runs at a url inside this process; a Room
 * joins the room that its token names on the server running at the url it is given.
 */
package io.livekit.android.room

import java.io.IOException
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

import kotlin.concurrent.thread

import kotlinx.coroutines.flow.MutableSharedFlow

import org.json.JSONObject

import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant

class Room internal constructor() {
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
    val events = EventListenable(flow)
    val localParticipant = LocalParticipant(this)

    /** The url joined, kept while reconnecting; null once the room is left. */
    @Volatile private var url: String? = null
    @Volatile private var server: RoomServer? = null
    private var name = ""

    val remoteParticipants: Map<Participant.Sid, Participant>
        get() = server?.members(name).orEmpty().filter { it !== this }
            .associate { it.localParticipant.sid to it.localParticipant }

    /** Reads identity, name and room from the token (a JWT) and joins that room at [url]. */
    suspend fun connect(url: String, token: String) {
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(token.split(".")[1])))
        val server = RoomServer.running[url] ?: throw IOException("no LiveKit server runs at $url")
        localParticipant.identity = Participant.Identity(claims.getString("sub"))
        localParticipant.name = claims.optString("name")
        localParticipant.sid = Participant.Sid("PA_" + sids.incrementAndGet())
        name = claims.getJSONObject("video").getString("room")
        this.url = url
        this.server = server
        server.join(name, this)
    }

    /** The stand-in has no video pipeline to share, so a renderer needs nothing more. */
    fun initVideoRenderer(renderer: TextureViewRenderer) = Unit

    fun disconnect() {
        url = null
        server?.leave(name, this)
        server = null
        emit(RoomEvent.Disconnected)
    }

    /** Ends any reconnect still retrying. */
    fun release() {
        url = null
    }

    internal fun emit(event: RoomEvent) {
        flow.tryEmit(event)
    }

    internal fun broadcast(event: RoomEvent) {
        server?.send(name, this, event)
    }

    /** Its server stopped: retries for a few seconds, then rejoins or gives up. */
    internal fun lost() {
        server = null
        emit(RoomEvent.Reconnecting)
        thread(isDaemon = true) {
            repeat(RETRIES) {
                Thread.sleep(100)
                val again = RoomServer.running[url ?: return@thread] ?: return@repeat
                server = again
                again.join(name, this)
                emit(RoomEvent.Reconnected)
                return@thread
            }
            url = null
            emit(RoomEvent.Disconnected)
        }
    }

    private companion object {
        const val RETRIES = 30
        val sids = AtomicInteger()
    }
}

/** The media server's stand-in: rooms of connected clients, kept in memory while it runs. */
class RoomServer(val url: String) {
    private val rooms = ConcurrentHashMap<String, CopyOnWriteArrayList<Room>>()

    fun start() = apply {
        check(running.putIfAbsent(url, this) == null) { "a server already runs at $url" }
    }

    /** Every client still connected loses the server. */
    fun stop() {
        running.remove(url, this)
        val clients = rooms.values.flatten()
        rooms.clear()
        clients.forEach { it.lost() }
    }

    internal fun members(name: String): List<Room> = rooms[name].orEmpty()

    /** A client whose identity is already in the room replaces it. */
    internal fun join(name: String, room: Room) {
        val members = rooms.computeIfAbsent(name) { CopyOnWriteArrayList() }
        members.filter { it.localParticipant.identity == room.localParticipant.identity }
            .forEach { leave(name, it) }
        members += room
        send(name, room, RoomEvent.ParticipantConnected)
    }

    internal fun leave(name: String, room: Room) {
        if (rooms[name]?.remove(room) == true) send(name, room, RoomEvent.ParticipantDisconnected)
    }

    internal fun send(name: String, from: Room, event: RoomEvent) {
        members(name).filter { it !== from }.forEach { it.emit(event) }
    }

    internal companion object {
        val running = ConcurrentHashMap<String, RoomServer>()
    }
}
