/*
 * Runs uploads against OssServer on a free local port, whose storage folder holds one bucket named
 * bucket; the endpoint goes both into the oss.endpoint property and into every call's arguments.
 * Tests check the stored bytes under user/1/, the name built from the file's MD5 and extension,
 * the replies on failure, and for uploadFile the progress events ahead of the final status event.
 */
package com.lorvavan.randian

import com.alibaba.sdk.android.oss.common.utils.BinaryUtil
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ossserver.OssServer
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    @get:Rule
    val temp = TemporaryFolder()
    private lateinit var server: HttpServer
    private lateinit var storage: File
    private lateinit var endpoint: String

    @Before
    fun startServer() {
        storage = temp.newFolder("storage")
        File(storage, "bucket").mkdir()
        server = OssServer.start(0, storage)
        endpoint = "http://127.0.0.1:${server.address.port}"
        System.setProperty("oss.endpoint", endpoint)
    }

    @After
    fun stopServer() {
        server.stop(0)
    }

    private fun arguments(bucket: String, file: File) = mapOf("accessKeyId" to "id", "accessKeySecret" to "secret",
        "stsToken" to "token", "bucket" to bucket, "uploadFilePath" to file.path, "serverPath" to "user/1/", "endpoint" to endpoint)

    @Test
    fun uploadImageStoresTheFileUnderItsMd5() {
        val image = temp.newFile("face.jpg").apply { writeBytes(Random.nextBytes(3000)) }
        val dart = DartSide()
        // Expected object name: the file's MD5 as text from the OSS SDK's BinaryUtil, then .jpg.
        val name = BinaryUtil.calculateMd5Str(image.path) + ".jpg"
        assertEquals(name, dart.call("uploadImage", arguments("bucket", image)))
        // A reply given before onMethodCall returned would mean the upload ran on the main thread.
        assertFalse("uploaded on the main thread", dart.repliedInCall)
        assertArrayEquals(image.readBytes(), File(storage, "bucket/user/1/$name").readBytes())
        // nobucket has no folder in storage, so OssServer answers 404 NoSuchBucket and the reply
        // is 0.
        assertEquals(0, dart.call("uploadImage", arguments("nobucket", image)))
        // Without stsToken the call must fail, either by throwing or by never replying and so
        // timing out in DartSide.call.
        assertTrue(runCatching { dart.call("uploadImage", arguments("bucket", image) - "stsToken") }.isFailure)
    }

    @Test
    fun uploadFileSendsProgressThenTheName() {
        val video = temp.newFile("clip.mp4").apply { writeBytes(Random.nextBytes(1_000_000)) }
        val dart = DartSide()
        val name = dart.call("uploadFile", arguments("bucket", video))
        assertEquals(BinaryUtil.calculateMd5Str(video.path) + ".mp4", name)
        assertArrayEquals(video.readBytes(), File(storage, "bucket/user/1/$name").readBytes())
        // Every event but the last carries a Double progress; there must be more than one and they
        // must never fall.
        val progress = dart.events.dropLast(1).map { (it as Map<*, *>)["progress"] as Double }
        assertTrue(progress.toString(), progress.size > 1 && progress == progress.sorted())
        assertEquals(mapOf("status" to 1, "result" to name), dart.events.last())
    }

    @Test
    fun uploadFileOfAMissingFileRepliesZeroAndSendsTheMessage() {
        val dart = DartSide()
        assertEquals(0, dart.call("uploadFile", arguments("bucket", File(temp.root, "missing.mp4"))))
        val event = dart.events.single() as Map<*, *>
        assertEquals(3, event["status"])
        assertTrue(event["result"].toString().isNotEmpty())
    }
}
