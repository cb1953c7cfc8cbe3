/*
 * Builds cancelable borderless dialogs from layout resources, shows them, and returns them so
 * callers can dismiss them.
 */
package com.ellazo.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.sms.telecomniue.R;

public class DialogUtils {

    /**
     * title and message are string resource ids resolved through owner, and the OK button only
     * dismisses the dialog.
     */
    public static Dialog showTipsDialog(Activity owner, int title, int message) {
        final Dialog dlg = new Dialog(owner, R.style.dialog_no_board);
        dlg.setContentView(R.layout.custom_tips_dialog);
        dlg.setCancelable(true);
        ((TextView) dlg.findViewById(R.id.dialog_title)).setText(owner.getString(title));
        ((TextView) dlg.findViewById(R.id.dialog_tips)).setText(owner.getString(message));
        dlg.findViewById(R.id.dialog_ok).setOnClickListener(
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        dlg.show();
        return dlg;
    }

    /**
     * One listener serves the selector, OK and cancel buttons. It has to tell them apart by view,
     * and it must dismiss the dialog itself, because no button here does.
     */
    public static Dialog showTransferDialog(Activity owner,
            View.OnClickListener listener) {
        final Dialog dlg = new Dialog(owner, R.style.dialog_no_board);
        dlg.setContentView(R.layout.view_transfer_dlg);
        dlg.setCancelable(true);
        ((TextView) dlg.findViewById(R.id.dialog_title)).setText(R.string.please_inputorselect_transfer_dest);
        dlg.findViewById(R.id.transfer_dest_selector).setOnClickListener(listener);
        dlg.findViewById(R.id.transfer_ok).setOnClickListener(listener);
        dlg.findViewById(R.id.transfer_cancel).setOnClickListener(listener);
        dlg.show();
        return dlg;
    }
}
