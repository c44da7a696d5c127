/*
 * Loads the URL from the "url" extra in a WebView with JavaScript and DOM storage on.
 * LoadingWebViewClient drives a progress picture and a label. Each page start shows the loading
 * state. Main-frame failures swap in an error picture whose tap reloads. Page finish hides both
 * unless a failure was flagged since the last start.
 */
package com.zenrafen.jc

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.widget.ImageView
import android.widget.TextView

class WebActivity : Activity() {
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.webview_common)
        findViewById<View>(R.id.back).setOnClickListener { finish() }

        val url = intent.getStringExtra("url")
        val webView = findViewById<WebView>(R.id.web_view_common)
        // The "url" extra is required; without it the !! throws and creation fails.
        webView.loadUrl(url!!)
        // 支持js
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.setDomStorageEnabled(true)

        webView.webChromeClient = ChromeClient()

        val imageView = findViewById<ImageView>(R.id.web_pro)
        val textView = findViewById<TextView>(R.id.web_pro_txt)
        imageView.visibility = View.VISIBLE
            imageView.setImageResource(R.drawable.cc_process)
            webView.webViewClient = LoadingWebViewClient(imageView, textView)
    }

    class ChromeClient : WebChromeClient()

    class LoadingWebViewClient(private val imageView: ImageView,
                               private val textView: TextView
                               ) : WebViewClient() {
        /**
         * Set only by main-frame load or HTTP errors and cleared at each page start; it keeps
         * onPageFinished from hiding the error state, since a finish is still reported after a
         * failed load.
         */
        private var failed = false

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // A failed load keeps its error picture and retry text until the next start.
            if (failed) return
            imageView.visibility = View.GONE
            textView.visibility = View.GONE
        }

        // 在开始加载网页时会回调
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            failed = false
            // 显示进度动画
            imageView.visibility = View.VISIBLE
            imageView.setImageResource(R.drawable.cc_process)
            textView.visibility = View.VISIBLE
            textView.text="加载中"
            // An empty listener replaces any retry listener left from an earlier failure, so
            // tapping while loading does nothing.
            imageView.setOnClickListener { }
        }

        // 加载失败的时候回调
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            // Subresource failures leave the state alone; a null request is not equal to false, so
            // it is handled as a main-frame failure.
            if (request?.isForMainFrame == false) return
            failed = true
            imageView.setImageResource(R.drawable.cc_error)
            // Retry reloads the reporting WebView, which fires onPageStarted and clears the failed
            // flag.
            imageView.setOnClickListener { view?.reload() }
            textView.text = "加载失败，点击重试"
        }

        /**
         * Called for any HTTP error status, including error statuses on subresources, which are
         * left alone.
         */
        override fun onReceivedHttpError(
            view: WebView?,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse?
        ) {
            super.onReceivedHttpError(view, request, errorResponse)
            // Same rule as onReceivedError: only main-frame statuses, or a null request, switch to
            // the error state.
            if (request?.isForMainFrame == false) return
            failed = true
            imageView.setImageResource(R.drawable.cc_error)
            imageView.setOnClickListener { view?.reload() }
            textView.text = "加载失败，点击重试"
        }

        override fun onReceivedSslError(
            view: WebView?,
            handler: SslErrorHandler?,
            error: SslError?
        ) {
            // The default WebViewClient handling cancels the load on a certificate error; only the
            // picture, tap action and text are changed here.
            super.onReceivedSslError(view, handler, error)
            imageView.setImageResource(R.drawable.cc_error)
            imageView.setOnClickListener { view?.reload() }
            textView.text = "加载失败，点击重试"
        }
    }
}
