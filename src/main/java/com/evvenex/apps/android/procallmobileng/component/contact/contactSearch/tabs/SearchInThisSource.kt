/*
 * Lists the sources a search can target, each with an integer code; getByValue returns null for
 * unknown codes.
 */
package com.evvenex.apps.android.procallmobileng.component.contact.contactSearch.tabs

enum class SearchInThisSource(val value: Int) {
    ALL(0),  FAVOURITES(1), PROCALL(3), METADIRECTORY(4), LOCAL_PHONEBOOK(2) ;

    companion object {
        fun getByValue(value: Int) : SearchInThisSource? = SearchInThisSource.values().firstOrNull { it.value == value }
    }
}
