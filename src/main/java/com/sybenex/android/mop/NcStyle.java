/*
 * Holds the theme that colours the SDK's screens, as one process-wide instance. setColor picks a
 * theme type and builds a fresh colour map from the built-in palette for that type. It lays the
 * valid custom colours over that map, then stores the type, the map and the record of applied
 * values in volatile fields. A reader never sees a partly built map. Before any setColor call, the
 * DARK palette with no custom values is in effect. The colour getters, toJsonString and the
 * scroll-bar helper in Utils all read these fields.
 */
package com.sybenex.android.mop;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Theme of the SDK's screens: the theme type the game picked and the colours of that theme, with
 * the game's custom colours (setTheme "customValues", e.g. {"textTitleColor":"#FF0000"}) on top.
 */
public class NcStyle {
    private static final String TAG = NcStyle.class.getSimpleName();

    /**
     * Keys of the JSON that toJsonString reports.
     */
    private static final String KEY_THEME_TYPE = "themeType";
    private static final String KEY_CUSTOM_VALUES = "customValues";

    /**
     * The names the game may use as customValues keys. Every name a getter reads must have a
     * PALETTE row, because color unboxes the stored Integer.
     */
    private static final String TEXT_TITLE = "textTitleColor";
    private static final String TEXT_CONTENT = "textContentColor";
    private static final String TEXT_POINT = "textPointColor";
    private static final String TEXT_BUTTON = "textButtonColor";
    private static final String ERROR_TEXT = "errorTextColor";
    private static final String BUTTON_CONFIRM = "buttonConfirmColor";
    private static final String BUTTON_CONFIRM_PRESSED = "buttonConfirmPressedColor";
    private static final String BUTTON_CONFIRM_DISABLED = "buttonConfirmDisabledColor";
    private static final String BUTTON_CANCEL = "buttonCancelColor";
    private static final String BUTTON_CANCEL_PRESSED = "buttonCancelPressedColor";
    private static final String BUTTON_CANCEL_DISABLED = "buttonCancelDisabledColor";
    private static final String BUTTON_DISABLED_TEXT = "buttonDisabledTextColor";
    private static final String BOX = "boxColor";
    private static final String INNER_BOX = "innerBoxColor";
    private static final String BACKGROUND = "backgroundColor";
    private static final String SCROLL_LINE = "scrollLineColor";
    private static final String FOCUS_LINE = "focusLineColor";
    private static final String INPUT_FIELD_BOX = "inputFieldBoxColor";

    // {key, DARK, LIGHT}
    private static final String[][] PALETTE = {
            {TEXT_TITLE, "#FFFFFF", "#222222"},
            {TEXT_CONTENT, "#A6A6A6", "#868686"},
            {TEXT_POINT, "#007EFF", "#007EFF"},
            {TEXT_BUTTON, "#FFFFFF", "#FFFFFF"},
            {ERROR_TEXT, "#FF4A4A", "#F03C3C"},
            {BUTTON_CONFIRM, "#007EFF", "#007EFF"},
            {BUTTON_CONFIRM_PRESSED, "#0066CC", "#0066CC"},
            {BUTTON_CONFIRM_DISABLED, "#2E4A66", "#B3D8FF"},
            {BUTTON_CANCEL, "#5C5C5C", "#939393"},
            {BUTTON_CANCEL_PRESSED, "#4A4A4A", "#7A7A7A"},
            {BUTTON_CANCEL_DISABLED, "#3A3A3A", "#D0D0D0"},
            {BUTTON_DISABLED_TEXT, "#80FFFFFF", "#F2F2F2"},
            {BOX, "#2B2B2B", "#FFFFFF"},
            {INNER_BOX, "#333333", "#F5F5F5"},
            {BACKGROUND, "#1E1E1E", "#FFFFFF"},
            {SCROLL_LINE, "#5C5C5C", "#E5E5E5"},
            {FOCUS_LINE, "#007EFF", "#007EFF"},
            {INPUT_FIELD_BOX, "#1A1A1A", "#FFFFFF"},
    };

    /**
     * typeValue is the int the game passes to setColor and the one toJsonString reports.
     */
    public enum Type {
        DARK(0, "Dark"),
        LIGHT(1, "Light");

        private final int typeValue;
        private final String typeName;

        Type(int typeValue, String typeName) {
            this.typeValue = typeValue;
            this.typeName = typeName;
        }

        public int getTypeValue() {
            return typeValue;
        }

        public String getTypeName() {
            return typeName;
        }

        /**
         * A linear search by typeValue. Any other value, such as 2, returns null, and setColor
         * turns that into DARK.
         */
        static Type get(int typeValue) {
            for (Type type : values()) {
                if (type.typeValue == typeValue) {
                    return type;
                }
            }
            return null;
        }
    }

    private static final NcStyle sInstance = new NcStyle();

    /**
     * These fields are only ever replaced whole, never edited in place, so another thread sees
     * either the old or the new object.
     */
    private volatile Type mThemeType = Type.DARK;
    /**
     * Passing a null for applied is allowed only because customValues is null too, so buildColors
     * never writes to it.
     */
    private volatile Map<String, Integer> mColors = buildColors(Type.DARK, null, null);
    /** The custom colours that were applied, as the game passed them. */
    private volatile NcJSONObject mCustomValues = new NcJSONObject();

    public static NcStyle get() {
        return sInstance;
    }

    private NcStyle() {
    }

