package com.evvenex.apps.android.procallmobileng.component.contact.contactDetailscreen

/**
 * A detail section of one row: a header and its text; the type says which screen a tap opens.
 */
class SimpleSection(val header: String, val cellText: String, val typeOfSimpleSection: TypeOfSimpleSection) {
    enum class TypeOfSimpleSection {
        GROUP,
        AUTHORIZATION
    }
}
