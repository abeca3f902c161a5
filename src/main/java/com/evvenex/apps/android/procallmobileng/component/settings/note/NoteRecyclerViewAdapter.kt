/*
 * Shows a list of note strings as rows of a RecyclerView and passes taps on a row to a listener.
 * The listener given to the adapter goes to each holder the adapter creates. Binding stores the
 * row's string in that holder, and the holder's click handlers send the stored string back to the
 * listener.
 */
package com.evvenex.apps.android.procallmobileng.component.settings.note

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evvenex.apps.android.procallmobileng.R

import java.util.ArrayList

class NoteRecyclerViewAdapter(val context: Context?, private var noteList: ArrayList<String>, private var onNoteTextClick: onNoteClickListener) : RecyclerView.Adapter<NoteRecyclerViewAdapter.myViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteRecyclerViewAdapter.myViewHolder {
        // The row is inflated against the parent so it gets the right layout params, but it is not
        // attached, because the RecyclerView adds it itself.
        val itemView = LayoutInflater.from(context).inflate(R.layout.list_item_note_material_design, parent, false)
        return myViewHolder(itemView, onNoteTextClick)
    }

    override fun getItemCount(): Int {
        return noteList.size
    }

    override fun onBindViewHolder(holder: myViewHolder, position: Int) {
        val list = noteList.get(position)

        holder.setNoteData(list)
    }


    inner class myViewHolder(itemView: View, onNoteTextClick: onNoteClickListener) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var item: String? = null
        override fun onClick(v: View?) {

        }

        fun setNoteData(note: String) {
            item = note.toString()
            itemView.findViewById<TextView>(R.id.list_of_notes).setText(note)
        }

        init {
            itemView.setOnClickListener {
                // A plain tap is ignored until the holder has been bound to a note.
                if (item != null) {
                    onNoteTextClick.onReadyMadeNotesClick(item.toString())
                }
            }

            itemView.setOnLongClickListener {
                // The listener's return value tells Android whether the long press was consumed.
                onNoteTextClick.onNotesLongClick(item.toString(), itemView)
            }

        }
    }

    interface onNoteClickListener {
        fun onReadyMadeNotesClick(noteText: String): TextView
        fun onNotesLongClick(noteText: String, itemView: View): Boolean
    }

}
