/*
 * Checks the privacy notice the launcher opens first. Until acceptance is stored, it shows the
 * notice and starts nothing; once stored, it forwards straight to MainActivity and finishes. Agree
 * stores the flag in the accept_privacy preferences and restarts the launcher intent, while
 * disagree and back finish the activity and kill the process. The notice's two links are
 * ClickableSpans that open WebActivity, which is then driven through its WebViewClient to check
 * the loading, error and retry states.
 */
package com.zenrafen.jc

import android.content.Intent
import android.os.Process
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.zenrafen.flutter_pppaper.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class PrivacyActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The manifest's launcher intent; the !! fails every test if none is declared.
     */
    private val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    private fun launch(intent: Intent = launcher) = Robolectric.buildActivity(PrivacyActivity::class.java, intent).setup().get()

    @Test
    fun launchShowsTheNoticeUntilAcceptedThenOpensMain() {
        val first = launch()
        assertTrue(first.findViewById<TextView>(R.id.privacy_tv_content).text.contains("《隐私政策》"))
        // Without acceptance nothing is started, so the notice stays on screen.
        assertNull(shadowOf(first).nextStartedActivity)

        first.saveAccepted(app)
        val accepted = launch()
        val main = shadowOf(accepted).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        // A plain launch carries no INTENT_CHECK_FROM; only a forwarded document gets that mark.
        assertNull(main.getStringExtra("INTENT_CHECK_FROM"))
        assertTrue(accepted.isFinishing)
    }

    @Test
    fun agreeStoresAcceptanceAndRestartsIntoMain() {
        val activity = launch()
        activity.findViewById<View>(R.id.privacy_btn_agree).performClick()
        assertEquals("true", app.getSharedPreferences("accept_privacy", 0).getString("IS_ACCEPT_PRIVACY", null))
        assertTrue(activity.isFinishing)
        val restart = shadowOf(activity).nextStartedActivity
        // filterEquals compares action, data, type, class and categories but not extras, so the
        // restart matches the launcher intent itself.
        assertTrue(restart.filterEquals(launcher))
        assertEquals(MainActivity::class.java.name, shadowOf(launch(restart)).nextStartedActivity.component?.className)
    }

    @Test
    fun disagreeAndBackEndTheProcess() {
        // Both ways out must meet the same expectations; killed processes are cleared first so one
        // pass cannot satisfy the next.
        val leaves = listOf<(PrivacyActivity) -> Unit>(
            { it.findViewById<View>(R.id.privacy_btn_disagree).performClick() },
            { it.onBackPressed() })
        for (leave in leaves) {
            ShadowProcess.clearKilledProcesses()
            val activity = launch()
            leave(activity)
            assertTrue(activity.isFinishing)
            assertTrue(ShadowProcess.wasKilled(Process.myPid()))
            assertFalse(PrivacyActivity.PrivacyPrefs.isAccepted(app))
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }

    @Test
    fun linksOpenWebActivityWithTheirUrl() {
        val activity = launch()
        val text = activity.findViewById<TextView>(R.id.privacy_tv_content).text as Spanned
        // No URLSpan is present, so every link goes through a span that starts WebActivity.
        assertEquals(0, text.getSpans(0, text.length, URLSpan::class.java).size)
        // Maps each link's text to the url extra of the WebActivity its click starts.
        val opened = text.getSpans(0, text.length, ClickableSpan::class.java).associate { span ->
            assertTrue(span is PrivacyActivity.UrlClickableSpan)
            span.onClick(View(activity))
            val started = shadowOf(app).nextStartedActivity
            assertEquals(WebActivity::class.java.name, started.component?.className)
            text.substring(text.getSpanStart(span), text.getSpanEnd(span)) to started.getStringExtra("url")
        }
        assertEquals(mapOf(
            "《用户协议》" to "https://www.example.com/agreement.html",
            "《隐私政策》" to "https://www.example.com/privacy.html"), opened)
    }

    @Test
    fun webActivityShowsLoadingThenKeepsErrorAndReloadsOnTap() {
        val url = "https://www.example.com/privacy.html"
        val web = Robolectric.buildActivity(WebActivity::class.java, Intent(app, WebActivity::class.java).putExtra("url", url)).setup().get()
        val webView = web.findViewById<WebView>(R.id.web_view_common)
        val image = web.findViewById<ImageView>(R.id.web_pro)
        val text = web.findViewById<TextView>(R.id.web_pro_txt)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertEquals(R.drawable.cc_process, shadowOf(image.drawable).createdFromResId)

        val client = shadowOf(webView).webViewClient
        // A start shows the loading image and text; an HTTP error swaps in the error image and
        // retry text, and makes a tap on the image reload.
        client.onPageStarted(webView, url, null)
        assertEquals(View.VISIBLE, image.visibility)
        assertEquals("加载中", text.text)
        client.onReceivedHttpError(webView, null, null)
        assertEquals(R.drawable.cc_error, shadowOf(image.drawable).createdFromResId)
        assertEquals("加载失败，点击重试", text.text)
        image.performClick()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // A finish after an error keeps both views showing; only a new start followed by a finish
        // hides them.
        client.onPageFinished(webView, url)
        assertEquals(View.VISIBLE, image.visibility)
        assertEquals(View.VISIBLE, text.visibility)
        client.onPageStarted(webView, url, null)
        client.onPageFinished(webView, url)
        assertEquals(View.GONE, image.visibility)
        assertEquals(View.GONE, text.visibility)
        web.findViewById<View>(R.id.back).performClick()
        assertTrue(web.isFinishing)
    }
}
