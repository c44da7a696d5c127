// Stand-in for Flutter's BinaryMessenger: calls stay method calls instead of encoded bytes.
// send plays the Dart side: it hands a call to the handler set for its channel.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel]
        // Runs the handler at once on the caller's thread, whereas Flutter delivers Dart messages
        // through the platform thread's queue.
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }
}
