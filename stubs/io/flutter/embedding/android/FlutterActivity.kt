// Stand-in for the Flutter host (no registry serves the Flutter engine): the members this app calls.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this)
        configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.filterIsInstance<ActivityAware>()
            .forEach { it.onAttachedToActivity(ActivityPluginBinding(this)) }
    }

    /**
     * Empty here; in Flutter the default registers the app's generated plugins.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        flutterEngine.plugins.forEach {
            (it as? ActivityAware)?.onDetachedFromActivity()
            it.onDetachedFromEngine(flutterEngine.binding)
        }
        super.onDestroy()
    }
}
