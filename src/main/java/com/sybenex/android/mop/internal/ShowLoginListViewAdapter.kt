/*
 * Supplies a list view with one login button per provider held in displayList, which addItems
 * swaps out wholesale without telling the view to redraw. getView picks the oval or square layout
 * from isOvalList and lets LoginItemView.Builder fill it with the provider's name and guest flag,
 * plus a text label for square rows. Each click goes to the listener with the provider looked up
 * again from its providerName. The row returned is the inflated root, not the LoginItemView built
 * inside it.
 */
package com.sybenex.android.mop.internal

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RelativeLayout
import com.sybenex.android.mop.NcLoginDialogFragment.DisplayProviderType
import com.sybenex.android.mop.NcLoginDialogFragment.OnLoginItemClickListener
import com.sybenex.android.mop.internal.view.LoginItemView
import com.sybenex.android.mop.utils.ResourceUtils

internal class ShowLoginListViewAdapter(
    val context: Context,
    val isOvalList: Boolean,
    val listener: OnLoginItemClickListener
) :
    BaseAdapter() {
    private val displayList = mutableListOf<DisplayProviderType>()

    override fun getCount(): Int = displayList.size

    override fun getItem(position: Int): Any = displayList[position]

    override fun getItemId(p0: Int): Long = p0.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A row is built for its own provider each time: a recycled row keeps another provider's
        // icon and click target.
        val holder = ViewHolder()

        val displayType = displayList[position]
        val isGuest = DisplayProviderType.guest == displayType
        // isOvalList is fixed at construction, so every row from one adapter has the same shape.
        val view = when (isOvalList) {
            true -> getOvalView(displayType, isGuest)
            false -> getSquareView(displayType, isGuest)
        }

        // The listener is set on the inflated root rather than on the LoginItemView, so a tap
        // anywhere in the row counts.
        view.first.setOnClickListener {
            listener.onClicked(DisplayProviderType.providerOf(displayType.providerName))
        }

        holder.view = view.first
        holder.view!!.tag = holder
        return holder.view!!
    }

    @SuppressLint("InflateParams")
    private fun getOvalView(
        displayType: DisplayProviderType,
        isGuest: Boolean
    ): Pair<View, LoginItemView> {
        val layoutView = ResourceUtils.getLayoutInflater(
            context,
            "ncmop_view_third_party_login_item_oval",
            null
        )

        val view = LoginItemView.Builder(
            view = layoutView,
            id = "ncmop_login_item_oval_view",
            providerName = displayType.providerName,
            guestEnabled = isGuest,
            shape = LoginItemView.Shape.OVAL
        ).build()

        // The cast throws ClassCastException unless the built view's layout params are
        // RelativeLayout params; widening to MATCH_PARENT makes the oval item span the full row.
        val params = view.layoutParams as RelativeLayout.LayoutParams
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT
        view.layoutParams = params

        return Pair(layoutView, view)
    }

    @SuppressLint("InflateParams")
    private fun getSquareView(
        displayType: DisplayProviderType,
        isGuest: Boolean
    ): Pair<View, LoginItemView> {
        val layoutView =
            ResourceUtils.getLayoutInflater(context, "ncmop_view_third_party_login_item", null)

        // Only square rows get a text label, resolved from the provider's display string id.
        val view = LoginItemView.Builder(
            view = layoutView,
            id = "ncmop_login_item_view",
            providerName = displayType.providerName,
            guestEnabled = isGuest,
            displayText = ResourceUtils.getString(context, displayType.getDisplayStringId()),
            shape = LoginItemView.Shape.SQUARE
        ).build()

        return Pair(layoutView, view)
    }

    /**
     * Replaces rather than appends, so an empty list leaves getCount at zero; nothing here
     * notifies the list view, so the caller must trigger the redraw.
     */
    fun addItems(itemList: List<DisplayProviderType>) {
        displayList.clear()
        displayList.addAll(itemList)
    }

    companion object {
        data class ViewHolder(var view: View? = null)
    }
}
