/*
 * Shows an array of section labels as a RecyclerView list and keeps track of one highlighted row.
 * Tapping a row calls selectPosition, which stores the index and refreshes all rows, so only the
 * row at that index has isSelected set on its label.
 */
package app.sections

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selrodor.live.R

class SectionAdapter(
    context: Context,
    private val sections: Array<String>
) : RecyclerView.Adapter<SectionAdapter.SectionViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    /**
     * Starts at -1, which matches no row, so nothing is highlighted until a selection is made.
     */
    var selectedPosition = -1
        private set

    fun selectPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    fun getSection(position: Int): String = sections[position]

    class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The inflated row layout must contain a TextView with the platform id text1.
         */
        val label: TextView = itemView.findViewById(android.R.id.text1)
    }

    override fun getItemCount(): Int = sections.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder {
        val view = inflater.inflate(R.layout.cue_li_section, parent, false)
        return SectionViewHolder(view)
    }

    override fun onBindViewHolder(holder: SectionViewHolder, position: Int) {
        holder.label.text = sections[position]
        holder.label.isSelected = selectedPosition == position
        holder.itemView.setOnClickListener { selectPosition(position) }
    }
}
