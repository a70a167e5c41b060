/*
 * Feeds the carousel pager one page per string. Each page's layout root must be a bare TextView
 * that shows that string.
 */
package com.torvedor.app.visitors.ui.view

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torvedor.torvedor.R

class VisitorExperiencePagerAdapter : RecyclerView.Adapter<VisitorExperiencePagerAdapter.PageHolder>() {

    private var pages: List<String> = emptyList()

    /**
     * Replaces the whole list and redraws every page, so passing an empty list shows no pages.
     */
    fun setPages(pages: List<String>) {
        this.pages = pages
        notifyDataSetChanged()
    }

    override fun getItemCount() = pages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PageHolder(LayoutInflater.from(parent.context).inflate(R.layout.visitor_experience_page, parent, false) as TextView)

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        holder.text.text = pages[position]
    }

    class PageHolder(val text: TextView) : RecyclerView.ViewHolder(text)
}
