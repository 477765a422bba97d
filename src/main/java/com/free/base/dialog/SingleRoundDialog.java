package com.free.base.dialog;

import android.app.Activity;

public class SingleRoundDialog extends CommonBaseSafeDialog {

    private SingleRoundDialog(Activity activity) {
        super(activity);
    }

    /**
     * Shows the message with OK and Cancel; a finishing activity shows nothing.
     */
    public static SingleRoundDialog showDialog(Activity activity, int messageRes) {
        SingleRoundDialog dialog = new SingleRoundDialog(activity);
        dialog.setMessage(activity.getString(messageRes));
        if (!activity.isFinishing()) {
            dialog.show();
        }
        return dialog;
    }
}
