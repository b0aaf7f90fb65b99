/*
 * Base popup dialog that removes the title bar and makes the window background transparent before
 * calling the subclass's setupUi, so each subclass only builds its content.
 */
package com.sybenex.android.mop;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

/**
 * Base of the SDK's popups: a title-less dialog on a transparent window whose layout draws its own
 * box. setupUi() builds the content from the constructor, with mContext already set.
 */
public abstract class BaseNcDialog extends Dialog {

    protected Context mContext;

    public BaseNcDialog(Context context) {
        super(context);
        init(context);
    }

    public BaseNcDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Runs inside the base constructor, before a subclass's own field initializers, so setupUi
        // can rely on mContext but not on fields the subclass declares.
        setupUi();
    }

    protected abstract void setupUi();
}
