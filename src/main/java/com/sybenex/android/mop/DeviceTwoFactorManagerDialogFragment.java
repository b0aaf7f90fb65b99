/*
 * Shows a full-screen dialog that lists the devices registered for two-factor sign-in and lets the
 * user delete or rename a device through small popup dialogs. The device list arrives as a JSON
 * array through newInstance. onCreate parses it into an id-keyed map and key lists,
 * refreshAllItems copies those into the list adapter, and getSettingView builds the view around
 * that adapter whenever the dialog is created or the configuration changes. The fragment does no
 * network work itself: it reports each user action as an event code with string parameters through
 * OnEventHandler, and public methods such as fillRegisteredDeviceData, refreshAllItems,
 * dismissSubDialog and handleError let the caller feed results back. A progress state is raised
 * when a popup opens or a refresh is requested. It is cleared when a popup closes, the list is
 * rebuilt or an error is shown.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;

import com.sybenex.android.mop.internal.DeviceTwoFactorManagerListViewAdapter;
import com.sybenex.android.mop.internal.DeviceTwoFactorManagerListViewItem;
import com.sybenex.android.mop.internal.view.NcButton;
import com.sybenex.android.mop.internal.view.NcEditText;
import com.sybenex.android.mop.internal.view.NcLinearLayout;
import com.sybenex.android.mop.internal.view.NcTextView;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for confirm clicks, list scrolling and the row buttons.
 */
