/*
 * Serves a one-row, one-column cursor holding the value from IAPHelper.getSerial to any query, and
 * refuses all writes. The URI, projection, selection and sort order are never read, so every query
 * gives the same result.
 */
package com.beldetor.companion

import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

class ContentProvider : android.content.ContentProvider() {

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException("No external inserts")
    }

    override fun onCreate(): Boolean {
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        // The provider's context is only null before the system attaches it; the !! turns a query
        // at that point into a NullPointerException.
        val context = context!!
        val serial = IAPHelper.getSerial(context)
        // The single column is named "info", and the capacity of 1 matches the one row added next.
        val cursor = MatrixCursor(arrayOf("info"), 1)
        cursor.addRow(arrayOf(serial))
        return cursor
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException("No external updates")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException("No external delete")
    }

    override fun getType(uri: Uri): String? {
        return null
    }
}
