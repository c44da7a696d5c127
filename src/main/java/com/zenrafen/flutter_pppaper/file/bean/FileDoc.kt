/*
 * One document row, with createTime holding MediaStore's added time.
 */
package com.zenrafen.flutter_pppaper.file.bean

data class FileDoc(val title: String, val path: String, val size: Long, val createTime: Long)
