// The README's start: under Robolectric it plays the device's launcher and the Dart side.
// It launches the manifest's launcher intent, prints what each screen shows, taps agree when
// -Dagree=true, and sends MainActivity the channel calls of -Dcalls=method[:argument],...
package com.zenrafen.jc

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zenrafen.flutter_pppaper.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Starts from the manifest's launcher intent; each pass then follows the intent the last
        // screen started, and a screen that starts nothing ends the run with a null intent.
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            // setup() takes the activity through create, start and resume, so its views exist
            // before they are printed; the class is read from the intent's component, so only
            // explicit intents can be followed.
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            println("== ${activity.javaClass.simpleName}")
            printTexts(activity.findViewById(android.R.id.content))
            // Reaching MainActivity ends the walk: the channel calls go there, and nothing it
            // starts is followed.
            if (activity is MainActivity) return sendCalls(activity)
            // The isFinishing check skips the tap when the screen has already moved on by itself,
            // as an accepted PrivacyActivity does.
            if (activity is PrivacyActivity && !activity.isFinishing && System.getProperty("agree") == "true") {
                println("-> tap agree")
                activity.findViewById<View>(R.id.privacy_btn_agree).performClick()
            }
            // nextStartedActivity takes the intent the activity last started and removes it, so
            // each started screen is followed once.
            intent = shadowOf(activity).nextStartedActivity
        }
    }

    /**
     * Walks the view tree depth first and prints every non-empty text in layout order.
     */
    private fun printTexts(view: View) {
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    private fun sendCalls(activity: MainActivity) {
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        // Entries are split on commas and blank ones dropped; e.g. "initApp,bindAlias:user-7"
        // sends initApp with a null argument and bindAlias with "user-7", so an argument can hold
        // colons but never a comma.
        for (spec in System.getProperty("calls", "").split(',').filter { it.isNotBlank() }) {
            val method = spec.substringBefore(':')
            var reply: String? = null
            // No colon, or nothing after it, gives a null argument rather than an empty string.
            messenger.send("com.pppaper.flutter", MethodCall(method, spec.substringAfter(':', "").ifEmpty { null }), object : MethodChannel.Result {
                override fun success(result: Any?) { reply = "success $result" }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode $errorMessage" }
                override fun notImplemented() { reply = "notImplemented" }
            })
            // A reply can come after send returns, so the main looper is idled until one arrives
            // or 3 seconds pass, and then "no reply" is printed.
            val deadline = System.currentTimeMillis() + 3000
            while (reply == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            println("$method -> ${reply ?: "no reply"}")
        }
    }
}
