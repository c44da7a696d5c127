/*
 * Lists Word documents by querying MediaStore's external files collection for paths ending in .doc
 * or .docx, newest added first. Each row becomes a FileDoc read by column position, in projection
 * order.
 */
package com.zenrafen.flutter_pppaper.file

import android.content.ContentResolver
import android.provider.MediaStore
import com.zenrafen.flutter_pppaper.file.bean.FileDoc

/**
 * Lists the Word documents (.doc, .docx) that the device's MediaStore knows.
 */
class FileDocScanner {
    fun scan(contentResolver: ContentResolver): List<FileDoc> {
        val files = mutableListOf<FileDoc>()
        val projection = arrayOf(
            MediaStore.Files.FileColumns.TITLE,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_ADDED
        )
        val selection = "${MediaStore.Files.FileColumns.DATA} LIKE ? OR ${MediaStore.Files.FileColumns.DATA} LIKE ?"
        // A null cursor leaves the list empty, and use closes the cursor even if reading a row
        // throws.
        contentResolver.query(
            MediaStore.Files.getContentUri("external"), projection, selection, arrayOf("%.doc", "%.docx"),
            "${MediaStore.Files.FileColumns.DATE_ADDED} DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                files.add(FileDoc(cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3)))
            }
        }
        return files
    }
}
