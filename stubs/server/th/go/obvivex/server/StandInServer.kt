// Stand-in for the app's backend, which can't be had: its HTTP side on 127.0.0.1 (functions, uploads).
package th.go.obvivex.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder

/** One call of a backend function: its name and the fields sent (JSON body, multipart fields, query). */
class Request(val fn: String, val fields: JsonObject) {
    fun str(name: String) = fields.str(name)
    fun int(name: String, default: Int) = str(name).toIntOrNull() ?: default
}

/**
 * Answers POST app_api_v3/<function> and portal/app_api_v1/<function> from the table FUNCTIONS over
 * store; an unknown function gets 404. Uploaded files are kept and served back by GET uploads/<name>,
 * and the field that carried one holds that URL. Port 0 takes a free port.
 */
class StandInServer(port: Int = 0, val store: Store = Store.load()) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val uploads = HashMap<String, Pair<String, ByteArray>>()

    val port: Int get() = http.address.port
    /** What BaseURL.SETTING is set to, so the app calls this server. */
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    init {
        http.createContext("/") { ex ->
            try {
                serve(ex)
            } catch (e: Exception) {
                e.printStackTrace()
                send(ex, 500, "text/plain", e.toString().toByteArray())
            } finally {
                ex.close()
            }
        }
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (ex.requestMethod == "GET" && path.startsWith("/uploads/")) {
            val file = uploads[path.removePrefix("/uploads/")]
            return if (file == null) send(ex, 404, "text/plain", ByteArray(0)) else send(ex, 200, file.first, file.second)
        }
        val fn = PREFIXES.firstOrNull { path.startsWith(it) }?.let { path.removePrefix(it).trim('/') }
        val handler = FUNCTIONS[fn]
        if (ex.requestMethod != "POST" || fn == null || handler == null) {
            return send(ex, 404, "text/plain", "no function $path".toByteArray())
        }
        val reply = handler(read(ex, fn), store)
        send(ex, 200, "application/json; charset=utf-8", reply.toByteArray())
    }

    private fun read(ex: HttpExchange, fn: String): Request {
        val body = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = Regex("boundary=\"?([^\";]+)").find(type)?.groupValues?.get(1)
        val fields = if (type.startsWith("multipart/form-data") && boundary != null) multipart(body, boundary)
        else JsonParser.parseString(String(body, Charsets.UTF_8)).let { if (it.isJsonObject) it.asJsonObject else JsonObject() }
        // A function name may carry a query ("newsList?cmd=news_deposit"): those fill what the body lacks.
        ex.requestURI.rawQuery?.split("&")?.forEach { pair ->
            val (k, v) = (pair.split("=", limit = 2) + "").map { URLDecoder.decode(it, "UTF-8") }
            if (!fields.has(k)) fields.addProperty(k, v)
        }
        return Request(fn, fields)
    }

    private fun multipart(body: ByteArray, boundary: String): JsonObject {
        val fields = JsonObject()
        // ISO-8859-1 keeps one char per byte, so file bytes come back unchanged.
        for (part in String(body, Charsets.ISO_8859_1).split("--$boundary")) {
            val split = part.indexOf("\r\n\r\n")
            if (split < 0) continue
            val head = part.substring(0, split)
            val content = part.substring(split + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("\\bname=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val filename = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (filename == null) {
                fields.addProperty(name, String(content, Charsets.UTF_8))
            } else {
                val key = "${uploads.size + 1}-" + filename.replace(Regex("[^A-Za-z0-9._-]"), "_")
                val partType = Regex("Content-Type: *(\\S+)", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1)
                uploads[key] = (partType ?: URLConnection.guessContentTypeFromName(key) ?: "application/octet-stream") to content
                fields.addProperty(name, "${baseUrl}uploads/$key")
            }
        }
        return fields
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    companion object {
        val PREFIXES = listOf("/app_api_v3/", "/portal/app_api_v1/")
    }
}

/** Starts the stand-in on the port given (none or 0: a free one) and prints its base URL. */
fun main(args: Array<String>) {
    val server = StandInServer(args.firstOrNull()?.toInt() ?: 0).start()
    println(server.baseUrl)
}
