// Stand-in for Flutter's engine: no Dart runs; its messenger takes the Dart side's calls from send.
package io.flutter.embedding.engine

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

class BinaryMessenger {
    val handlers = HashMap<String, (MethodCall, MethodChannel.Result) -> Unit>()

    /** Plays the Dart side: calls [method] on [channel] and returns the reply, or null for none. */
    fun send(channel: String, method: String, arguments: Any?): String? {
        var reply: String? = null
        // Runs the handler at once; Flutter's replies arrive asynchronously.
        handlers[channel]?.invoke(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = "success $result"
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = "error $errorCode: $errorMessage"
            }
        })
        return reply
    }
}
