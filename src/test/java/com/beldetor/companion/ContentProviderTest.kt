/*
 * Reads the key provider through the application's ContentResolver under Robolectric. Before any
 * purchase, a query gives one row whose "info" column holds IAPHelper.NO_KEY_AVAILABLE. Insert,
 * update and delete each throw UnsupportedOperationException. MainActivityTest reuses queryKey to
 * read the stored serial after a purchase.
 */
package com.beldetor.companion

import android.content.ContentValues
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContentProviderTest {
    @Test
    fun queryGivesNoKeyBeforePurchase() {
        assertEquals(IAPHelper.NO_KEY_AVAILABLE, queryKey())
    }

    @Test
    fun writesThrow() {
        assertThrows(UnsupportedOperationException::class.java) { resolver.insert(KEY_URI, ContentValues()) }
        assertThrows(UnsupportedOperationException::class.java) { resolver.update(KEY_URI, ContentValues(), null, null) }
        assertThrows(UnsupportedOperationException::class.java) { resolver.delete(KEY_URI, null, null) }
    }

    companion object {
        val KEY_URI: Uri = Uri.parse("content://com.beldetor.companion.provider")
        private val resolver get() = RuntimeEnvironment.getApplication().contentResolver

        /** The one row's "info" column, as another app reads it. */
        fun queryKey(): String =
            resolver.query(KEY_URI, null, null, null, null)!!.use {
                // Exactly one row is required, so a result with no rows or several fails here
                // instead of reading the wrong row.
                assertEquals(1, it.count)
                it.moveToFirst()
                it.getString(it.getColumnIndexOrThrow("info"))
            }
    }
}
