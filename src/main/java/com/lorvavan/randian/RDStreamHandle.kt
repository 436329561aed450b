/*
 * Keeps the sink the Dart listener hands over: building it registers this object on the event
 * channel, onListen stores the sink and onCancel clears it, so events is null whenever nobody
 * listens.
 */
package com.lorvavan.randian

import android.app.Activity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

class RDStreamHandle(activity: Activity, messenger: BinaryMessenger) : EventChannel.StreamHandler {
    // Holds the sink while the Dart side listens; the plugin sends upload events through it.
    var events: EventChannel.EventSink? = null

    init {
        EventChannel(messenger, "com.rd.ali.rpverify/event").setStreamHandler(this)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        this.events = events
    }

    override fun onCancel(arguments: Any?) {
        events = null
    }
}
