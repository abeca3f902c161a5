/*
 * Hosts a ChatFragment and copies the conversation wrapper, search string and search event id from
 * the launching intent into the fragment's arguments. It reads the conversation id back from that
 * same wrapper extra, and it manages its own title and subtitle area.
 */
package com.evvenex.apps.android.procallmobileng.component.chat

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper
import org.slf4j.LoggerFactory

class ChatActivity : AbstractActivity() {

    private val LOG = LoggerFactory.getLogger(ChatActivity::class.java)

    override fun putExtraArgs(fragmentArgs: Bundle) {
        // Each extra is copied under the same key, and a missing extra is stored as null.
        fragmentArgs.putSerializable("conversation_wrapper", intent.getSerializableExtra("conversation_wrapper"))
        fragmentArgs.putSerializable("chat_search_string", intent.getSerializableExtra("chat_search_string"))
        fragmentArgs.putSerializable("chat_search_event_id", intent.getSerializableExtra("chat_search_event_id"))
    }

    override fun createFragment(): Fragment {
        return ChatFragment()
    }

    fun getConversationID() : String? {
        val conversationWrapper = intent.getSerializableExtra("conversation_wrapper")
        // Returns null when the extra is missing or is not a ChatWrapper.
        if (conversationWrapper is ChatWrapper) {
            return conversationWrapper.conversationId
        }
        return null;
    }

    override fun willManageCustomTitleSubtitleArea(): Boolean = true

}
