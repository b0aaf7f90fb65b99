/*
 * Shows saved accounts for quick login. addItems replaces the list, and each getView call inflates
 * a new row, filling the name, email, provider icon and account-type label from one
 * SimpleLoginListViewItem. It wires the row, edit and delete controls to a single
 * OnButtonClickListener. That listener is read when a click happens, not when the row is built, so
 * setting it after rows exist still takes effect, and clicks before it is set do nothing. Views
 * are found by resource name, and several lookups go through null checks or safe calls so a
 * missing view is skipped.
 */
package com.sybenex.android.mop.internal

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableRow
import android.widget.TextView
import com.sybenex.android.mop.NcLoginType
import com.sybenex.android.mop.internal.view.NcIconImageView
import com.sybenex.android.mop.internal.view.NcLinearLayout
import com.sybenex.android.mop.internal.view.NcTextView
import com.sybenex.android.mop.utils.ResourceUtils
import java.util.Locale

internal class SimpleLoginListViewAdapter : BaseAdapter() {
    private val itemList = mutableListOf<SimpleLoginListViewItem>()
    private var onButtonClickListener: OnButtonClickListener? = null

    fun setOnButtonClickListener(listener: OnButtonClickListener) {
        onButtonClickListener = listener
    }

    override fun getCount(): Int = itemList.size

    override fun getItem(position: Int): Any = itemList[position]

    override fun getItemId(id: Int): Long = id.toLong()

