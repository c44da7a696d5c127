/*
 * Drives MainActivity under Robolectric the way the Dart side would, and checks what each channel
 * call answers and what it changes. Every call goes through the stubbed messenger as a MethodCall
 * on com.pppaper.flutter and lands in a Reply. Most calls are answered by the time send returns;
 * openFileSelect is instead polled with waitFor, which idles the main looper. Documents from other
 * apps arrive as ACTION_VIEW intents, at launch or through newIntent, with their bytes registered
 * on the shadow content resolver, and are collected with openFileFromApp. Push is checked through
 * the stubbed f_2 singleton, and Umeng through its init state, channel and event database.
 */
package com.zenrafen.flutter_pppaper

import android.Manifest
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.view.View
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.zenrafen.jc.PrivacyActivity
import com.zenrafen.jc.R
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import p9.f_2

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** What the Dart side gets back: null until answered. */
    private class Reply : MethodChannel.Result {
        // Stays null until the handler answers; an error keeps only its code, not its message.
        var answer: Pair<String, Any?>? = null
        // Null both before an answer and for a success carrying null, so tests that must tell
        // these apart compare answer instead.
        val value get() = answer?.second
        override fun success(result: Any?) { answer = "success" to result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error" to errorCode }
        override fun notImplemented() { answer = "notImplemented" to null }
    }

    /**
     * setup() runs create, start and resume, so the engine exists before any send.
     */
    private fun start(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Returns the Reply itself, so callers see whatever the handler answered before send returned.
     */
    private fun send(activity: MainActivity, method: String, arguments: Any? = null) = Reply().also {
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send("com.pppaper.flutter", MethodCall(method, arguments), it)
    }

    /**
     * Polls for up to 20 seconds, idling the main looper so posted replies can run; it returns the
     * final check, so false means the deadline passed.
     */
    private fun waitFor(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return condition()
    }

    /**
     * Reads the value right after send, so it expects an immediate answer; a null or non-list
     * value throws at the cast.
     */
    @Suppress("UNCHECKED_CAST")
    private fun openFromApp(activity: MainActivity) = send(activity, "openFileFromApp").value as List<Map<String, String>>

    /** Hands MainActivity a document that another app opens while it runs, and asks for it. */
    private fun deliver(main: ActivityController<MainActivity>, uri: String, bytes: ByteArray? = null): Map<String, String> {
        val parsed = Uri.parse(uri)
        // The stream is registered before newIntent so the resolver can serve it when the activity
        // copies the document; file URIs need no bytes.
        bytes?.let { shadowOf(app.contentResolver).registerInputStream(parsed, it.inputStream()) }
        main.newIntent(Intent(Intent.ACTION_VIEW, parsed))
        // single() fails unless exactly one entry comes back; a refused document comes back as one
        // empty map.
        return openFromApp(main.get()).single()
    }

    /**
     * Covers the full route: notice, agree tap, the restarted PrivacyActivity forwarding the
     * document to MainActivity marked "ouside", then a later document arriving through newIntent.
     */
    @Test
    fun documentFromAnotherAppWaitsForAcceptanceThenReachesMain() {
        val uri = Uri.parse("content://com.other.docs/files/thesis.docx")
        shadowOf(app.contentResolver).registerInputStream(uri, "thesis".byteInputStream())
        val notice = Robolectric.buildActivity(PrivacyActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).setup().get()
        notice.findViewById<View>(R.id.privacy_btn_agree).performClick()
        // The agree tap restarts the notice; that second, now accepted launch is the one that
        // forwards the document.
        val privacy = Robolectric.buildActivity(PrivacyActivity::class.java, shadowOf(notice).nextStartedActivity).setup().get()
        val forwarded = shadowOf(privacy).nextStartedActivity
        assertEquals("ouside", forwarded.getStringExtra("INTENT_CHECK_FROM"))
        assertEquals(uri, forwarded.data)

        val main = start(forwarded)
        val copy = openFromApp(main.get()).single()
        assertEquals("thesis.docx", copy["fileName"])
        assertEquals("thesis", File(copy["filePath"]!!).readText())
        assertEquals("report.doc", deliver(main, "content://com.other.docs/files/report.doc", byteArrayOf(1))["fileName"])
    }

    @Test
    fun initAppStartsPushAndAnalyticsNowAndOnEveryLaterLaunch() {
        val initLogged = { ShadowLog.getLogsForTag("MainActivity").any { it.msg == "init" } }
        val activity = start().get()
        // Launching alone initialises nothing; init waits for the first initApp call.
        assertFalse(initLogged())
        send(activity, "initApp")
        assertTrue(initLogged())
        assertTrue(f_2.j().started)
        assertTrue(UMConfigure.getInitStatus())
        assertEquals("official", UMConfigure.sChannel)
        // The stored initApp flag is what makes the next launch repeat the init without any call.
        assertTrue(app.getSharedPreferences("app", 0).getBoolean("initApp", false))

        // Clearing the log means only the second launch can satisfy initLogged.
        ShadowLog.clear()
        start()
        assertTrue(initLogged())
    }

    @Test
    fun getChannelAnswersTheManifestChannel() {
        assertEquals("official", send(start().get(), "getChannel").value)
    }

    @Test
    // A sandbox of its own: the SDK keeps the first application it was given in static fields.
    @Config(instrumentedPackages = ["com.umeng"])
    fun umengRecordsTheEvent() {
        val activity = start().get()
        send(activity, "initApp")
        send(activity, "umeng", mapOf("key" to "open_doc", "value" to mapOf("from" to "list")))
        val events = app.getDatabasePath("ua.db")
        // The event reaches ua.db only after a flush, so each poll calls onKillProcess and then
        // looks for open_doc in the __et table.
        assertTrue(waitFor {
            MobclickAgent.onKillProcess(activity)
            events.exists() && SQLiteDatabase.openDatabase(events.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                db.rawQuery("SELECT __e FROM __et WHERE __e = ?", arrayOf("open_doc")).use { it.count > 0 }
            }
        })
    }

    @Test
    fun bindAliasAndUnBindAliasReachThePushManager() {
        val activity = start().get()
        send(activity, "bindAlias", "user-7")
        // The stubbed manager only records aliases, so its set shows exactly what MainActivity
        // passed.
        assertTrue("user-7" in f_2.j().aliases)
        send(activity, "unBindAlias", "user-7")
        assertFalse("user-7" in f_2.j().aliases)
    }

    @Test
    fun openFileSelectAnswersTheWordDocumentsOrAnEmptyListWhenListingFails() {
        // Registers MediaProvider under the "media" authority, which
        // MediaStore.Files.getContentUri points to.
        val media = Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        val activity = start().get()
        val reply = send(activity, "openFileSelect")
        assertTrue(waitFor { reply.answer != null })
        // thesis (added 200) comes before draft (100) because of the DATE_ADDED DESC order;
        // slides.pdf and docx.txt match neither pattern.
        assertEquals(listOf(
            mapOf("fileName" to "thesis", "filePath" to "/sdcard/thesis.docx", "fileSize" to 20L, "fileDate" to 200L),
            mapOf("fileName" to "draft", "filePath" to "/sdcard/draft.doc", "fileSize" to 10L, "fileDate" to 100L)), reply.value)

        // With the table gone the query fails, yet the reply is still a success with an empty
        // list, not an error.
        media.db.execSQL("DROP TABLE files")
        val failed = send(activity, "openFileSelect")
        assertTrue(waitFor { failed.answer != null })
        assertEquals("success" to emptyList<Any>(), failed.answer)
    }

    @Test
    fun checkPermissionAsksOnlyWhenNotGranted() {
        val storage = listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val asking = start().get()
        send(asking, "checkPermission")
        val request = shadowOf(asking).lastRequestedPermission
        assertEquals(storage, request.requestedPermissions.toList())
        assertEquals(0x2B, request.requestCode)

        // Once both permissions are granted, a fresh activity asks for nothing, so
        // lastRequestedPermission stays null.
        shadowOf(app).grantPermissions(*storage.toTypedArray())
        val granted = start().get()
        send(granted, "checkPermission")
        assertNull(shadowOf(granted).lastRequestedPermission)
    }

    @Test
    fun openFileFromAppCopiesTheHeldDocumentOnce() {
        val main = start()
        // The list is empty before any document arrives and empty again after one is fetched, so
        // each document is handed over only once.
        assertEquals(emptyList<Any>(), openFromApp(main.get()))
        val copy = deliver(main, "content://com.other.docs/files/paper.docx", byteArrayOf(7, 8, 9))
        // The copy lands in the cache dir under the URI's last path segment.
        assertEquals(File(app.cacheDir, "paper.docx").path, copy["filePath"])
        assertArrayEquals(byteArrayOf(7, 8, 9), File(copy["filePath"]!!).readBytes())
        assertEquals(emptyList<Any>(), openFromApp(main.get()))
    }

    @Test
    fun savedNamesAreCleanedAndEarlierCopiesReplaced() {
        val main = start()
        // The saved name is the decoded last segment with some punctuation removed, as the
        // expected value shows; the second copy under that name replaces the first, so reading
        // back "short" proves the longer file was not kept or appended to.
        val uri = "content://com.other.docs/files/%E6%88%91%E7%9A%84%20%E8%AE%BA%E6%96%87@1!.docx"
        assertEquals("我的论文1.docx", deliver(main, uri, "a longer first copy".toByteArray())["fileName"])
        assertEquals("short", File(deliver(main, uri, "short".toByteArray())["filePath"]!!).readText())
    }

    @Test
    fun documentsInTheAppsOwnDataAreNotCopied() {
        val dataDir = File(app.applicationInfo.dataDir)
        File(dataDir, "secret.doc").writeText("secret")
        val sibling = File(dataDir.path + "-other", "open.doc").apply { parentFile!!.mkdirs(); writeText("open") }
        // Registers a provider owned by this package, so its content URI counts as the app's own.
        shadowOf(app.packageManager).addOrUpdateProvider(ProviderInfo().apply {
            authority = "com.zenrafen.jc.files"; packageName = app.packageName; name = "Files"
        })
        val main = start()
        for (private in listOf("file://$dataDir/secret.doc", "file://$dataDir-other/../${dataDir.name}/secret.doc", "content://com.zenrafen.jc.files/secret.doc")) {
            assertEquals(private, emptyMap<String, String>(), deliver(main, private))
        }
        assertEquals("open", File(deliver(main, Uri.fromFile(sibling).toString())["filePath"]!!).readText())
    }

    @Test
    fun anyOtherMethodIsNotImplemented() {
        // A method with no case in the handler gets notImplemented, not an error.
        assertEquals("notImplemented" to null, send(start().get(), "shareFile").answer)
    }
}
