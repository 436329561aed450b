/*
 * Everything goes through the handler map of the launched activity's messenger, so one instance
 * talks to one activity and to the plugin it registered. Events land in events in arrival order,
 * and repliedInCall tells whether the last call replied before onMethodCall returned.
 */
package com.lorvavan.randian

import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

// Plays the Dart side: launches MainActivity as the app does, listens on the event channel and sends
// calls over com.rd.ali.rpverify, idling the main looper (bounded) until each reply comes back.
class DartSide(private val onEvent: (Any?) -> Unit = {}) {
    val handlers = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .flutterEngine.dartExecutor.binaryMessenger.handlers
    val events = ArrayList<Any?>()
    var repliedInCall = false

    init {
        (handlers["com.rd.ali.rpverify/event"] as EventChannel.StreamHandler).onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events.add(event)
                onEvent(event)
            }
        })
    }

    fun call(method: String, arguments: Any? = null): Any? {
        val reply = CompletableFuture<Any?>()
        (handlers["com.rd.ali.rpverify"] as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    // Flutter takes replies on the main thread only.
                    if (Looper.getMainLooper().isCurrentThread) reply.complete(result)
                    else reply.completeExceptionally(IllegalStateException("reply off the main thread"))
                }
            })
        // True only when the handler replied synchronously inside onMethodCall; UploadTest reads
        // it to show the upload did not block the main thread.
        repliedInCall = reply.isDone
        idleUntil { reply.isDone }
        // An upload's last event is posted just after its reply.
        Thread.sleep(100)
        // One more pass delivers what was posted during the sleep.
        idleUntil { true }
        // A reply still missing after the idle limit makes this zero-timeout get throw
        // TimeoutException; an off-thread reply throws ExecutionException.
        return reply.get(0, TimeUnit.SECONDS)
    }

    fun idleUntil(done: () -> Boolean) {
        // Gives up silently after 60 seconds of wall time, leaving the caller to find the missing
        // reply.
        val end = System.currentTimeMillis() + 60_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }
}
