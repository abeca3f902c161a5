/*
 * The field is filled from the own contact's note, and the ready-made notes come from a string
 * array resource. The save button, or a long press on a ready-made note, sends the note through
 * the contact manager. On success the activity closes with RESULT_OK.
 */
package com.evvenex.apps.android.procallmobileng.component.settings.note

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvenex.apps.android.procallmobileng.ProcallApp
import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.apps.android.procallmobileng.component.AbstractFragment
import com.evvenex.apps.android.procallmobileng.utils.UIThread

/**
 * The own note: a text field with the current note and the ready-made notes below it. A tap on a
 * ready-made note puts it into the field, a long press sets it at once.
 */
class NoteFragment : AbstractFragment(), NoteRecyclerViewAdapter.onNoteClickListener {
    private lateinit var noteEditText: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.note_screen, container, false)
        noteEditText = view.findViewById(R.id.noteEditText)
        // With no own contact the note is null and the field stays empty.
        noteEditText.setText(ProcallApp.getInstance().contactManager.ownContact?.note)
        val notes = view.findViewById<RecyclerView>(R.id.listOfNotes)
        notes.layoutManager = LinearLayoutManager(context)
        notes.adapter = NoteRecyclerViewAdapter(context, arrayListOf(*resources.getStringArray(R.array.settings_ready_made_notes)), this)
        view.findViewById<View>(R.id.saveNoteBtn).setOnClickListener { setNote(noteEditText.text.toString()) }
        return view
    }

    /**
     * Returns the field itself as the TextView the listener interface asks for.
     */
    override fun onReadyMadeNotesClick(noteText: String): TextView = noteEditText.apply { setText(noteText) }

    override fun onNotesLongClick(noteText: String, itemView: View): Boolean {
        setNote(noteText)
        return true
    }

    private fun setNote(note: String) {
        // Closes only when error() returns false; otherwise the screen stays open and the typed
        // note is kept.
        ProcallApp.getInstance().contactManager.setMyNote(note) { operation, exception ->
            UIThread.run { if (!error(operation?.asnError, exception)) finishActivityWithResult(Activity.RESULT_OK, Intent()) }
        }
    }
}
