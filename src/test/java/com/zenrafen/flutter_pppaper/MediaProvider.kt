/*
 * Serves as the tests' MediaStore: query runs the caller's projection, selection and sort on the
 * files table for any URI. onCreate seeds two Word documents and two rows that the .doc and .docx
 * patterns must reject.
 */
package com.zenrafen.flutter_pppaper

import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

/** The device's MediaStore for the tests: its files table in memory, queried with the caller's selection. */
class MediaProvider : ContentProvider() {
    /**
     * An in-memory database, gone with the provider; tests reach it directly to break the table.
     */
    val db: SQLiteDatabase = SQLiteDatabase.create(null)

    override fun onCreate(): Boolean {
        db.execSQL("CREATE TABLE files (title TEXT, _data TEXT, _size INTEGER, date_added INTEGER)")
        // docx.txt has docx in its name but not at the end, so LIKE "%.docx" still rejects it, as
        // it does slides.pdf.
        for (row in listOf(arrayOf("draft", "/sdcard/draft.doc", 10, 100), arrayOf("thesis", "/sdcard/thesis.docx", 20, 200),
                arrayOf("slides", "/sdcard/slides.pdf", 30, 300), arrayOf("docx", "/sdcard/docx.txt", 40, 400))) {
            db.execSQL("INSERT INTO files VALUES (?, ?, ?, ?)", row)
        }
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        db.query("files", projection, selection, selectionArgs, null, null, sortOrder)

    /**
     * Writes are ignored: inserts give null, and deletes and updates report no rows.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
