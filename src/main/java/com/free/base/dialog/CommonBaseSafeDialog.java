/*
 * A dialog with OK and Cancel buttons labelled from the platform's strings. Both clicks go to one
 * handler, which passes them on to an optional listener.
 */
package com.free.base.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * A dialog with OK and Cancel that tells its listener which one was pressed.
 */
public class CommonBaseSafeDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private DialogButtonListener dialogButtonListener;

    public interface DialogButtonListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * Protected, so only subclasses create it. The dialog itself is the click listener for both
     * buttons.
     */
    protected CommonBaseSafeDialog(Context context) {
        super(context);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
    }

    public void setDialogButtonListener(DialogButtonListener dialogButtonListener) {
        this.dialogButtonListener = dialogButtonListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialogButtonListener == null) {
            return;
        }
        // Any button other than the positive one counts as cancel. With no listener set, a click
        // only closes the dialog.
        if (which == BUTTON_POSITIVE) {
            dialogButtonListener.onConfirm();
        } else {
            dialogButtonListener.onCancel();
        }
    }
}
