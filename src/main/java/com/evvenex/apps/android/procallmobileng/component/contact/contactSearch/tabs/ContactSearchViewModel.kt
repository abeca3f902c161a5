/*
 * Holds the search text and the target source as live values and merges them into one pair. Each
 * complete pair becomes a repository search whose result the fragments observe. search() is the
 * entry point that sets both inputs.
 */
package com.evvenex.apps.android.procallmobileng.component.contact.contactSearch.tabs

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.ViewModel
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper

class ContactSearchViewModel(
    private var contactSearchRepository: ContactSearchRepository = ContactSearchRepository()
) : ViewModel(), LifecycleObserver {

    internal val searchInput = MutableLiveData<String>()
    internal val typeOfContactGroup = MutableLiveData<SearchInThisSource>()

    /**
     * Emits on every change of either input, with null for an input that has not been set yet.
     */
    val combinedValues = MediatorLiveData<Pair<String?, SearchInThisSource?>>()
        .apply{
            addSource(searchInput) {
                value = Pair(it, typeOfContactGroup.value)
            }
            addSource(typeOfContactGroup) {
                value = Pair(searchInput.value, it)
            }
        }

    val resultOfContactSearch: LiveData<Map<Int, List<ContactWrapper>>> =
        combinedValues.switchMap {
            // An incomplete pair returns null, which makes switchMap drop its current source
            // without emitting, so the last result stays.
            if (it.first != null && it.second != null) {
                contactSearchRepository.searchInRepository(it.first!!, it.second!!)
            } else {
                null
            }
        }

    fun search(newSearchInput: String, currentSearchInThisSource: SearchInThisSource) {
        // Setting a LiveData always notifies, so unchanged values are skipped; a first call
        // search("ab", FAVOURITES) still emits ("ab", null), which searches nothing, then ("ab",
        // FAVOURITES).
        if (searchInput.value != newSearchInput) {
            searchInput.value = newSearchInput
        }
        if (typeOfContactGroup.value != currentSearchInThisSource) {
            typeOfContactGroup.value = currentSearchInThisSource
        }
    }

    override fun onCleared() {
        super.onCleared()
        contactSearchRepository.onCleared()
    }
}
