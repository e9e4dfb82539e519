// Stand-in for Flutter's method channel: registers its handler with the engine's messenger.
package io.flutter.plugin.common

import io.flutter.embedding.engine.BinaryMessenger

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    /**
     * Lacks Flutter's notImplemented().
     */
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }

    fun setMethodCallHandler(handler: (MethodCall, Result) -> Unit) {
        messenger.handlers[name] = handler
    }
}
