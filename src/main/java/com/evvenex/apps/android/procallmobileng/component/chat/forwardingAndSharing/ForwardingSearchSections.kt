/*
 * Holds one titled section of forwarding search results as a list of contacts, which may be null.
 */
package com.evvenex.apps.android.procallmobileng.component.chat.forwardingAndSharing

import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper

class ForwardingSearchSections(val sectionTitle: String, val entries: List<ContactWrapper>?)