    /**
     * Selects the theme and puts the given custom colours ("#RRGGBB" / "#AARRGGBB" under the colour
     * names) over its colours. An unknown theme type keeps DARK; an unknown name or a value that is
     * no colour is skipped.
     */
    public void setColor(int themeType, JSONObject customValues) {
        Type type = Type.get(themeType);
        if (type == null) {
            LogUtils.w(TAG, "Unknown theme type: " + themeType);
            type = Type.DARK;
        }
        // Only names that parsed as colours are recorded in applied, so toJsonString reports the
        // accepted values, not everything the game passed.
        NcJSONObject applied = new NcJSONObject();
        // The map is built completely before any field changes.
        Map<String, Integer> colors = buildColors(type, customValues, applied);
        mThemeType = type;
        mColors = colors;
        mCustomValues = applied;
    }

    private static Map<String, Integer> buildColors(Type type, JSONObject customValues, NcJSONObject applied) {
        Map<String, Integer> colors = new HashMap<>();
        for (String[] entry : PALETTE) {
            // Every palette row goes in first, so each name has a colour even when no custom value
            // covers it.
            colors.put(entry[0], Color.parseColor(type == Type.LIGHT ? entry[2] : entry[1]));
        }
        if (customValues != null) {
            Iterator<String> keys = customValues.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns a non-string value into its text, and parseColor below then
                // decides whether it is a colour.
                String value = customValues.optString(key);
                // Only names already in the palette are taken, so a custom value can change a
                // colour but never add a new one.
                if (!colors.containsKey(key)) {
                    LogUtils.w(TAG, "Unknown color name: " + key);
                    continue;
                }
                // Besides hex forms, Color.parseColor accepts a few colour names such as "red". A
                // value it cannot read throws IllegalArgumentException, and then the name keeps
                // its palette colour and is left out of applied.
                try {
                    colors.put(key, Color.parseColor(value));
                    applied.put(key, value);
                } catch (IllegalArgumentException e) {
                    LogUtils.w(TAG, "Invalid color " + key + ": " + value);
                }
            }
        }
        return colors;
    }

    /**
     * Reports {"themeType": int, "customValues": {name: colour as set}} to the callback.
     */
    public void toJsonString(NcCallback callback, MetaData metaData) {
        // Reads the current fields. Example: after setColor(1, {"textTitleColor":"#FF0000"}) this
        // reports {"themeType":1,"customValues":{"textTitleColor":"#FF0000"}}.
        NcJSONObject json = new NcJSONObject();
        json.put(KEY_THEME_TYPE, mThemeType.getTypeValue());
        json.put(KEY_CUSTOM_VALUES, mCustomValues);
        LogUtils.d(TAG, "getTheme: " + json);
        // With a null callback, only the debug log is written.
        if (callback != null) {
            callback.onCompleted(NcResultBuilder.buildSuccess(json));
        }
    }

    public Type getThemeType() {
        return mThemeType;
    }

    /**
     * Every getter's key has a PALETTE row, so this lookup always finds a value to unbox.
     */
    private int color(String key) {
        return mColors.get(key);
    }

    public int getTextTitleColor() {
        return color(TEXT_TITLE);
    }

    public int getTextContentColor() {
        return color(TEXT_CONTENT);
    }

    public int getTextPointColor() {
        return color(TEXT_POINT);
    }

    public int getTextButtonColor() {
        return color(TEXT_BUTTON);
    }

    public int getErrorTextColor() {
        return color(ERROR_TEXT);
    }

    public int getButtonConfirmColor() {
        return color(BUTTON_CONFIRM);
    }

    public int getButtonConfirmPressedColor() {
        return color(BUTTON_CONFIRM_PRESSED);
    }

    public int getButtonConfirmDisabledColor() {
        return color(BUTTON_CONFIRM_DISABLED);
    }

    public int getButtonCancelColor() {
        return color(BUTTON_CANCEL);
    }

    public int getButtonCancelPressedColor() {
        return color(BUTTON_CANCEL_PRESSED);
    }

    public int getButtonCancelDisabledColor() {
        return color(BUTTON_CANCEL_DISABLED);
    }

    public int getButtonDisabledTextColor() {
        return color(BUTTON_DISABLED_TEXT);
    }

    public int getBoxColor() {
        return color(BOX);
    }

    public int getInnerBoxColor() {
        return color(INNER_BOX);
    }

    public int getBackgroundColor() {
        return color(BACKGROUND);
    }

    public int getScrollLineColor() {
        return color(SCROLL_LINE);
    }

    public int getFocusLineColor() {
        return color(FOCUS_LINE);
    }

    public int getInputFieldBoxColor() {
        return color(INPUT_FIELD_BOX);
    }

    public static class Utils {
        /**
         * Width in dp, converted to pixels for each device below.
         */
        private static final float SCROLL_BAR_WIDTH = 3f;

        /**
         * Draws the vertical scroll bar thumb of the view in scrollLineColor (API 29+, the first to
         * accept a thumb drawable from code; older versions keep the platform thumb).
         */
        public static void applyScrollBarStyle(Context context, View view) {
            if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return;
            }
            GradientDrawable thumb = new GradientDrawable();
            thumb.setShape(GradientDrawable.RECTANGLE);
            // The colour is read when this runs, so a later setColor does not restyle thumbs that
            // were already applied.
            thumb.setColor(NcStyle.get().getScrollLineColor());
            // The corner radius is half the width, so the thumb's ends are round. For example, if
            // dpToPx gives 6 px, the radius is 3 px.
            int width = com.sybenex.android.mop.Utils.dpToPx(context, SCROLL_BAR_WIDTH);
            thumb.setCornerRadius(width / 2f);
            // Height 0 leaves the thumb's length to the scroll bar, which sets it through the
            // drawable's bounds.
            thumb.setSize(width, 0);
            view.setVerticalScrollbarThumbDrawable(thumb);
        }
    }
}
