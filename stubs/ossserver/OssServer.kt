// Stand-in for the object-storage service (the vendor's can't be had here): a small HTTP server on
// this machine that does the real work of a path-style PutObject. Each bucket is a folder under its folder.
package ossserver

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

object OssServer {
    @JvmStatic
    fun main(args: Array<String>) {
        start(args[0].toInt(), File(args[1]))
    }

    // Port 0 takes a free port: read it back from server.address.port.
    fun start(port: Int, folder: File): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        // Authorization headers are never checked here, unlike OSS, which rejects a request whose
        // signature or security token doesn't match.
        server.createContext("/") { exchange ->
            val (bucket, key) = exchange.requestURI.path.removePrefix("/").split("/", limit = 2) + ""
            val bucketFolder = File(folder, bucket)
            if (exchange.requestMethod != "PUT" || key.isEmpty()) {
                exchange.sendResponseHeaders(405, -1)
            } else if (!bucketFolder.isDirectory) {
                val body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchBucket</Code>" +
                    "<Message>The specified bucket does not exist.</Message><BucketName>$bucket</BucketName></Error>"
                exchange.responseHeaders.add("Content-Type", "application/xml")
                exchange.sendResponseHeaders(404, body.length.toLong())
                exchange.responseBody.write(body.toByteArray())
            } else {
                val bytes = exchange.requestBody.readBytes()
                val file = File(bucketFolder, key)
                file.parentFile.mkdirs()
                file.writeBytes(bytes)
                exchange.sendResponseHeaders(200, -1)
            }
            exchange.close()
        }
        server.start()
        return server
    }
}
