/*
 * Runs a small HTTP/1.1 server on a plain ServerSocket that lets guests on the local network
 * browse and download an event's share-gallery results. start binds the port and spawns a daemon
 * accept thread; each connection gets its own daemon thread, is handled as one request and is then
 * closed, and every response says Connection: close. Requests route to an index of enabled events,
 * a per-event page, or media, thumbnail and download endpoints, with PIN checks delegated to
 * OfflineGalleryAccessPolicy and a path-scoped cookie carrying the PIN after a successful entry.
 * The state flow reports running, port and start errors.
 */
package com.tellalin.smilebooth.offlinegallery

import android.util.Log
import com.tellalin.smilebooth.events.EventRepository
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.sharegallery.ShareGalleryRepository
import com.tellalin.smilebooth.sharegallery.ShareGallerySessionRecord
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val TAG = "SmileOfflineGallery"

class OfflineGalleryServer(
    private val eventRepository: EventRepository,
    private val shareGalleryRepository: ShareGalleryRepository,
    private val port: Int = 8080,
) {
    /**
     * Only start and stop replace this value: running becomes true after a successful bind, and a
     * failed bind fills errorMessage.
     */
    private val _state = MutableStateFlow(OfflineGalleryServerState(port = port))

    val state: StateFlow<OfflineGalleryServerState> = _state.asStateFlow()

    /**
     * Set only by start and stop, both synchronized; non-null while the server is meant to be
     * listening.
     */
    @Volatile
    private var serverSocket: ServerSocket? = null

    private var acceptThread: Thread? = null

    @Synchronized
    fun start() {
        // A second start while the socket is open does nothing, which is what lets ensureStarted
        // be called repeatedly.
        if (serverSocket != null && serverSocket?.isClosed == false) return
        try {
            val socket = ServerSocket()
            // Set before bind so a restart soon after stop can rebind the port while old
            // connections linger in TIME_WAIT.
            socket.reuseAddress = true
            socket.bind(InetSocketAddress("0.0.0.0", port))
            // With no client, accept() throws SocketTimeoutException every second, which
            // acceptLoop catches.
            socket.soTimeout = 1000
            serverSocket = socket
            _state.value = OfflineGalleryServerState(running = true, port = port)
            Log.i(TAG, "server=START port=$port")

            // The thread gets this socket instance rather than reading the field, so it keeps
            // looping on its own socket and ends once stop closes it.
            acceptThread = Thread({ acceptLoop(socket) }, "SmileOfflineGalleryAccept").apply {
                isDaemon = true
                start()
            }
        } catch (t: Throwable) {
            serverSocket = null
            _state.value = OfflineGalleryServerState(
                running = false,
                port = port,
                errorMessage = t.message ?: t.javaClass.simpleName,
            )
            Log.e(TAG, "server=FAIL port=$port", t)
        }
    }

    @Synchronized
    fun stop() {
        // Closing the socket makes a waiting accept() throw, after which acceptLoop sees isClosed
        // and exits; client threads already running keep their own sockets and finish.
        runCatching { serverSocket?.close() }
        serverSocket = null
        acceptThread = null
        _state.value = OfflineGalleryServerState(running = false, port = port)
        Log.i(TAG, "server=STOP")
    }

    /**
     * Same as start; it does nothing while the server is listening.
     */
    fun ensureStarted() {
        start()
    }

    private fun acceptLoop(socket: ServerSocket) {
        Log.i(TAG, "acceptor=START port=$port")
        while (!socket.isClosed) {
            try {
                val client = socket.accept()
                // This 5 s read timeout is replaced by CLIENT_READ_TIMEOUT_MS once handle runs.
                client.soTimeout = 5000
                client.tcpNoDelay = true
                Log.d(TAG, "accept remote=${client.inetAddress?.hostAddress}:${client.port}")

                // One thread per connection keeps a slow client from stalling accept; client.use
                // closes the socket whether handle returns or throws, and the thread name carries
                // the remote port.
                Thread(
                    {
                        client.use { accepted ->
                            try {
                                handle(accepted)
                            } catch (t: Throwable) {
                                Log.w(TAG, "request=FAIL ${t.javaClass.simpleName}: ${t.message}")
                            }
                        }
                    },
                    "SmileOfflineGalleryClient-${client.port}",
                ).apply {
                    isDaemon = true
                    start()
                }
            } catch (_: SocketTimeoutException) {
                // Keeps the loop alive and avoids blocking forever inside accept().
            } catch (t: SocketException) {
                // A SocketException on a closed socket means stop was called, so the loop ends;
                // otherwise it pauses briefly and tries again.
                if (socket.isClosed) break
                Log.w(TAG, "accept=RETRY ${t.javaClass.simpleName}: ${t.message}")
                Thread.sleep(ACCEPT_RETRY_DELAY_MS)
            } catch (t: Throwable) {
                if (socket.isClosed) break
                Log.e(TAG, "accept=RETRY unexpected ${t.javaClass.simpleName}: ${t.message}", t)
                Thread.sleep(100)
            }
        }
        Log.i(TAG, "acceptor=STOP port=$port closed=${socket.isClosed}")
    }

    private fun handle(socket: Socket) {
        // Each blocking read waits at most 10 s, so an idle client ends with a timeout exception
        // that the client thread logs.
        socket.soTimeout = CLIENT_READ_TIMEOUT_MS
        val reader = socket.getInputStream().bufferedReader()
        // A client that disconnects or sends an empty first line gets no response at all.
        val requestLine = reader.readLine()?.trim().orEmpty()
        if (requestLine.isBlank()) return
        // e.g. "GET /evento/boda?pin=1234 HTTP/1.1" splits into method, target and version; the
        // version is not checked.
        val parts = requestLine.split(' ')
        if (parts.size < 2) return badRequest(socket)

        val method = parts[0].uppercase(Locale.US)
        // HEAD goes through the same routes and gets the status and headers without a body.
        if (method != "GET" && method != "HEAD") return methodNotAllowed(socket)

        val rawTarget = parts[1]
        val headers = mutableMapOf<String, String>()
        // Headers are read up to the blank line; names are lowercased so lookups of "cookie" and
        // "range" ignore case, and a repeated header keeps its last value.
        while (true) {
            val line = reader.readLine() ?: break
            if (line.isEmpty()) break
            val idx = line.indexOf(':')
            if (idx > 0) {
                headers[line.substring(0, idx).trim().lowercase(Locale.US)] = line.substring(idx + 1).trim()
            }
        }

        // Prefixing a dummy origin lets java.net.URI parse the request target; uri.path comes back
        // percent-decoded, while the raw query is decoded in parseQuery.
        val uri = runCatching { URI("http://localhost$rawTarget") }.getOrNull()
        if (uri == null) return badRequest(socket)
        val path = uri.path ?: "/"
        val query = parseQuery(uri.rawQuery)
        Log.d(TAG, "request=$method path=$path")

        when {
            path == "/" -> serveIndex(socket, method)
            path.startsWith("/evento/") -> serveEventRoute(socket, method, path, query, headers)
            else -> notFound(socket)
        }
    }

    private fun serveIndex(socket: Socket, method: String) {
        // Reads the repository's current event list on each request, so enabling or disabling a
        // gallery shows on the next load.
        val events = eventRepository.events.value.filter { it.offlineGallery.isEnabled }
        html(
            socket = socket,
            status = 200,
            reason = "OK",
            body = page(
                title = "Galería local",
                body = """
                <header><div class="brand">SmileBooth</div><h1>Galería local</h1></header>
                <main><div class="events">${
                    if (events.isEmpty()) "<div class=\"empty\">No hay galerías locales activas.</div>"
                    else events.joinToString("\n") { event ->
                        """
                <a class="event-card" href="/evento/${urlEncodePath(event.slug)}">
                  <strong>${escapeHtml(event.name)}</strong>
                  <span>${escapeHtml(event.photoConfigurationTitle)}</span>
                </a>
                """.trimIndent()
                    }
                }</div></main>
            """.trimIndent(),
            ),
            headOnly = method == "HEAD",
        )
    }

    private fun serveEventRoute(
        socket: Socket,
        method: String,
        path: String,
        query: Map<String, String>,
        headers: Map<String, String>,
    ) {
        // e.g. /evento/boda/media/abc gives [evento, boda, media, abc]; empty segments from
        // doubled or trailing slashes are dropped.
        val parts = path.split('/').filter { it.isNotBlank() }
        if (parts.size < 2 || parts[0] != "evento") return notFound(socket)
        val slug = parts[1]
        // A disabled gallery answers 404 the same as an unknown slug.
        val event = eventRepository.events.value.firstOrNull { it.slug == slug && it.offlineGallery.isEnabled }
            ?: return notFound(socket)

        // The cookie PIN is checked first; a query PIN only counts when the cookie fails, and a
        // valid one leads to a redirect that sets the cookie and drops the PIN from the URL. For a
        // gallery with no PIN, isAuthorized accepts any value, so this check passes and no
        // redirect happens.
        val cookiePin = cookieValue(headers["cookie"], cookieName(event))
        val queryPin = query["pin"]
        val hasCookieAccess = OfflineGalleryAccessPolicy.isAuthorized(event, cookiePin)
        if (!hasCookieAccess && queryPin != null && OfflineGalleryAccessPolicy.isAuthorized(event, queryPin)) {
            return redirectAuthorized(socket, event)
        }
        // Visitors without access see the PIN form at the event root and get 403 on every deeper
        // path.
        if (!hasCookieAccess) {
            return if (parts.size == 2) pinPage(socket, event, method) else forbidden(socket)
        }

        if (parts.size == 2) return eventPage(socket, event, method)
        // Three segments, e.g. /evento/boda/media, give 404; segments after the fourth are
        // ignored.
        if (parts.size < 4) return notFound(socket)
        val kind = parts[2]
        val id = parts[3]
        // Lookups are scoped to this event's sessions, so an id from another event is not found.
        val record = shareGalleryRepository.sessions(event.id).firstOrNull { it.id == id } ?: return notFound(socket)
        // Downloads are checked against canDownload here as well, so a hand-typed download URL is
        // refused when downloads are off.
        when (kind) {
            "media" -> serveRecord(socket, method, record, headers["range"], download = false)
            "thumb" -> serveThumbnail(socket, method, record, headers["range"])
            "download" -> if (!OfflineGalleryAccessPolicy.canDownload(event)) forbidden(socket) else serveRecord(socket, method, record, headers["range"], download = true)
            else -> notFound(socket)
        }
    }

    private fun eventPage(socket: Socket, event: PhotoboothEvent, method: String) {
        // Only records whose digital file still exists are listed, so a removed file drops off the
        // page instead of linking to a 404.
        val records = shareGalleryRepository.sessions(event.id).filter { File(it.digitalFilePath).isFile }
        val cards = if (records.isEmpty()) {
            """<div class="empty"><div class="empty-icon">▧</div><h2>Aún no hay resultados</h2><p>Completa una sesión y aparecerá aquí.</p></div>"""
        } else {
            records.joinToString("\n") { mediaCard(event, it) }
        }
        html(
            socket = socket,
            status = 200,
            reason = "OK",
            body = page(
                title = event.name,
                body = """
                <header>
                  <div class="brand">SmileBooth</div>
                  <h1>${escapeHtml(event.name)}</h1>
                  <p>${records.size} resultado${if (records.size == 1) "" else "s"} · Galería local</p>
                </header>
                <main><div class="gallery">$cards</div></main>
            """.trimIndent(),
            ),
            headOnly = method == "HEAD",
        )
    }

    /**
     * Videos get a poster only when a thumbnail file exists and preload only metadata; images load
     * lazily. Slugs and ids are URL-encoded and text is HTML-escaped before going into the markup.
     */
    private fun mediaCard(event: PhotoboothEvent, record: ShareGallerySessionRecord): String {
        val encodedId = urlEncodePath(record.id)
        val preview = if (record.isVideo) {
            val poster = if (record.thumbnailFilePath != null && File(record.thumbnailFilePath).isFile) {
                " poster=\"/evento/${urlEncodePath(event.slug)}/thumb/$encodedId\""
            } else ""
            """<video controls playsinline preload="metadata"$poster><source src="/evento/${urlEncodePath(event.slug)}/media/$encodedId" type="${escapeHtml(record.mimeType)}"></video>"""
        } else {
            """<img loading="lazy" src="/evento/${urlEncodePath(event.slug)}/media/$encodedId" alt="${escapeHtml(record.title)}">"""
        }
        // The link is shown only when downloads are allowed, the same rule serveEventRoute applies
        // to the download route.
        val download = if (OfflineGalleryAccessPolicy.canDownload(event)) {
            """<a class="download" href="/evento/${urlEncodePath(event.slug)}/download/$encodedId">Descargar</a>"""
        } else ""
        return """
            <article class="media-card">
              <div class="media">$preview</div>
              <div class="meta"><div><strong>${escapeHtml(record.title)}</strong><small>${record.width}×${record.height}</small></div>$download</div>
            </article>
        """.trimIndent()
    }

    /**
     * The form submits pin as a query parameter back to the event root, where serveEventRoute
     * validates it and redirects.
     */
    private fun pinPage(socket: Socket, event: PhotoboothEvent, method: String) {
        html(
            socket,
            200,
            "OK",
            page(
                title = event.name,
                body = """
              <main class="pin-shell">
                <section class="pin-card">
                  <div class="brand">SmileBooth</div>
                  <h1>${escapeHtml(event.name)}</h1>
                  <p>Ingresa el PIN de 4 dígitos para abrir la galería.</p>
                  <form method="get" action="/evento/${urlEncodePath(event.slug)}">
                    <input name="pin" inputmode="numeric" maxlength="4" pattern="[0-9]{4}" placeholder="PIN" autofocus required>
                    <button type="submit">Abrir galería</button>
                  </form>
                </section>
              </main>
            """.trimIndent(),
            ),
            headOnly = method == "HEAD",
        )
    }

    private fun redirectAuthorized(socket: Socket, event: PhotoboothEvent) {
        // The cookie path limits it to this event's routes, so one event's PIN is not sent to
        // another; HttpOnly keeps it away from page scripts.
        val headers = mapOf(
            "Location" to "/evento/${urlEncodePath(event.slug)}",
            "Set-Cookie" to "${cookieName(event)}=${event.offlineGallery.pin}; Path=/evento/${urlEncodePath(event.slug)}; HttpOnly; SameSite=Lax",
        )
        // Empty body; the browser follows Location and sends the new cookie with that request.
        response(socket, 302, "Found", "text/plain; charset=utf-8", ByteArray(0), headers)
    }

    private fun serveThumbnail(
        socket: Socket,
        method: String,
        record: ShareGallerySessionRecord,
        range: String?,
    ) {
        // Without a thumbnail file on disk it serves the media itself, so the thumb route still
        // answers when the media exists.
        val thumb = record.thumbnailFilePath?.let(::File)?.takeIf(File::isFile)
            ?: return serveRecord(socket, method, record, range, download = false)
        // Thumbnails are labelled image/jpeg whatever their file holds.
        serveFile(socket, method, thumb, "image/jpeg", range, contentDisposition = null)
    }

    private fun serveRecord(
        socket: Socket,
        method: String,
        record: ShareGallerySessionRecord,
        range: String?,
        download: Boolean,
    ) {
        val file = File(record.digitalFilePath)
        if (!file.isFile) return notFound(socket)
        // The file name keeps only letters, digits, dot, underscore and dash, replacing others
        // with underscores and capping at 100 characters, e.g. "mi foto.jpg" becomes
        // "mi_foto.jpg".
        val downloadName = sanitizeFileName(
            file.name.ifBlank {
                if (record.isVideo) "video.mp4" else "foto.jpg"
            },
        )
        serveFile(
            socket = socket,
            method = method,
            file = file,
            mimeType = record.mimeType.ifBlank { if (record.isVideo) "video/mp4" else "image/jpeg" },
            rangeHeader = range,
            contentDisposition = if (download) "attachment; filename=\"$downloadName\"" else null,
        )
    }

    private fun serveFile(
        socket: Socket,
        method: String,
        file: File,
        mimeType: String,
        rangeHeader: String?,
        contentDisposition: String?,
    ) {
        // Without a usable Range header the whole file goes out with 200; with one, 206 plus
        // Content-Range, e.g. size 1000 and "bytes=200-" give start 200, end 999, length 800 and
        // "bytes 200-999/1000".
        val size = file.length()
        val range = parseRange(rangeHeader, size)
        val start = range?.first ?: 0L
        val endInclusive = range?.last ?: (size - 1).coerceAtLeast(0)
        // An empty file gives length 0, so only headers are sent.
        val contentLength = if (size == 0L) 0L else (endInclusive - start + 1).coerceAtLeast(0)
        val status = if (range != null) 206 else 200
        val reason = if (range != null) "Partial Content" else "OK"
        val headers = linkedMapOf(
            "Accept-Ranges" to "bytes",
            "Cache-Control" to "no-store",
        )
        if (range != null) headers["Content-Range"] = "bytes $start-$endInclusive/$size"
        if (contentDisposition != null) headers["Content-Disposition"] = contentDisposition

        val out = socket.getOutputStream().buffered()
        writeHeaders(out, status, reason, mimeType, contentLength, headers)
        if (method == "HEAD" || contentLength <= 0L) {
            out.flush()
            return
        }
        FileInputStream(file).use { input ->
            var skipped = 0L
            // skip may move fewer bytes than asked, so it repeats until start is reached or it
            // stops making progress.
            while (skipped < start) {
                val n = input.skip(start - skipped)
                if (n <= 0) break
                skipped += n
            }
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var remaining = contentLength
            // Each read asks for no more than what remains, so a partial range stops at
            // endInclusive; end of file also stops the loop.
            while (remaining > 0) {
                val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                if (read <= 0) break
                out.write(buffer, 0, read)
                remaining -= read
            }
        }
        out.flush()
    }

    private fun html(
        socket: Socket,
        status: Int,
        reason: String,
        body: String,
        headOnly: Boolean,
    ) {
        val bytes = if (headOnly) ByteArray(0) else body.toByteArray(StandardCharsets.UTF_8)
        response(socket, status, reason, "text/html; charset=utf-8", bytes)
    }

    private fun response(
        socket: Socket,
        status: Int,
        reason: String,
        contentType: String,
        body: ByteArray,
        headers: Map<String, String> = emptyMap(),
    ) {
        // The socket is not closed here; the client thread closes it after handle returns.
        val out = socket.getOutputStream().buffered()
        writeHeaders(out, status, reason, contentType, body.size.toLong(), headers)
        if (body.isNotEmpty()) out.write(body)
        out.flush()
    }

    private fun writeHeaders(
        out: BufferedOutputStream,
        status: Int,
        reason: String,
        contentType: String,
        contentLength: Long,
        headers: Map<String, String>,
    ) {
        val sb = StringBuilder()
        // Every response carries Connection: close, matching the one-request-per-connection
        // handling, and nosniff so browsers keep to the declared Content-Type; extra headers
        // follow in map order.
        sb.append("HTTP/1.1 $status $reason\r\n")
        sb.append("Content-Type: $contentType\r\n")
        sb.append("Content-Length: $contentLength\r\n")
        sb.append("Connection: close\r\n")
        sb.append("X-Content-Type-Options: nosniff\r\n")
        headers.forEach { (key, value) -> sb.append("$key: $value\r\n") }
        sb.append("\r\n")
        out.write(sb.toString().toByteArray(StandardCharsets.UTF_8))
    }

    private fun badRequest(socket: Socket) = textError(socket, 400, "Bad Request")
    private fun forbidden(socket: Socket) = textError(socket, 403, "Forbidden")
    private fun notFound(socket: Socket) = textError(socket, 404, "Not Found")
    private fun methodNotAllowed(socket: Socket) = textError(socket, 405, "Method Not Allowed")

    private fun textError(socket: Socket, status: Int, reason: String) {
        // The body is the reason phrase itself, e.g. 404 sends "Not Found".
        response(socket, status, reason, "text/plain; charset=utf-8", reason.toByteArray())
    }

    /**
     * A pair without '=' maps to an empty value and a repeated key keeps the last, e.g.
     * "pin=12%334&x" gives pin to 1234 and x to an empty string.
     */
    private fun parseQuery(raw: String?): Map<String, String> {
        return (raw ?: "")
            .split('&')
            .filter { it.isNotBlank() }
            .mapNotNull {
                val idx = it.indexOf('=')
                val key = if (idx >= 0) it.substring(0, idx) else it
                val value = if (idx >= 0) it.substring(idx + 1) else ""
                urlDecode(key) to urlDecode(value)
            }
            .toMap()
    }

    /**
     * The first pair whose name matches exactly wins and its value is URL-decoded; a missing
     * header or cookie gives null.
     */
    private fun cookieValue(header: String?, name: String): String? {
        return (header ?: "")
            .split(';')
            .map { it.trim() }
            .firstNotNullOfOrNull { part ->
                val idx = part.indexOf('=')
                if (idx > 0 && part.substring(0, idx) == name) urlDecode(part.substring(idx + 1)) else null
            }
    }

    /**
     * Dashes in the event id become underscores, e.g. id a-b gives smile_gallery_a_b.
     */
    private fun cookieName(event: PhotoboothEvent): String = "smile_gallery_${event.id.replace('-', '_')}"

    /**
     * Only the first range of a multi-range header is used, and values are clamped to the file:
     * with size 1000, "bytes=900-5000" gives 900..999, "bytes=5000-" gives 999..999 and
     * "bytes=500-100" gives 500..500.
     */
    private fun parseRange(header: String?, size: Long): LongRange? {
        if (header.isNullOrBlank() || !header.startsWith("bytes=")) return null
        // An empty file has no byte ranges, so it is served whole with 200.
        if (size <= 0L) return null
        val spec = header.removePrefix("bytes=").substringBefore(',').trim()
        val dash = spec.indexOf('-')
        if (dash < 0) return null
        val rawStart = spec.substring(0, dash).trim()
        val rawEnd = spec.substring(dash + 1).trim()
        val start = rawStart.toLongOrNull()
        val end = rawEnd.toLongOrNull()
        if (start != null) {
            val last = size - 1
            val first = start.coerceIn(0, last)
            return first..(end ?: last).coerceIn(first, last)
        }
        // Suffix form "bytes=-N": the last N bytes of the file.
        if (end != null && end > 0) {
            // e.g. size 1000: "bytes=-300" gives 700..999 and "bytes=-5000" gives 0..999.
            return (size - end.coerceAtMost(size))..(size - 1)
        }
        return null
    }

    private fun sanitizeFileName(value: String): String = value
        .replace("[^A-Za-z0-9._-]".toRegex(), "_")
        .take(100)

    private fun urlDecode(value: String): String = URLDecoder.decode(value, StandardCharsets.UTF_8.name())

    /**
     * URLEncoder writes spaces as '+', the form encoding, so they become %20 for use in a path;
     * '/' is encoded too, so a slug stays one segment.
     */
    private fun urlEncodePath(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name())
        .replace("+", "%20")

    /**
     * & is replaced first so the entities added by the later steps are not escaped a second time.
     */
    private fun escapeHtml(value: String): String = value
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")
        .replace("'", "&#39;")

    /**
     * Wraps each body in one shared document with inline CSS, so pages need no further requests;
     * the title is escaped here, so callers pass it raw.
     */
    private fun page(title: String, body: String): String = """
        <!doctype html>
        <html lang="es">
        <head>
          <meta charset="utf-8">
          <meta name="viewport" content="width=device-width,initial-scale=1,viewport-fit=cover">
          <meta name="theme-color" content="#071b33">
          <title>${escapeHtml(title)} · SmileBooth</title>
          <style>
            :root{color-scheme:dark;--bg:#071b33;--card:#15243a;--ink:#fff;--muted:#9ca9ba;--accent:#2ea5ff}
            *{box-sizing:border-box}body{margin:0;font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif;background:linear-gradient(150deg,#071b33,#07101d);color:var(--ink);min-height:100vh}
            header{padding:34px 18px 18px;text-align:center}.brand{font-weight:800;letter-spacing:.04em;color:#7ecbff}h1{margin:8px 0 4px;font-size:clamp(26px,7vw,42px)}header p,.pin-card p{color:var(--muted);margin:0}
            main{max-width:1180px;margin:auto;padding:14px 16px 40px}.events,.gallery{display:grid;grid-template-columns:repeat(auto-fit,minmax(250px,1fr));gap:16px}
            .event-card,.media-card,.pin-card{background:rgba(21,36,58,.94);border:1px solid rgba(255,255,255,.08);border-radius:22px;overflow:hidden;box-shadow:0 16px 45px rgba(0,0,0,.18)}
            .event-card{display:flex;flex-direction:column;text-decoration:none;color:white;padding:22px}.event-card span,.meta small{color:var(--muted);margin-top:5px}
            .media{background:#06111f;aspect-ratio:4/5;display:flex;align-items:center;justify-content:center}.media img,.media video{width:100%;height:100%;object-fit:contain;background:#06111f}
            .meta{display:flex;align-items:center;justify-content:space-between;gap:12px;padding:14px}.meta div{display:flex;flex-direction:column;min-width:0}.download{color:white;background:var(--accent);padding:9px 12px;border-radius:999px;text-decoration:none;font-weight:700;white-space:nowrap}
            .empty{text-align:center;color:var(--muted);padding:80px 20px;grid-column:1/-1}.empty h2{color:white}.empty-icon{font-size:54px}
            .pin-shell{min-height:100vh;display:grid;place-items:center}.pin-card{width:min(92vw,440px);padding:28px;text-align:center}.pin-card form{display:grid;gap:12px;margin-top:22px}.pin-card input{font-size:28px;letter-spacing:.35em;text-align:center;padding:14px;border-radius:14px;border:1px solid rgba(255,255,255,.16);background:#08182a;color:white}.pin-card button{padding:14px;border:0;border-radius:14px;background:var(--accent);color:white;font-size:17px;font-weight:800}
          </style>
        </head>
        <body>$body</body>
        </html>
    """.trimIndent()

    private companion object {
        // Read timeout for one client socket, applied in handle.
        const val CLIENT_READ_TIMEOUT_MS = 10_000
        // Pause after a failed accept before the loop tries again.
        const val ACCEPT_RETRY_DELAY_MS = 50L
    }
}
