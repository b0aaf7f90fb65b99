/*
 * Adapter for a ListView of registered devices. The owner fills it through clearItem and addItem,
 * and getView inflates and binds one row per position from that list. Each row's two buttons call
 * the shared listener with the row's position and device id. The delete or rename action itself is
 * left to the listener.
 */
package com.sybenex.android.mop.internal

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.sybenex.android.mop.internal.view.NcIconImageView
import com.sybenex.android.mop.internal.view.NcLinearLayout
import com.sybenex.android.mop.internal.view.NcTextView
import com.sybenex.android.mop.utils.ResourceUtils
import java.text.DateFormat

/**
 * Rows of the two-factor device manager: alias, registration date, an in-use mark, and delete /
 * rename buttons reported through ListButtonClickListener (which 0 = delete, 1 = rename).
 */
internal class DeviceTwoFactorManagerListViewAdapter(
    private val activity: Activity,
    private val listener: ListButtonClickListener
) : BaseAdapter() {
    private val itemList = mutableListOf<DeviceTwoFactorManagerListViewItem>()

    interface ListButtonClickListener {
        fun onListButtonClick(which: Int, position: Int, deviceId: String?)
    }

    fun clearItem() {
        itemList.clear()
    }

    fun addItem(item: DeviceTwoFactorManagerListViewItem) {
        itemList.add(item)
    }

    override fun getCount(): Int = itemList.size

    override fun getItem(position: Int): Any = itemList[position]

    /**
     * The position doubles as the id, so an id stays stable only while the list is unchanged.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A fresh row is inflated on every call; convertView is not reused.
        val view = ResourceUtils.getLayoutInflater(activity, "ncmop_view_device_registered_item", null)
        val item = itemList[position]

        // Every lookup is null-safe, so a view missing from the layout simply skips that step.
        view.findViewById<NcLinearLayout>(ResourceUtils.getIdResId(activity, "layout_device_registered_item"))
            ?.applyLinearLayoutType(NcLinearLayout.LinearLayoutType.BOX)

        view.findViewById<NcTextView>(ResourceUtils.getIdResId(activity, "txt_device_registered_item_alias"))?.apply {
            applyTextType(NcTextView.TextType.TITLE)
            text = item.alias
        }
        view.findViewById<NcTextView>(ResourceUtils.getIdResId(activity, "txt_device_registered_item_date"))?.apply {
            applyTextType(NcTextView.TextType.CONTENT)
            // A null date leaves the text empty; otherwise the default locale's date-and-time
            // style is used.
            text = item.registered?.let { DateFormat.getDateTimeInstance().format(it) } ?: ""
        }
        view.findViewById<NcTextView>(ResourceUtils.getIdResId(activity, "txt_device_registered_item_in_use"))?.apply {
            applyTextType(NcTextView.TextType.POINT)
            text = ResourceUtils.getString(activity, "ncmop_device_registered_in_use")
            // GONE rather than INVISIBLE, so rows that are not in use take no space for the mark.
            visibility = if (item.inUse) View.VISIBLE else View.GONE
        }

        view.findViewById<NcIconImageView>(ResourceUtils.getIdResId(activity, "btn_device_registered_item_delete"))?.apply {
            setIconDesign(NcIconImageView.IconType.DELETE)
            // The lambda captures position and deviceId at bind time, so a click reports the row
            // as it was when it was drawn.
            setOnClickListener { listener.onListButtonClick(0, position, item.deviceId) }
        }
        view.findViewById<NcIconImageView>(ResourceUtils.getIdResId(activity, "btn_device_registered_item_rename"))?.apply {
            setIconDesign(NcIconImageView.IconType.EDIT)
            setOnClickListener { listener.onListButtonClick(1, position, item.deviceId) }
        }

        return view
    }
}
