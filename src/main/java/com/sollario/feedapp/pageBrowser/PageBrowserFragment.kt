/*
 * getInstance packs the title, a copied list of sections, the section to start at and the gallery
 * flag into the arguments Bundle, and onCreate reads them back into fields. onCreateView builds
 * one vertical list in which each section's header is followed by its item rows, then scrolls to
 * the header of the starting section. A row click reports the section's index and the item, then
 * dismisses the dialog.
 */
package com.sollario.feedapp.pageBrowser

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.sollario.feedapp.R
import com.sollario.feedapp.models.Size
import java.io.Serializable

/**
 * Lists the pages (articles, or a gallery's images) by section; picking one hands it to the callback and closes.
 * What it lists is kept in its arguments, so a dialog that the system recreates shows it again; a recreated dialog
 * hands the pick to its activity when that is a PageBrowserCallback.
 */
class PageBrowserFragment : DialogFragment() {
    private var title = ""
    private var sections: List<PagePickerSection> = emptyList()
    private var sectionIndex = 0
    private var isGallery = false
    /**
     * Set directly by getInstance; while it is null, a click only dismisses.
     */
    private var callback: PageBrowserCallback? = null

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments every field keeps its default: no title and no sections.
        val args = arguments ?: return
        title = args.getString(ARG_TITLE, "")
        // The unchecked cast relies on getInstance having stored an ArrayList of
        // PagePickerSection; the deprecation suppression covers this getSerializable overload.
        sections = args.getSerializable(ARG_SECTIONS) as List<PagePickerSection>
        sectionIndex = args.getInt(ARG_SECTION_INDEX)
        isGallery = args.getBoolean(ARG_IS_GALLERY)
        // A callback handed to getInstance wins over the activity.
        if (callback == null) callback = activity as? PageBrowserCallback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_page_browser, container, false)
        view.findViewById<TextView>(R.id.page_browser_title).text = title
        val list = view.findViewById<LinearLayout>(R.id.page_browser_items)
        // headers keeps section order, so headers[i] is section i's header, and each section's
        // rows are added right after it.
        val headers = sections.mapIndexed { index, section ->
            val header = TextView(context).apply { text = section.title }
            list.addView(header)
            section.items.forEach { list.addView(itemView(index, it)) }
            header
        }
        val scroll = view.findViewById<ScrollView>(R.id.page_browser_scroll)
        // An out-of-range sectionIndex skips scrolling. The scroll is posted because header.top is
        // known only after layout.
        headers.getOrNull(sectionIndex)?.let { header -> scroll.post { scroll.scrollTo(0, header.top) } }
        return view
    }

    private fun itemView(index: Int, item: PagePickerData): View {
        val row = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val width = (120 * resources.displayMetrics.density).toInt()
        val size = item.size
        // Height keeps the thumbnail's aspect ratio: at density 2 the width is 240 px, and a 400 ×
        // 300 size gives 240 × 300 / 400 = 180. A missing size or a zero width gives a square.
        val height = if (size != null && size.width > 0) (width * size.height / size.width).toInt() else width
        val image = ImageView(context).apply { layoutParams = LinearLayout.LayoutParams(width, height) }
        row.addView(image)
        Glide.with(requireContext()).load(item.thumbnail).into(image)
        // Gallery rows show only the image.
        if (!isGallery) {
            row.addView(TextView(context).apply { text = item.title })
            row.addView(TextView(context).apply { text = item.description })
        }
        row.setOnClickListener {
            // index is the section's position, not the item's.
            callback?.onItemClicked(index, item)
            dismiss()
        }
        return row
    }

    /**
     * Serializable so the sections can travel in the arguments; size is optional and set after
     * construction.
     */
    class PagePickerData(@JvmField val index: Int, val thumbnail: String?, val title: String?, val description: String?) : Serializable {
        @JvmField
        var size: Size? = null
    }

    class PagePickerSection(val title: String, items: List<PagePickerData>?) : Serializable {
        /**
         * A null item list becomes empty, so onCreateView can iterate it without a check.
         */
        val items: List<PagePickerData> = items ?: emptyList()
    }

    /**
     * A fun interface, so Kotlin callers can pass a lambda.
     */
    fun interface PageBrowserCallback {
        fun onItemClicked(sectionIndex: Int, pagePickerData: PagePickerData?)
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_SECTIONS = "sections"
        private const val ARG_SECTION_INDEX = "sectionIndex"
        private const val ARG_IS_GALLERY = "isGallery"

        @JvmStatic
        fun getInstance(title: String, items: List<PagePickerSection>, sectionIndex: Int, isGallery: Boolean = false,
                        callback: PageBrowserCallback): PageBrowserFragment {
            val fragment = PageBrowserFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_TITLE, title)
                // The ArrayList copy gives the Bundle a Serializable list.
                putSerializable(ARG_SECTIONS, ArrayList(items))
                putInt(ARG_SECTION_INDEX, sectionIndex)
                putBoolean(ARG_IS_GALLERY, isGallery)
            }
            fragment.callback = callback
            return fragment
        }
    }
}
