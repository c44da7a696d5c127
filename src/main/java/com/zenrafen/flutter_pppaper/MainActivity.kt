/*
 * Hosts the Flutter UI and answers its calls on one method channel, linking it to analytics, push
 * alias binding, a document scan, storage permission requests and import of files shared from
 * other apps. At start, onCreate runs init only if Flutter has called initApp at least once, since
 * that call stores the flag onCreate checks. A file URI that arrives with the launch intent or a
 * new intent is held in mOtherAppFileUri until Flutter calls openFileFromApp, which copies the
 * file into the cache directory and clears the field. Document scans run in coroutines of the
 * activity's main scope, which onDestroy cancels.
 */
package com.zenrafen.flutter_pppaper

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.content.ContextCompat
import com.zenrafen.flutter_pppaper.file.FileDocScanner
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URLDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import p9.c_2
import p9.f_2

/**
 * Delegating CoroutineScope to MainScope lets the channel handler call launch directly, and those
 * coroutines resume on the main thread, where the channel result is replied to.
 */
class MainActivity : FlutterActivity(),CoroutineScope by MainScope() {
    /**
     * The Dart side must open a MethodChannel with this exact name, or its calls never reach the
     * handler set in onCreate.
     */
    private val FLUTTER_CHANNEL = "com.pppaper.flutter"

    private var methodChannel:MethodChannel? = null

    private val REQUEST_CODE_PERMISSION_STORAGE = 0x2B;

    private val initAppKey = "initApp"

    /**
     * Holds a shared-file URI until Flutter asks for it. onCreate and onNewIntent set it, and
     * openFileFromApp reads and clears it, so each URI is handed over at most once and a later
     * intent replaces one not yet read.
     */
    private  var mOtherAppFileUri:Uri? = null

    // 文件名中不允许出现的字符
    private val ILLEGAL_FILE_NAME_CHARS = "[^(a-zA-Z0-9\\u4e00-\\u9fa5.\\-_)]";

    private fun filterErrorWords(str:String):String {
        return Regex(ILLEGAL_FILE_NAME_CHARS).replace(str,"")
    }


    /**
     * Logs each message passed to its a callback under the PUSH_LOG tag, and init registers it.
     */
    object  PushLogListener:c_2{
        override fun a(message: String?) {
            Log.i("PUSH_LOG",message)
        }

    }

    /**
     * Runs the scan on the IO dispatcher and turns each result into a map keyed fileName,
     * filePath, fileSize and fileDate, the list shape openFileSelect sends to Flutter.
     */
    private suspend fun getFileList() = withContext(Dispatchers.IO) {
        var listFile:MutableList<Map<*,*>> = mutableListOf()
        FileDocScanner().scan(contentResolver).forEach {
            var map = hashMapOf<String,Any>()
            map["fileName"] = it.title
            map["filePath"] = it.path
            map["fileSize"] = it.size
            map["fileDate"] = it.createTime
            listFile.add(map)
        }
        listFile
    }

    /**
     * The f_2 calls run first, with this activity and PushLogListener passed in. The analytics
     * channel comes from the MTA_CHANNEL meta-data and falls back to "test" when the key is
     * missing or the lookup throws, for example when metaData is null.
     */
    private fun init() {
        f_2.j().o(this)
        f_2.j().C(this, PushLogListener)
        var channel = "test"
        try {
            var info = packageManager.getApplicationInfo(packageName,PackageManager.GET_META_DATA)
            channel = info.metaData.getString("MTA_CHANNEL","test")
        }catch (exception:Exception){
            Log.e("App",exception.message,exception)
        }

        UMConfigure.init(this,"YOUR_UMENG_APP_KEY",channel,UMConfigure.DEVICE_TYPE_PHONE,"")
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        Log.d("MainActivity","init")
    }
    /**
     * Returns true for URIs that point into this app's own storage, so saveFile refuses to copy
     * them. File paths are made canonical first, so ".." and links are resolved. With dataDir
     * /data/user/0/app, /data/user/0/app/files/x matches, but /data/user/0/app2/x does not,
     * because of the added separator. Content URIs count as private when their authority resolves
     * to a provider of this package. A missing path or authority, or any exception, also gives
     * true, and other schemes give false.
     */
    private fun isPrivateDataUri(uri: Uri): Boolean {
        return try {
            when (uri.scheme) {
                ContentResolver.SCHEME_FILE -> {
                    val path = uri.path ?: return true
                    val dataDir = File(applicationInfo.dataDir).canonicalPath
                    val target = File(path).canonicalPath
                    target == dataDir || target.startsWith(dataDir + File.separator)
                }
                ContentResolver.SCHEME_CONTENT -> {
                    val authority = uri.authority ?: return true
                    packageManager.resolveContentProvider(authority, 0)?.packageName == packageName
                }
                else -> false
            }
        } catch (exception: Exception) {
            Log.e("MainActivity", exception.message, exception)
            true
        }
    }

    private fun saveFile(uri:Uri): Map<String, String> {
        Log.i("TAG", "Uri: $uri")
        if (isPrivateDataUri(uri)) {
            return mutableMapOf()
        }
        // The decoding only serves the file name, and the stream below still opens the undecoded
        // uri. For example, ".../My%20Paper.doc" gives "My Paper.doc", which the filter later
        // turns into "MyPaper.doc".
        val decodedUri = Uri.parse(URLDecoder.decode(uri.toString()));//解码

        val fileName = decodedUri.lastPathSegment ?: "您的论文.doc";

        // If openInputStream returns null, the !! in the other overload throws inside its try, so
        // the result is an empty map.
        val inputStream = contentResolver.openInputStream(uri)
        return inputStream.use { saveFile(it, fileName) }
    }

