/*
 * Each test launches a fresh activity through DartSide and checks one reply: install gives 1,
 * getMetaInfos a JSON text naming the package, start after install the stub's pass code 1000,
 * anything else 1.
 */
package com.lorvavan.randian

import com.lorvavan.randian.plugin.ZIMFacadePlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startServesTheEventChannelAndThePlugin() {
        val dart = DartSide()
        val streamHandle = dart.handlers["com.rd.ali.rpverify/event"] as RDStreamHandle
        // Non-null only because DartSide's constructor already called onListen.
        assertNotNull(streamHandle.events)
        assertTrue(dart.handlers["com.rd.ali.rpverify"] is ZIMFacadePlugin)
    }

    @Test
    fun installRepliesOne() {
        assertEquals(1, DartSide().call("install"))
    }

    @Test
    fun getMetaInfosRepliesTheMetaInfo() {
        val metaInfo = DartSide().call("getMetaInfos") as String
        assertTrue(metaInfo, metaInfo.contains("com.lorvavan.randian"))
    }

    @Test
    fun startRepliesTheResponseCode() {
        val dart = DartSide()
        // The stub's verify answers 1001 until install has run.
        dart.call("install")
        assertEquals(1000, dart.call("start", "verify-token"))
    }

    @Test
    fun otherMethodsReplyOne() {
        assertEquals(1, DartSide().call("unknown"))
    }
}
