/*
 * Restyles a SearchView's inner text field: white text, a light gray hint from a given string
 * resource, and a custom cursor drawable set through reflection.
 */
package com.evvenex.apps.android.procallmobileng.component.chat

import android.content.Context
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import com.evvenex.apps.android.procallmobileng.R

class SearchViewUtils(internal var searchView: SearchView) {
    val searchEditText: EditText

    init {
        this.searchEditText = searchView.findViewById(androidx.appcompat.R.id.search_src_text) as EditText
    }

    fun changeCursorColor() {
        try {
            // If the field lookup or the assignment throws, for example because TextView has no
            // such field, the exception is swallowed and the default cursor stays.
            val mCursorDrawableRes = TextView::class.java.getDeclaredField("mCursorDrawableRes")
            mCursorDrawableRes.isAccessible = true
            mCursorDrawableRes.set(searchEditText, R.drawable.custom_cursor) //Replaces the cursor drawable with the custom cursor
        } catch (ignored: Exception) {
        }

    }

    fun setHintWithDefaultColor(idsEnterSearchTerm: Int, context: Context) {
        searchEditText.setTextColor(ContextCompat.getColor(context, R.color.white))
        searchEditText.setHintTextColor(ContextCompat.getColor(context, R.color.light_gray))
        searchEditText.setHint(idsEnterSearchTerm)
    }

}