    /**
     * Copies the stream into the cache directory under the filtered name and replaces any file
     * with that name, so two sources whose names filter to the same string overwrite each other.
     * filePath and fileName are set only after the whole copy, so a failure is logged and an empty
     * map is returned. The caller closes the stream.
     */
    fun  saveFile(inputStream: InputStream?,fileName:String): Map<String, String> {
        val filePaths = mutableMapOf<String, String>();
        val basePath = cacheDir.absolutePath + File.separator
        try {
            val newFileName = filterErrorWords(fileName);
            val file = File(basePath + newFileName)
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            val outputStream = FileOutputStream(file);
            outputStream.use {
                val bytesArray = ByteArray(DEFAULT_BUFFER_SIZE)
                var len = 0
                // Reads until read returns -1 and writes only the len bytes filled on each pass.
                while (inputStream!!.read(bytesArray).also {
                        len = it
                    } != -1) {
                    outputStream.write(bytesArray, 0, len)
                }
            }
            filePaths["filePath"] = file.path
            filePaths["fileName"] = file.name
        }catch (exception:Exception) {
            Log.e("",exception.message,exception)
        }
        return filePaths;

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // init runs here only if an earlier initApp call stored the flag, so on a first launch it
        // waits for Flutter.
        if (this.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean(initAppKey,false)) {
            init()
        }
        // Only a launch intent whose INTENT_CHECK_FROM extra is "ouside" queues its data URI,
        // while onNewIntent queues any data URI.
        if ("ouside" == intent.getStringExtra("INTENT_CHECK_FROM")) {
            val uri = intent.data
            if (uri != null) {
                Log.i("TAG", "Uri: $uri")
                mOtherAppFileUri = uri;
            }
        }
        methodChannel = MethodChannel(flutterEngine?.dartExecutor?.binaryMessenger, FLUTTER_CHANNEL)
        methodChannel?.setMethodCallHandler { call, result ->
           when(call.method) {
               initAppKey -> {
                   init()
                   // Saving the flag makes later launches run init from onCreate.
                   this.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean(initAppKey,true).apply()
                   result.success(null)
               }

               "getChannel" -> {
                   val info = packageManager.getApplicationInfo(packageName,PackageManager.GET_META_DATA)
                   val channel = info.metaData.getString("MTA_CHANNEL","test")
                   result.success(channel)
               }

               "umeng" -> {
                   // Logs an analytics event named by key, with the string map value as its
                   // attributes.
                   val key = call.argument<String>("key")
                   val map = call.argument<Map<String,String>>("value")
                   MobclickAgent.onEvent(this,key,map);
                   result.success(null)
               }

               "unBindAlias" -> {
                   Log.i("TAG", "unBindAlias: "+call.arguments);
                   // The arguments are passed on in their toString form.
                   f_2.j().L(
                       this,
                       call.arguments.toString(),
                       true
                   );
                   result.success(null)
               }

               "bindAlias" -> {
                   Log.i("TAG", "bindAlias: "+call.arguments);
                   f_2.j().d(
                       this,
                       call.arguments.toString()
                   );
                   result.success(null)
               }

               "openFileSelect" -> {
                   // getFileList moves the work to IO, and any scan failure leaves the list empty,
                   // so Flutter gets a list unless the activity is destroyed first, in which case
                   // cancellation means no reply is sent.
                   launch {
                       var listMap = mutableListOf<Map<*, *>>()
                       try {
                           listMap.addAll(getFileList())
                       }catch (exception:Exception) {
                           Log.e("MainActivity",exception.message,exception)
                       }
                       result.success(listMap)
                   }
               }
               "checkPermission" -> {
                   // Before API 23, storage permissions are granted at install, so nothing is
                   // requested. From API 23 on, both permissions are requested together if either
                   // is missing, and the break keeps it to one request. The reply is sent at once
                   // and does not wait for the user's answer.
                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                       val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                       if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                               this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                           for (permission in permissions) {
                               if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                                   requestPermissions(permissions,REQUEST_CODE_PERMISSION_STORAGE)
                                   break
                               }
                           }
                       }
                   }
                   result.success(null)
               }

               "openFileFromApp" -> {
                    // Replies with a list of zero or one map, where an empty map means the copy
                    // was refused or failed. The URI is cleared after the reply.
                    val uri = mOtherAppFileUri;
                    var fileList:MutableList<Map<String, String>> = mutableListOf();
                    if (uri != null) {
                        fileList.add(saveFile(uri));
                    }
                   result.success(fileList);
                   mOtherAppFileUri = null;
                }

               else -> result.notImplemented()
           }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Cancels the MainScope job, which stops any openFileSelect coroutine that has not
        // finished.
        cancel()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Runs when the activity already exists, and replaces any URI not yet read without
        // checking INTENT_CHECK_FROM.
        val uri = intent.data
        if (uri != null) {
            Log.i("TAG", "Uri: $uri")
            //将uri 传送flutter;
           mOtherAppFileUri = uri;
        }
    }
}
