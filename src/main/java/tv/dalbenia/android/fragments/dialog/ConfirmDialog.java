/*
 * Shows a yes/no confirmation dialog that reports to a ConfirmDialogListener set through
 * setConfirmDialogListener, not to the target fragment. Yes calls onDialogConfirm, clears the
 * listener and dismisses. Every dismissal, from No, the back key or otherwise, calls
 * onDialogCancel on any listener still set. Clearing the listener on Yes therefore stops a cancel
 * report from following a confirm. The listener lives in a plain field, so a recreated instance
 * starts without one.
 */
package tv.dalbenia.android.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.R;

/**
 * Utility dialog to show a yes/no confirmation message in dialog.
 */
public class ConfirmDialog extends DialogFragment {

    public static final String ARGUMENT_MESSAGE = "message";

    public static final String TAG = "ConfirmDialog";

    /**
     * Set only through setConfirmDialogListener; while null, Yes does nothing and dismissal
     * reports nothing.
     */
    private ConfirmDialogListener mConfirmDialogListener;

    /**
     * Return message fragment that is not attached to any target fragment.
     */
    public static ConfirmDialog showMessage(FragmentManager fragmentManager, String message) {
        return showMessage(fragmentManager, message, null, 0);
    }

    /**
     * Show ConfirmDialog.
     *
     * @param target          the target fragment of the message
     * @param messageTag      the request code passed to the target fragment
     * @return message fragment
     */
    public static ConfirmDialog showMessage(FragmentManager fragmentManager, String message, Fragment target, int messageTag) {
        ConfirmDialog msg = null;
        try {
            msg = new ConfirmDialog();
            // The target and messageTag are stored on the fragment, but the buttons here report
            // only to the listener.
            msg.setTargetFragment(target, messageTag);

            Bundle args = new Bundle();
            args.putString(ARGUMENT_MESSAGE, message);

            msg.setArguments(args);
            // The tag is always "ConfirmDialog", whatever messageTag is.
            msg.show(fragmentManager, TAG);
            DebugLog.v("ConfirmDialog.showMessage() - show dialog was called");
        } catch (Exception e) {
            DebugLog.wtf("ConfirmDialog.showMessage() - failed", e);
            msg = null;
        }
        return msg;
    }

    public void setConfirmDialogListener(ConfirmDialogListener confirmDialogListener) {
        this.mConfirmDialogListener = confirmDialogListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = UIUtils.getDialogThemeContext(getActivity());
        //Create view from layout template
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_confirm, null, false);
        TextView vMessage = (TextView) view.findViewById(R.id.message);
        // getCharSequence also reads the value stored with putString in showMessage.
        if (getArguments().containsKey(ARGUMENT_MESSAGE)) {
            vMessage.setText(getArguments().getCharSequence(ARGUMENT_MESSAGE));
        }

        Button btnYes = (Button) view.findViewById(R.id.btn_left);
        btnYes.setText(getResources().getString(R.string.yes).toUpperCase());
        btnYes.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, Yes leaves the dialog open.
                if (mConfirmDialogListener != null) {
                    mConfirmDialogListener.onDialogConfirm();
                    // Cleared before dismissing so onDismiss does not also call onDialogCancel.
                    mConfirmDialogListener = null;
                    getDialog().dismiss();
                }
            }
        });

        Button btnNo = (Button) view.findViewById(R.id.btn_right);
        btnNo.setText(getResources().getString(R.string.no).toUpperCase());

        btnNo.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        Dialog dialog = new Dialog(getActivity());
        // dialog window does not have title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(UIUtils.getDialogWidth(getActivity()), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);
        setCancelable(true);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal; after Yes the listener is already null, so only No, the back
        // key and other closes report a cancel.
        if (mConfirmDialogListener != null) {
            mConfirmDialogListener.onDialogCancel();
        }

        super.onDismiss(dialog);
    }

    public interface ConfirmDialogListener {
        void onDialogConfirm();

        void onDialogCancel();
    }
}
