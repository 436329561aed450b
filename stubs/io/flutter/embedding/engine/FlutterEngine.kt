// Stand-in for the Flutter host (no registry serves the Flutter engine): the members this app calls.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val binding = FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor.binaryMessenger)
    val plugins = Plugins()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    inner class Plugins : ArrayList<FlutterPlugin>() {
        /**
         * A repeated plugin attaches again here; Flutter skips a plugin class already added.
         */
        override fun add(element: FlutterPlugin): Boolean {
            element.onAttachedToEngine(binding)
            return super.add(element)
        }
    }
}
