/*
 * Lets a caller set the single positive button by text and listener, on top of the usual
 * AlertDialog title and message.
 */
package com.sybenex.android.mop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Plain alert with a title, a message and one positive button (the web page's ncmop://alert). A
 * null listener lets the button just close the dialog.
 */
public class NcAlertDialog extends AlertDialog {

    public NcAlertDialog(Context context) {
        super(context);
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        // Calling it again replaces the positive button's text and listener.
        setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
    }
}