    /**
     * Returns null when there is no parent, because the layout is inflated from the parent's
     * context; the recycled view argument is ignored, so every call inflates a fresh row.
     */
    override fun getView(position: Int, view: View?, parent: ViewGroup?): View? {
        val context = parent?.context ?: return null
        val inflate = ResourceUtils.getLayoutInflater(
            context,
            "ncmop_view_simple_login_select_item",
            null
        )

        val item = itemList[position]

        // 외곽 레이아웃
        val layoutItem = inflate.findViewById<NcLinearLayout>(
            ResourceUtils.getIdResId(
                context,
                "layout_simple_login_item"
            )
        )?.apply {
            this.applyLinearLayoutType(NcLinearLayout.LinearLayoutType.LOGIN_BOX)
            this.isClickable = true
        }

        // 유저명
        val tvDisplayName = inflate.findViewById<TextView>(
            ResourceUtils.getIdResId(
                context,
                "txt_simple_login_item_display_name"
            )
        )

        // 이메일
        val tvEmail = inflate.findViewById<TextView>(
            ResourceUtils.getIdResId(
                context,
                "txt_simple_login_item_email"
            )
        )

        val ivType = inflate.findViewById<ImageView>(
            ResourceUtils.getIdResId(
                context,
                "img_simple_login_item_provider"
            )
        )
        // The stored type is lowercased before NcLoginType.get; a null result or Unknown leaves
        // the layout's default image in place.
        if (ivType != null && item.loginType != null) {
            val loginType =
                NcLoginType.get(item.loginType?.lowercase(Locale.getDefault()))
            loginType?.let {
                if (it != NcLoginType.Unknown) {
                    when (it) {
                        // Ncj and Nct have no drawable of their own and reuse the one named from
                        // NpEmail's code.
                        NcLoginType.Ncj, NcLoginType.Nct -> {
                            ivType.setImageResource(
                                ResourceUtils.getDrawableResId(
                                    context,
                                    "ncmop_btn_simple_login_${NcLoginType.NpEmail.code}"
                                )
                            )
                        }

                        // Steam and Nintendo use the "_enabled" variant of the drawable name,
                        // while every other type uses the plain name built from its own code.
                        NcLoginType.Steam, NcLoginType.Nintendo -> {
                            ivType.setImageResource(
                                ResourceUtils.getDrawableResId(
                                    context,
                                    "ncmop_btn_simple_login_${it.code}_enabled"
                                )
                            )
                        }

                        else -> {
                            ivType.setImageResource(
                                ResourceUtils.getDrawableResId(
                                    context,
                                    "ncmop_btn_simple_login_${it.code}"
                                )
                            )
                        }
                    }
                }
            }
        }

        val tvAccountType =
            inflate.findViewById<TextView>(
                ResourceUtils.getIdResId(
                    context,
                    "txt_simple_login_item_account_type"
                )
            )
        // All the text logic below hangs on this view existing; if it is missing, the name and
        // email keep the layout's default text.
        if (tvAccountType != null) {
            // account types: 2 Lineage, 3 Lineage II, 4 NC Taiwan, 5 NC Japan
            if (TextUtils.isEmpty(item.memo)) {
                tvEmail.visibility = View.GONE
                tvDisplayName.text = item.displayName
                when (item.accountType) {
                    2 -> {
                        tvAccountType.setText(
                            ResourceUtils.getStringResId(
                                context,
                                "ncmop_sa_lineage_account"
                            )
                        )
                    }

                    3 -> {
                        tvAccountType.setText(
                            ResourceUtils.getStringResId(
                                context,
                                "ncmop_sa_lineage2_account"
                            )
                        )
                    }

                    // Types 4 and 5 are set as literal text, not from string resources.
                    4 -> {
                        tvAccountType.text = "NC Taiwan"
                    }

                    5 -> {
                        tvAccountType.text = "NC Japan"
                    }

                    else -> {
                        tvAccountType.visibility = View.GONE
                    }
                }
            } else {
                // With a memo, the memo becomes the headline and the account-type label is
                // prefixed to the display name on the second line. For example, accountType 4 with
                // displayName "abc" shows "NC Taiwan abc", while any type other than 2 to 5 shows
                // the display name alone.
                tvEmail.text = when (item.accountType) {
                    2 -> ResourceUtils.getString(
                        context,
                        "ncmop_sa_lineage_account"
                    ) + " " + item.displayName

                    3 -> ResourceUtils.getString(
                        context,
                        "ncmop_sa_lineage2_account"
                    ) + " " + item.displayName

                    4 -> "NC Taiwan ${item.displayName}"
                    5 -> "NC Japan ${item.displayName}"
                    else -> item.displayName
                }

                tvDisplayName.text = item.memo
                tvAccountType.visibility = View.GONE
            }
        }

        // Only the edit button is wired here; the row body and the delete button get their
        // handlers in setClickEvent.
        val btnEdit = inflate.findViewById<NcIconImageView>(
            ResourceUtils.getIdResId(
                context,
                "btn_simple_login_item_edit"
            )
        )?.apply {
            this.setIconDesign(NcIconImageView.IconType.SIMPLE_LOGIN_EDIT)
            this.setOnClickListener {
                onButtonClickListener?.onItemEditClick(item)
            }
        }
        val btnDelete = inflate.findViewById<NcIconImageView>(
            ResourceUtils.getIdResId(
                context,
                "btn_simple_login_item_delete"
            )
        )?.apply {
            this.setIconDesign(NcIconImageView.IconType.DELETE)
        }
        val tvOnline = inflate.findViewById<NcTextView>(
            ResourceUtils.getIdResId(
                context,
                "tv_simple_login_online"
            )
        )?.apply {
            this.applyTextType(NcTextView.TextType.POINT)
            this.text =
                "(${ResourceUtils.getString(context, "ncmop_simple_login_online")})"
        }

        // For an online account, delete is hidden with INVISIBLE so it keeps its space. Offline
        // rows instead stretch the name to full width with TableRow params and remove the online
        // label.
        if (item.isOnline) {
            tvOnline?.visibility = View.VISIBLE
            btnDelete?.visibility = View.INVISIBLE
        } else {
            tvDisplayName?.layoutParams =
                TableRow.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            tvOnline?.visibility = View.GONE
            btnDelete?.visibility = View.VISIBLE
        }

        // Takes the row layout and delete button that may be null from the safe-call lookups
        // above; a missing one just gets no handler.
        setClickEvent(item, layoutItem, btnDelete)

        return inflate
    }

    /**
     * Replaces rather than appends, and does not notify the list view, so the caller must trigger
     * the redraw.
     */
    fun addItems(data: List<SimpleLoginListViewItem>) {
        itemList.clear()
        itemList.addAll(data)
    }

    private fun setClickEvent(
        item: SimpleLoginListViewItem,
        layoutItem: LinearLayout?,
        deleteIv: NcIconImageView?
    ) {
        layoutItem?.setOnClickListener {
            onButtonClickListener?.onItemClick(item)
        }
        deleteIv?.setOnClickListener {
            onButtonClickListener?.onDeleteClick(item)
        }
    }

    /**
     * Each callback receives the same item instance the row was built from.
     */
    interface OnButtonClickListener {
        fun onItemClick(item: SimpleLoginListViewItem)
        fun onItemEditClick(item: SimpleLoginListViewItem)
        fun onDeleteClick(item: SimpleLoginListViewItem)
    }
}