public class DeviceTwoFactorManagerDialogFragment extends BaseNcDialogFragment
        implements View.OnClickListener,
        AbsListView.OnScrollListener,
        DeviceTwoFactorManagerListViewAdapter.ListButtonClickListener {
    private static final String TAG = DeviceTwoFactorManagerDialogFragment.class.getSimpleName();
    /**
     * Right-to-left mark put at the start of the footer link text in an RTL layout; it is one char
     * long, and the link offset adds that char back.
     */
    private static final String RTL_UNICODE = "\u200F";

    public static final String DIALOG_FRAGMENT_KEY_TWO_FACTOR_MANAGER = "dialog_fragment_key_two_factor_manager";

    /**
     * Event codes passed to OnEventHandler.onHandle. Delete sends {deviceId}, rename sends
     * {deviceId, newName}, confirm sends an empty array, and cancel and refresh send null.
     */
    public static final int EVENT_TYPE_DELETE_DEVICE_BUTTON_CLICKED = 11;
    public static final int EVENT_TYPE_RENAME_DEVICE_BUTTON_CLICKED = 12;
    public static final int EVENT_TYPE_CONFIRM_BUTTON_CLICKED = 13;
    public static final int EVENT_TYPE_CANCEL = 14;
    public static final int EVENT_TYPE_REFRESH_LIST = 15;

    /**
     * Tell dismissSubDialogOnly and dismissSubDialog which popup to close.
     */
    public static final int DIALOG_TYPE_DELETE_DEVICE = 21;
    public static final int DIALOG_TYPE_RENAME_DEVICE = 22;

    /**
     * Argument keys written by newInstance and read back in init.
     */
    private static final String BUNDLE_KEY_LIMIT = "limit";
    private static final String BUNDLE_KEY_DEVICE_JSON_ARRAY = "device_json_array";
    private static final String BUNDLE_KEY_DEVICE_ID = "device_id";
    private static final String BUNDLE_KEY_METADATA = "metadata";

    /**
     * Field names read from each device object in the JSON array.
     */
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_REGISTERED = "registered";
    private static final String KEY_DESCRIPTION = "description";

    protected ListView mDeviceRegisteredListView;
    /**
     * Distinct device ids in the order they first appear in the array; its size is the count shown
     * in the subtitle.
     */
    protected List<String> mDeviceKeyList;
    /**
     * Ids that refreshAllItems actually added to the adapter, in row order, so a row position
     * indexes this list to find its device.
     */
    protected List<String> mDeviceKeyListForAdapter;
    /**
     * Maps a device id to its row item. A later entry with the same id replaces the earlier item
     * but keeps the first position in iteration order.
     */
    protected Map<String, DeviceTwoFactorManagerListViewItem> mDeviceListViewItemMap;

    private NcTextView mDeviceRegisteredSubTitle;
    private NcButton mConfirmBtn;

    /**
     * Every parsed item in array order, duplicates included.
     */
    private List<DeviceTwoFactorManagerListViewItem> mDeviceRegisteredItemList;
    private DeviceTwoFactorManagerListViewAdapter mAdapter;
    private OnEventHandler mOnEventHandler;
    private OnCloseListener onCloseListener;
    private String mCurrentDeviceId;
    private int mLimit;
    /**
     * Cursor of the rebuild loop in refreshAllItems; after a rebuild it equals the size of
     * mDeviceKeyList, which onScroll compares against.
     */
    private int mItemIndex;
    /**
     * True while refreshAllItems is rebuilding the adapter, so onScroll does not start a second
     * rebuild during it.
     */
    private boolean mListViewLock;
    private Dialog mRenameDialog;
    private Dialog mDeleteDialog;
    private MetaData mMetaData;
    NcLinearLayout mBaseLayout;

    public void setOnEventHandler(OnEventHandler eventHandler) {
        mOnEventHandler = eventHandler;
    }

    /**
     * Receives every user action as one of the EVENT_TYPE codes plus its string parameters.
     */
    public interface OnEventHandler {
        void onHandle(int eventType, String[] param);
    }

    /**
     * Called after every dismiss of this fragment, whatever closed it.
     */
    interface OnCloseListener {
        void onClose();
    }

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    /**
     * Packs the arguments into a Bundle so they survive the fragment being recreated. The array is
     * stored as its JSON text and parsed again in init, and it is stored only when it is not null.
     * metaData goes through putSerializable, so MetaData has to be Serializable.
     */
    static DeviceTwoFactorManagerDialogFragment newInstance(int limit, JSONArray deviceList, String currentDeviceId, MetaData metaData) {
        DeviceTwoFactorManagerDialogFragment deviceTwoFactorManagerDialogFragment = new DeviceTwoFactorManagerDialogFragment();
        Bundle args = new Bundle();
        args.putInt(BUNDLE_KEY_LIMIT, limit);
        if (deviceList != null) {
            args.putString(BUNDLE_KEY_DEVICE_JSON_ARRAY, deviceList.toString());
        }
        args.putString(BUNDLE_KEY_DEVICE_ID, currentDeviceId);
        args.putSerializable(BUNDLE_KEY_METADATA, metaData);
        deviceTwoFactorManagerDialogFragment.setArguments(args);
        return deviceTwoFactorManagerDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parsing happens here, before onCreateDialog, because getSettingView reads mDeviceKeyList
        // and mLimit when it fills the subtitle and footer.
        init();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies the current language and resources again, then rebuilds the whole content view
        // so every string is looked up anew. The same mAdapter is bound to the new list view, so
        // the rows are kept.
        NcPlatformSdk.setLanguageCodeInternal(NcPlatformSdk.getLanguageCodeInternal());
        ResourceUtils.setResource(mContext);
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setContentView(getSettingView());
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Language and resources are set before getSettingView so that its string lookups use the
        // current language.
        NcPlatformSdk.setLanguageCodeInternal(NcPlatformSdk.getLanguageCodeInternal());
        ResourceUtils.setResource(mContext);
        dialog.setContentView(getSettingView());

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is consumed here instead of reaching the default handler: the handler hears
                // a cancel event and the fragment closes through dismiss, which also notifies
                // onCloseListener. Other keys return false and pass through.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mOnEventHandler != null) {
                        mOnEventHandler.onHandle(EVENT_TYPE_CANCEL, null);
                    }
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        return dialog;
    }

    @Override
    public void dismiss() {
        // super.dismiss runs first, then the close listener; confirm, Back and any other caller of
        // dismiss all reach this.
        super.dismiss();
        if (onCloseListener != null) {
            onCloseListener.onClose();
        }
    }

    /**
     * Creates the adapter once, then reads the arguments. It returns early and leaves the lists
     * unset when there are no arguments or the array text does not parse. mCurrentDeviceId is
     * stored before fillRegisteredDeviceData because that method compares each id with it to mark
     * the device in use.
     */
    private void init() {
        if (mAdapter == null) {
            mAdapter = new DeviceTwoFactorManagerListViewAdapter(getActivity(), this);
        }

        if (getArguments() == null) {
            return;
        }

        JSONArray deviceArray = null;
        try {
            deviceArray = new JSONArray(getArguments().getString(BUNDLE_KEY_DEVICE_JSON_ARRAY));
        } catch (JSONException e) {
            // A parse failure is logged and leaves deviceArray null, which makes init stop below.
            LogUtils.e(TAG, "JSONException: ", e);
        }
        String currentDeviceId = getArguments().getString(BUNDLE_KEY_DEVICE_ID);
        int limit = getArguments().getInt(BUNDLE_KEY_LIMIT);
        Object obj = getArguments().getSerializable(BUNDLE_KEY_METADATA);

        if (deviceArray == null) {
            return;
        }
        // A missing argument, or one of another type, leaves mMetaData null; mMetaData is later
        // passed to the web view that the footer link opens.
        if (obj instanceof MetaData) {
            mMetaData = (MetaData) obj;
        }

        mListViewLock = false;
        mItemIndex = 0;
        mLimit = limit;
        mCurrentDeviceId = currentDeviceId;

        LogUtils.d(TAG, "limit: " + mLimit + ", currentDeviceId: " + mCurrentDeviceId);

        // The lists are filled and then copied into the adapter, so the first view built already
        // shows the rows.
        fillRegisteredDeviceData(deviceArray);
        refreshAllItems();
    }

    /**
     * Each call replaces all four collections with new ones, dropping earlier data, and the caller
     * must then call refreshAllItems for the adapter to show the new data. optString turns missing
     * fields into empty strings. A JSONException, such as an element that is not an object, stops
     * the loop but keeps the devices read before it.
     */
    public void fillRegisteredDeviceData(JSONArray deviceArray) {
        mDeviceKeyList = new ArrayList<>();
        mDeviceKeyListForAdapter = new ArrayList<>();
        mDeviceListViewItemMap = new LinkedHashMap<>();
        mDeviceRegisteredItemList = new ArrayList<>();

        if (deviceArray != null) {
            try {
                for (int i = 0; i < deviceArray.length(); i++) {
                    JSONObject deviceData = deviceArray.getJSONObject(i);
                    String deviceId = deviceData.optString(KEY_DEVICE_ID);
                    Date registered = Utils.convertUtcToDate(deviceData.optString(KEY_REGISTERED));
                    String description = deviceData.optString(KEY_DESCRIPTION);
                    // Marks a device as the one in use when its id equals mCurrentDeviceId, which
                    // init sets before the first call.
                    boolean inUse = TextUtils.equals(mCurrentDeviceId, deviceId);

                    LogUtils.d(TAG, "deviceId: " + deviceId + ", mCurrentDeviceId: " + mCurrentDeviceId + ", inUse: " + inUse);

                    DeviceTwoFactorManagerListViewItem deviceRegisteredItem = new DeviceTwoFactorManagerListViewItem(registered, description, inUse, deviceId);
                    mDeviceRegisteredItemList.add(deviceRegisteredItem);
                    // Example: ids a, b, a give a map ordered a then b, with the second a's item
                    // under key a, while mDeviceRegisteredItemList holds all three items.
                    mDeviceListViewItemMap.put(deviceId, deviceRegisteredItem);
                }
            } catch (JSONException e) {
                LogUtils.e(TAG, "JSONException: ", e);
            }
        }

        // The key list is filled from the map's key set, in the order the ids first came.
        if (mDeviceListViewItemMap.size() > 0) {
            mDeviceKeyList.addAll(mDeviceListViewItemMap.keySet());
        }
    }

    /**
     * Builds the full content view: a header with the title and count, a list bound to mAdapter,
     * and a footer with info texts, a change-number link and the confirm button. It runs on every
     * onCreateDialog and onConfigurationChanged and creates new header and footer views each time.
     * It reads mDeviceKeyList, so init must have filled the lists first.
     */
    private View getSettingView() {
        View contentView = ResourceUtils.getLayoutInflater(mContext, "ncmop_view_device_registered", null);
        mBaseLayout = contentView.findViewById(ResourceUtils.getIdResId(mContext, "layout_device_registered_base"));
        mBaseLayout.applyLinearLayoutType(NcLinearLayout.LinearLayoutType.FULL_SCREEN);

        View deviceRegisteredListHeaderView = ResourceUtils.getLayoutInflater(mContext, "ncmop_view_device_registered_list_header", null);
        NcTextView deviceRegisteredTitle = deviceRegisteredListHeaderView.findViewById(ResourceUtils.getIdResId(mContext, "txt_device_registered_title"));
        deviceRegisteredTitle.applyTextType(NcTextView.TextType.TITLE);
        deviceRegisteredTitle.setText(ResourceUtils.getString(mContext, "ncmop_device_registration_info"));

        mDeviceRegisteredSubTitle = deviceRegisteredListHeaderView.findViewById(ResourceUtils.getIdResId(mContext, "txt_device_registered_sub_title"));
        mDeviceRegisteredSubTitle.applyTextType(NcTextView.TextType.TITLE);
        // The count is the number of distinct ids, not of rows, set against mLimit; for example 2
        // ids and a limit of 3 fill in 2 and 3.
        mDeviceRegisteredSubTitle.setText(ResourceUtils.getString(mContext, "ncmop_device_registration_info_count", mDeviceKeyList.size(), mLimit));

        View deviceRegisteredListFooterView = ResourceUtils.getLayoutInflater(mContext, "ncmop_view_device_registered_list_footer", null);

        NcTextView ftv1 = deviceRegisteredListFooterView.findViewById(ResourceUtils.getIdResId(mContext, "tv_two_factor_auth_device_manager_footer_info_1"));
        ftv1.setText(ResourceUtils.getString(mContext, "ncmop_device_registration_info_footer_1", mLimit));
        ftv1.applyTextType(NcTextView.TextType.CONTENT);
        NcTextView ftv2 = deviceRegisteredListFooterView.findViewById(ResourceUtils.getIdResId(mContext, "tv_two_factor_auth_device_manager_footer_info_2"));
        ftv2.setText(ResourceUtils.getString(mContext, "ncmop_device_registration_info_footer_2"));
        ftv2.applyTextType(NcTextView.TextType.CONTENT);
        NcTextView ftv3 = deviceRegisteredListFooterView.findViewById(ResourceUtils.getIdResId(mContext, "tv_two_factor_auth_device_manager_footer_info_3"));
        ftv3.setText(ResourceUtils.getString(mContext, "ncmop_device_registration_info_footer_3"));
        ftv3.applyTextType(NcTextView.TextType.CONTENT);
        NcTextView ftv4 = deviceRegisteredListFooterView.findViewById(ResourceUtils.getIdResId(mContext, "tv_two_factor_auth_device_manager_footer_info_4"));
        ftv4.applyTextType(NcTextView.TextType.CONTENT);
        ftv4.setText(String.format("%s:", ResourceUtils.getString(mContext, "ncmop_device_registration_info_footer_4")));
        ftv4.setText(ResourceUtils.getString(mContext, "ncmop_modify_phone_number"));
        // LinkMovementMethod makes the ClickableSpan set in the pre-draw pass respond to taps, and
        // the transparent highlight hides the press color.
        ftv4.setHighlightColor(Color.TRANSPARENT);
        ftv4.setMovementMethod(LinkMovementMethod.getInstance());
        // The link layout depends on the view's measured width, which is known only after layout
        // has run, so the text is built in the first pre-draw pass and the listener then removes
        // itself.
        ftv4.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                String linkText = String.format("%s", ResourceUtils.getString(mContext, "ncmop_common_to_change"));
                String description1 = String.format("%s:", ResourceUtils.getString(mContext, "ncmop_device_registration_info_footer_4"));
                String linkDescription = String.format("%s%s%s", description1, " ", linkText);

                // Put the link on its own line if appending it would wrap the text
                if ((int) Math.floor(ftv4.getPaint().measureText(description1) / ftv4.getMeasuredWidth()) != (int) Math.floor(ftv4.getPaint().measureText(linkDescription) / ftv4.getMeasuredWidth())) {
                    linkDescription = String.format("%s\n%s", description1, linkText);
                }

                int length = 0;
                // In a right-to-left layout the RTL mark leads the string, and length shifts the
                // link start by that one char.
                if (ResourceUtils.isRtl()) {
                    length = 1;
                    linkDescription = RTL_UNICODE + linkDescription;
                }
                SpannableString spannableString = new SpannableString(linkDescription);
                // The link starts after the label and its one separator char. Example: a 7-char
                // label gives startLink 8, or 9 with the RTL mark, and the spans run to the end of
                // the string.
                int startLink = description1.length() + length + 1;

                // The click, color and underline spans cover the same range, so the whole link
                // text is both tappable and styled.
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        openChangeMyPhoneNumber();
                    }
                }, startLink, linkDescription.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(NcStyle.get().getTextPointColor()), startLink, linkDescription.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new UnderlineSpan(), startLink, linkDescription.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ftv4.setText(spannableString);
                // Removing the listener keeps the text from being rebuilt on every later frame;
                // returning true lets this frame draw.
                ftv4.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });

        NcTextView footerTV1 = deviceRegisteredListFooterView.findViewById(ResourceUtils.getIdResId(mContext, "txt_two_factor_auth_device_manager_footer_1"));
        footerTV1.applyTextType(NcTextView.TextType.CONTENT);
        NcTextView footerTV2 = deviceRegisteredListFooterView.findViewById(ResourceUtils.getIdResId(mContext, "txt_two_factor_auth_device_manager_footer_2"));
        footerTV2.applyTextType(NcTextView.TextType.CONTENT);
        NcTextView footerTV3 = deviceRegisteredListFooterView.findViewById(ResourceUtils.getIdResId(mContext, "txt_two_factor_auth_device_manager_footer_3"));
        footerTV3.applyTextType(NcTextView.TextType.CONTENT);
        NcTextView footerTV4 = deviceRegisteredListFooterView.findViewById(ResourceUtils.getIdResId(mContext, "txt_two_factor_auth_device_manager_footer_4"));
        footerTV4.applyTextType(NcTextView.TextType.CONTENT);
        NcLinearLayout listFooterLayout = deviceRegisteredListFooterView.findViewById(ResourceUtils.getIdResId(mContext, "layout_device_registered_footer"));
        listFooterLayout.applyLinearLayoutType(NcLinearLayout.LinearLayoutType.FULL_SCREEN);

        mConfirmBtn = deviceRegisteredListFooterView.findViewById(ResourceUtils.getIdResId(mContext, "btn_confirm"));
        mConfirmBtn.setText(ResourceUtils.getString(mContext, "ncmop_common_confirm"));
        mConfirmBtn.applyButtonType(NcButton.ButtonType.CONFIRM, NcButton.RadiusType.FULL);
        mConfirmBtn.setOnClickListener(this);
        mConfirmBtn.setEnabled(true);

        mDeviceRegisteredListView = contentView.findViewById(ResourceUtils.getIdResId(mContext, "device_registered_list_view"));
        NcStyle.Utils.applyScrollBarStyle(mContext, mDeviceRegisteredListView);
        // The header is added as not selectable. Header and footer both scroll with the rows.
        mDeviceRegisteredListView.addHeaderView(deviceRegisteredListHeaderView, null, false);
        mDeviceRegisteredListView.addFooterView(deviceRegisteredListFooterView);
        mDeviceRegisteredListView.setAdapter(mAdapter);
        // This fragment's onScroll can rebuild the rows when the end of the list comes into view.
        mDeviceRegisteredListView.setOnScrollListener(this);

        if (mDeviceRegisteredSubTitle != null) {
            mDeviceRegisteredSubTitle.setText(ResourceUtils.getString(mContext, "ncmop_device_registration_info_count", mDeviceKeyList.size(), mLimit));
        }

        return contentView;
    }

    @Override
    public void onClick(View v) {
        // Only the confirm button is registered with this listener. It reports the confirm event
        // with an empty parameter array, then closes the fragment.
        if (v == mConfirmBtn) {
            if (mOnEventHandler != null) {
                mOnEventHandler.onHandle(EVENT_TYPE_CONFIRM_BUTTON_CLICKED, new String[]{});
            }
            dismiss();
        }
    }

    private void openChangeMyPhoneNumber() {
        // Opens the phone number management page from the environment in a web view, casting
        // mContext to Activity. Only an error result is acted on, and handleError shows it.
        NcPlatformSdk.openWebView(
                (Activity) mContext,
                NcEnvironment.get().getPhoneNumberManagementUrl(),
                true,
                false,
                new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            handleError(result);
                        }
                    }
                },
                mMetaData
        );
    }


    /**
     * The row is found by position in mDeviceKeyListForAdapter, not by the deviceId argument,
     * which is only logged. A which of 0 opens the delete popup, 1 opens the rename popup, and
     * other values do nothing. The alias is the name shown in or prefilled into the popup.
     */
    @Override
    public void onListButtonClick(int which, int position, String deviceId) {
        LogUtils.d(TAG, "List Button : deviceId=[%s]", deviceId);
        DeviceTwoFactorManagerListViewItem item = mDeviceListViewItemMap.get(mDeviceKeyListForAdapter.get(position));
        // 0: delete button, 1: rename button
        if (which == 0) {
            showDeleteDialog(item.getDeviceId(), item.getAlias());
        } else if (which == 1) {
            showChangeNameDialog(item.getDeviceId(), item.getAlias());
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: 10 items in total with 6 visible and the first visible at 4 gives 4 >= 4, so
        // the end is in view; totalItemCount counts the header and footer too.
        boolean isLastItem = (firstVisibleItem >= totalItemCount - visibleItemCount);
        // A rebuild starts only when the end is in view, the list is not empty, no rebuild is
        // running and mItemIndex is below the key count.
        if (isLastItem && (totalItemCount != 0) && !mListViewLock) {
            if (mItemIndex < mDeviceKeyList.size()) {
                refreshAllItems();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    /**
     * Rebuilds every row from mDeviceKeyList and mDeviceListViewItemMap. It clears the adapter and
     * the row-key list, adds one row per non-empty key in key order, notifies the adapter, then
     * updates the count text. It also clears progress, which ends the waiting state raised by
     * dismissSubDialog.
     */
    public void refreshAllItems() {
        dismissProgress();

        // The lock is held for the whole rebuild so that onScroll ignores any scroll events the
        // rebuild triggers.
        mListViewLock = true;
        mItemIndex = 0;
        mAdapter.clearItem();
        mDeviceKeyListForAdapter.clear();

        while (mItemIndex < mDeviceKeyList.size()) {
            String deviceKey = mDeviceKeyList.get(mItemIndex);
            // Keys that are empty or null are skipped. Each shown row is the item of its key.
            if (!TextUtils.isEmpty(deviceKey)) {
                DeviceTwoFactorManagerListViewItem item = mDeviceListViewItemMap.get(deviceKey);
                mAdapter.addItem(item);
                mDeviceKeyListForAdapter.add(deviceKey);
            }
            mItemIndex++;
        }

        mAdapter.notifyDataSetChanged();
        mListViewLock = false;

        // The subtitle is null until getSettingView has run, as it is when init calls this from
        // onCreate.
        if (mDeviceRegisteredSubTitle != null) {
            mDeviceRegisteredSubTitle.setText(ResourceUtils.getString(mContext, "ncmop_device_registration_info_count", mDeviceKeyList.size(), mLimit));
        }
    }

    /**
     * Raises progress while the popup is open, and the dismiss listener clears it however the
     * popup closes. message is the device alias put into the confirmation text.
     */
    private void showDeleteDialog(final String deviceId, final String message) {
        showProgress(true, false);
        final String deleteLeftMessage = ResourceUtils.getString(mContext, "ncmop_secondary_auth_device_remove_text", message);
        mDeleteDialog = new BaseNcDialog(mContext) {
            @Override
            protected void setupUi() {
                final View contentView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutResId(mContext, "ncmop_base_alert_dialog"), null);
                NcLinearLayout baseBgLayout = contentView.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_base_background"));
                baseBgLayout.applyLinearLayoutType(NcLinearLayout.LinearLayoutType.POPUP);
                baseBgLayout.setVisibility(View.VISIBLE);
                NcTextView tvContent = contentView.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_base_tv_content"));
                tvContent.applyTextType(NcTextView.TextType.TITLE);
                tvContent.setText(deleteLeftMessage);
                tvContent.setVisibility(View.VISIBLE);
                NcButton ncFullBtnDeleteCancel = contentView.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_base_btn_confirm"));
                ncFullBtnDeleteCancel.applyButtonType(NcButton.ButtonType.CONFIRM, NcButton.RadiusType.BOTTOM_RIGHT);
                ncFullBtnDeleteCancel.setText(ResourceUtils.getString(mContext, "ncmop_common_delete"));
                ncFullBtnDeleteCancel.setVisibility(View.VISIBLE);
                // The delete button only reports the event with the device id and does not close
                // the popup itself; dismissSubDialog or the cancel button closes it.
                ncFullBtnDeleteCancel.setOnClickListener(v -> {
                    if (mOnEventHandler != null) {
                        mOnEventHandler.onHandle(EVENT_TYPE_DELETE_DEVICE_BUTTON_CLICKED, new String[]{deviceId});
                    }
                });
                NcButton ncFullBtnCancel = contentView.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_base_btn_cancel"));
                ncFullBtnCancel.applyButtonType(NcButton.ButtonType.CANCEL, NcButton.RadiusType.BOTTOM_LEFT);
                ncFullBtnCancel.setText(ResourceUtils.getString(mContext, "ncmop_common_cancel"));
                ncFullBtnCancel.setVisibility(View.VISIBLE);
                // Inside the anonymous dialog, dismiss refers to the popup's own dismiss, so
                // cancel closes only the popup and not the fragment.
                ncFullBtnCancel.setOnClickListener(v -> dismiss());
                setContentView(contentView);
            }
        };
        // Any dismissal of the popup runs dismissSubDialogOnly, which clears the progress raised
        // when the popup opened.
        mDeleteDialog.setOnDismissListener(dialog -> dismissSubDialogOnly(DIALOG_TYPE_DELETE_DEVICE));
        mDeleteDialog.show();
    }

    /**
     * Follows the same flow as the delete popup, with a one-line text field prefilled with the
     * current name.
     */
    private void showChangeNameDialog(final String deviceId, final String deviceName) {
        showProgress(true, false);
        mRenameDialog = new BaseNcDialog(mContext) {
            @Override
            protected void setupUi() {
                final View contentView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutResId(mContext, "ncmop_base_alert_edittext_dialog"), null);
                NcLinearLayout ncLinearLayoutBackground = contentView.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_base_background"));
                ncLinearLayoutBackground.applyLinearLayoutType(NcLinearLayout.LinearLayoutType.POPUP);
                ncLinearLayoutBackground.setVisibility(View.VISIBLE);

                NcTextView tvTitle = contentView.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_base_tv_title"));
                tvTitle.applyTextType(NcTextView.TextType.TITLE);
                tvTitle.setText(ResourceUtils.getString(mContext, "ncmop_edit_device_name"));
                tvTitle.setVisibility(View.VISIBLE);

                NcTextView tvContent = contentView.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_base_tv_content"));
                tvContent.applyTextType(NcTextView.TextType.TITLE);
                tvContent.setText(ResourceUtils.getString(mContext, "ncmop_edit_device_name_message"));
                tvContent.setVisibility(View.VISIBLE);

                NcEditText etContent = contentView.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_base_et_content"));
                etContent.applyEditTextType(NcEditText.EditTextType.NORMAL);
                etContent.setHint(ResourceUtils.getString(mContext, "ncmop_two_factor_auth_device_name_placeholder"));
                etContent.setText(deviceName);
                etContent.setVisibility(View.VISIBLE);
                etContent.setMaxLines(1);
                etContent.setInputType(InputType.TYPE_CLASS_TEXT);

                NcButton ncFullBtnDeleteConfirm = contentView.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_base_btn_confirm"));
                ncFullBtnDeleteConfirm.applyButtonType(NcButton.ButtonType.CONFIRM, NcButton.RadiusType.BOTTOM_RIGHT);
                ncFullBtnDeleteConfirm.setText(ResourceUtils.getString(mContext, "ncmop_common_change"));
                ncFullBtnDeleteConfirm.setVisibility(View.VISIBLE);
                ncFullBtnDeleteConfirm.setOnClickListener(v -> {
                    // A blank name, such as three spaces, is refused with an error popup. The text
                    // watcher enables the button for any length above zero, so spaces get past it
                    // but stop here. A name that passes this check is sent untrimmed.
                    if (etContent.getText().toString().trim().length() < 1) {
                        showErrorResultDialog(ResourceUtils.getString(mContext, "ncmop_two_factor_auth_device_name_error_message"));
                        return;
                    }

                    if (mOnEventHandler != null) {
                        mOnEventHandler.onHandle(EVENT_TYPE_RENAME_DEVICE_BUTTON_CLICKED, new String[]{deviceId, etContent.getText().toString()});
                    }
                });

                NcButton ncFullBtnCancel = contentView.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_base_btn_cancel"));
                ncFullBtnCancel.applyButtonType(NcButton.ButtonType.CANCEL, NcButton.RadiusType.BOTTOM_LEFT);
                ncFullBtnCancel.setText(ResourceUtils.getString(mContext, "ncmop_common_cancel"));
                ncFullBtnCancel.setVisibility(View.VISIBLE);
                ncFullBtnCancel.setOnClickListener(v -> dismiss());
                etContent.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Empty text disables the change button.
                        ncFullBtnDeleteConfirm.setEnabled(s.length() > 0);
                    }
                });
                setContentView(contentView);
            }
        };
        mRenameDialog.setOnDismissListener(dialog -> dismissSubDialogOnly(DIALOG_TYPE_RENAME_DEVICE));
        mRenameDialog.show();
    }

    /**
     * Clears progress and closes the popup of the given type if that popup exists; an unknown
     * type, or a popup never opened, does nothing.
     */
    private void dismissSubDialogOnly(final int dialogType) {
        if (dialogType == DIALOG_TYPE_DELETE_DEVICE && mDeleteDialog != null) {
            dismissProgress();
            mDeleteDialog.dismiss();
        } else if (dialogType == DIALOG_TYPE_RENAME_DEVICE && mRenameDialog != null) {
            dismissProgress();
            mRenameDialog.dismiss();
        }
    }

    /**
     * Closes the popup and, when a handler is set, raises progress and asks for a fresh list with
     * EVENT_TYPE_REFRESH_LIST. refreshAllItems and handleError both clear that progress.
     */
    public void dismissSubDialog(final int dialogType) {
        dismissSubDialogOnly(dialogType);

        if (mOnEventHandler != null) {
            showProgress(true, false);
            mOnEventHandler.onHandle(EVENT_TYPE_REFRESH_LIST, null);
        }
    }

    /**
     * Clears progress before showing the message, so a failed request ends the waiting state.
     */
    public void handleError(String errorMessage) {
        dismissProgress();
        showCommonErrorResultDialog(errorMessage);
    }

    public void handleError(NcResult result) {
        handleError(result.getDisplayError());
    }

    private void showCommonErrorResultDialog(String errorStatusMessage) {
        // The message is cast to Object so that it is passed as a single format argument to the
        // common error text.
        showErrorResultDialog(ResourceUtils.getString(mContext, "ncmop_common_error_message", (Object) errorStatusMessage));
    }

    private void showErrorResultDialog(final String resultTextMessage) {
        // A popup with one button, whose confirm button closes only this popup.
        new BaseNcDialog(mContext) {

            @Override
            protected void setupUi() {
                View contentView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutResId(mContext, "ncmop_base_alert_dialog"), null);
                NcLinearLayout baseBgLayout = contentView.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_base_background"));
                baseBgLayout.applyLinearLayoutType(NcLinearLayout.LinearLayoutType.POPUP);
                baseBgLayout.setVisibility(View.VISIBLE);
                NcTextView ncTextViewText = contentView.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_base_tv_content"));
                ncTextViewText.applyTextType(NcTextView.TextType.TITLE);
                ncTextViewText.setText(resultTextMessage);
                ncTextViewText.setVisibility(View.VISIBLE);
                NcButton ncFullBtnConfirm = contentView.findViewById(ResourceUtils.getIdResId(mContext, "ncmop_base_btn_confirm"));
                ncFullBtnConfirm.applyButtonType(NcButton.ButtonType.CONFIRM, NcButton.RadiusType.BOTTOM);
                ncFullBtnConfirm.setText(ResourceUtils.getString(mContext, "ncmop_common_confirm"));
                ncFullBtnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
                ncFullBtnConfirm.setVisibility(View.VISIBLE);
                setContentView(contentView);
            }
        }.show();
    }

    /**
     * Only clears progress.
     */
    private void destroyProgress() {
        dismissProgress();
    }

    @Override
    public void onDestroy() {
        // Progress is cleared before the base class destroys the fragment.
        destroyProgress();
        super.onDestroy();
    }
}
