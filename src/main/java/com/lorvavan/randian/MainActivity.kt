/*
 * Hosts the Flutter UI and, once the engine is configured, registers ZIMFacadePlugin with a stream
 * handler bound to that engine's messenger.
 */
package com.lorvavan.randian

import android.os.Bundle
import com.lorvavan.randian.plugin.ZIMFacadePlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    private lateinit var streamHandler: RDStreamHandle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val messenger = flutterEngine.dartExecutor.binaryMessenger;
        // The handler is kept in a field and shared with the plugin, which pushes events through
        // it.
        streamHandler = RDStreamHandle(this,messenger);
        flutterEngine.plugins.add(ZIMFacadePlugin(streamHandler))
        super.configureFlutterEngine(flutterEngine)
    }
}
