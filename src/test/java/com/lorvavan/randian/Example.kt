/*
 * Runs each non-blank line of the calls file in order through one DartSide, printing each method
 * with its reply and each event as it arrives.
 */
package com.lorvavan.randian

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

// The example: plays the Dart side with the calls in the file named by -Dcalls (one JSON object a
// line: {"method": ..., "arguments": ...}) and prints every reply and event.
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val dart = DartSide { println("event: $it") }
        File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }.forEach { line ->
            val call = JSONObject(line)
            // A JSON object becomes a Map so the plugin can read named arguments; a string such as
            // a verify token, or a missing key (null), passes unchanged.
            val arguments = call.opt("arguments").let { a ->
                if (a is JSONObject) a.keys().asSequence().associateWith { a.get(it) } else a
            }
            println("${call.getString("method")}: ${dart.call(call.getString("method"), arguments)}")
        }
    }
}
