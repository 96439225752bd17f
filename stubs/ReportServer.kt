// Stand-in for the report server, which can't be reached here: started in-process on a free
// loopback port, it takes POST <base>/report with the parts "body" (the report's JSON) and "image"
// (its PNG), keeps both under target/reports and answers with the report's uuid. A request without
// both parts, or a report without an access token, gets 400.
package am.appwise.reportingtool.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import okhttp3.MultipartReader
import okio.buffer
import okio.source
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue

object ReportServer {

    /** The reports received, with their images. */
    val reports = LinkedBlockingQueue<Pair<JsonObject, ByteArray>>()

    /** The base URL to point RetrofitClient at; the server starts on first use. */
    val url: String by lazy {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api/v1/report") { exchange -> exchange.run { receive(this); close() } }
        server.start()
        "http://127.0.0.1:${server.address.port}/api/v1/"
    }

    private fun receive(exchange: HttpExchange) {
        val parts = HashMap<String?, ByteArray>()
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        if (exchange.requestMethod == "POST" && !boundary.isNullOrEmpty()) {
            val reader = MultipartReader(exchange.requestBody.source().buffer(), boundary)
            while (true) {
                val part = reader.nextPart() ?: break
                parts[part.headers["Content-Disposition"]?.substringAfter("name=\"")?.substringBefore('"')] = part.body.readByteArray()
            }
        }
        val body = parts["body"]
        val image = parts["image"]
        val report = body?.let { runCatching { JsonParser.parseString(String(it)).asJsonObject }.getOrNull() }
        val (status, message) = when {
            report == null || image == null -> 400 to "A report needs the parts body (JSON) and image"
            report["access_token"]?.asString.isNullOrEmpty() -> 400 to "A report needs an access token"
            else -> {
                val uuid = report["uuid"].asString
                val file = "target/reports/$uuid"
                File("target/reports").mkdirs()
                File("$file.json").writeBytes(body)
                File("$file.png").writeBytes(image)
                reports.add(report to image)
                200 to "Report $uuid received"
            }
        }
        val answer = message.toByteArray()
        exchange.sendResponseHeaders(status, answer.size.toLong())
        exchange.responseBody.write(answer)
    }
}
