/*
 * Gates app entry on a stored privacy-consent flag. With consent saved, launches go straight to
 * MainActivity. Otherwise the consent text is shown with in-app link spans, and two buttons either
 * save consent and relaunch this activity, or kill the process. PrivacyPrefs holds the preference
 * name and key that saveAccepted writes and isAccepted reads.
 */
package com.zenrafen.jc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.Log
import android.view.View
import android.widget.TextView
import com.zenrafen.flutter_pppaper.MainActivity

class PrivacyActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forwarding keeps the incoming data URI, and the extra is added only when one came in;
        // finish drops this screen from the back stack.
        if (PrivacyPrefs.isAccepted(this)) {
            val main = Intent(this, MainActivity::class.java).setData(intent.data)
            if (intent.data != null) main.putExtra("INTENT_CHECK_FROM", "ouside")
            startActivity(main)
            finish()
            return
        }
        initContent()
        bindButtons()
    }

    fun initContent() {
        setContentView(R.layout.activity_privacy)
        val html = applicationContext.resources.getString(R.string.privacy_html)
        val tvContent = findViewById<TextView>(R.id.privacy_tv_content)
        applyClickableLinks(tvContent, applicationContext, html)
    }

    fun bindButtons() {
        findViewById<View>(R.id.privacy_btn_agree).setOnClickListener { acceptAndRestart() }
        findViewById<View>(R.id.privacy_btn_disagree).setOnClickListener { exitApp() }
    }

    // 返回只能退出，禁止返回后又直接进入
    override fun onBackPressed() {
        exitApp()
    }

    fun exitApp() {
        finish()
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    fun acceptAndRestart() {
        saveAccepted(this)
        finish()
        // Relaunching with the same intent replays the original data, and since the flag is now
        // saved, the new instance forwards to MainActivity; zero transitions hide the swap.
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    fun saveAccepted(context: Context) {
        context.getSharedPreferences(PrivacyPrefs.getPrefsName(), Context.MODE_PRIVATE)
            .edit()
            .apply {
                putString(PrivacyPrefs.ACCEPT_KEY, "true")
            }
            .apply()
    }

    object PrivacyPrefs {
        fun getPrefsName(): String? = "accept_privacy"

        @JvmField
        val ACCEPT_KEY = "IS_ACCEPT_PRIVACY"

        fun isAccepted(context: Context): Boolean {
            val sp = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE)
            // Only the exact string "true" counts as accepted; a missing key defaults to "false".
            return "true" == sp.getString(ACCEPT_KEY, "false")
        }
    }

    fun applyClickableLinks(textView: TextView, context: Context, htmlStr: String) {
        val htmlText: Spanned = Html.fromHtml(htmlStr)
        textView.text = htmlText
        textView.movementMethod = LinkMovementMethod.getInstance()
        // The cast relies on the movement method set just above, which makes the TextView hold its
        // text as a Spannable.
        val spannable = textView.text as Spannable
        val spans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
        val spannableStringBuilder = SpannableStringBuilder(htmlText)
        // 循环遍历并将自带URLSpans替换为我们自定义的Span
        for (span in spans) {
            Log.d("gxd", "span:$span")
            val url = span.url
            spannableStringBuilder.setSpan(
                UrlClickableSpan(context, url),
                spannable.getSpanStart(span),
                spannable.getSpanEnd(span),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE
            )
            // Removing the URLSpan leaves only the custom span on that range, so a tap opens
            // WebActivity instead of the URLSpan's own view intent.
            spannableStringBuilder.removeSpan(span)
        }
        textView.text = spannableStringBuilder
    }

    class UrlClickableSpan(
        private val context: Context,
        private val url: String
    ) : ClickableSpan() {
        override fun onClick(view: View) {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra("url", url)
            // initContent passes the application context, which needs the new-task flag to start
            // an activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            // Links are drawn 10% larger than the surrounding text, e.g. 14px becomes 15.4px, in a
            // fixed blue with no underline.
            ds.textSize = (ds.textSize * 1.1).toFloat()
            ds.color = Color.parseColor("#22A4FF")
            ds.isUnderlineText = false
        }
    }
}
