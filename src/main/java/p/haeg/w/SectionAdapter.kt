/*
 * Shows a list of name/value pairs, such as one dashboard section, as plain text rows.
 */
package p.haeg.w

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * One TextView per row, reading "name: value".
 */
class SectionAdapter : RecyclerView.Adapter<SectionAdapter.Row>() {
    private var items: List<Pair<String, String>> = emptyList()

    fun setItems(items: List<Pair<String, String>>) {
        this.items = items
        // Replaces the whole list, so every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Row(TextView(parent.context))

    override fun onBindViewHolder(holder: Row, position: Int) {
        // The pair ("Mediation", "ADMOB") reads "Mediation: ADMOB".
        holder.text.text = items[position].let { (name, value) -> "$name: $value" }
    }

    class Row(val text: TextView) : RecyclerView.ViewHolder(text)
}
