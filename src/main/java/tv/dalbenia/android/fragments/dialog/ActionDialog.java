/*
 * Shows a dialog with a message, an action button and a cancel button, all three texts taken from
 * arguments built by showMessage. Pressing the action button calls onDialogAction on the target
 * fragment and on the host activity, each only if it implements ActionDialogCallback, then cancels
 * the dialog. Cancelling with the cancel button or the back key calls onDialogCancel on the same
 * receivers. The cancelCallbackEnable flag, cleared in onAction, keeps the cancel that closes the
 * dialog after an action from also reporting a cancel. Callbacks receive the messageTag given to
 * showMessage as the target request code.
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
 * Utility dialog to show message with action in dialog.
 */
public class ActionDialog extends DialogFragment {

    private static final String KEY_MESSAGE = "message_key";
    private static final String KEY_ACTION_BTN = "action_btn_key";
    private static final String KEY_CANCEL_BTN = "cancel_btn_key";

    public static final String TAG = "ActionDialog";

    private boolean mRemoved;
    /**
     * Stays true until onAction runs, then keeps onCancel from sending a cancel callback.
     */
    private boolean cancelCallbackEnable = true;

    /**
     * Return message fragment that is not attached to any target fragment.
     */
    public static Fragment showMessage(FragmentManager fragmentManager) {
        // Shows a dialog with no target, tag 0 and empty texts.
        return showMessage(fragmentManager, null, 0, "", "", "");
    }

    /**
     * Show action dialog.
     *
     * @param target          the target fragment of the message
     * @param messageTag      the tag for uniquely determining message if we want to show more messages
     * @return message fragment
     */
    public static Fragment showMessage(FragmentManager fragmentManager, Fragment target, int messageTag, String actionBtnText,
                                       String cancelBtnText, String message) {

        ActionDialog msg = null;

        try {

            Bundle args = new Bundle();
            // Prefixing with "" turns a null text into the string "null" rather than storing null.
            args.putString(KEY_ACTION_BTN, "" + actionBtnText);
            args.putString(KEY_CANCEL_BTN, "" + cancelBtnText);
            args.putString(KEY_MESSAGE, "" + message);

            msg = new ActionDialog();
            msg.setArguments(args);
            // messageTag serves both as the request code passed to callbacks and as part of the
            // fragment tag.
            msg.setTargetFragment(target, messageTag);
            // For example, messageTag 3 gives the tag "ActionDialog3", so dialogs with different
            // tags can be shown at once.
            msg.show(fragmentManager, TAG + messageTag);
            DebugLog.v("ActionDialog.showMessage() - show dialog was called");
        } catch (Exception e) {
            DebugLog.wtf("ActionDialog.showMessage() - failed", e);
            msg = null;
        }
        return msg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The themed context is used only to inflate the content view; the Dialog itself is built
        // on the activity.
        Context context = UIUtils.getDialogThemeContext(getActivity());
        //Create view from layout template
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_action, null, false);
        TextView vMessage = (TextView) view.findViewById(R.id.message);
        vMessage.setText(getArguments().getString(KEY_MESSAGE));

        Button btnAction = (Button) view.findViewById(R.id.dialog_btn_action);
        btnAction.setText(getArguments().getString(KEY_ACTION_BTN));

        Button btnCancel = (Button) view.findViewById(R.id.dialog_btn_cancel);
        btnCancel.setText(getArguments().getString(KEY_CANCEL_BTN));

        btnAction.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAction();
            }
        });

        btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().cancel();
            }
        });

        Dialog dialog = new Dialog(getActivity());
        // dialog window does not have title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // The width comes from UIUtils and the height wraps the content.
        dialog.getWindow().setLayout(UIUtils.getDialogWidth(getActivity()), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);
        setCancelable(true);

        return dialog;
    }

    public void onAction() {
        super.onCancel(getDialog());
        // Must be cleared before the cancel at the end of this method, which ends up in onCancel.
        cancelCallbackEnable = false;
        // If both the target fragment and the activity implement the callback, both are notified.
        if (getTargetFragment() != null && getTargetFragment() instanceof ActionDialogCallback) {
            ((ActionDialogCallback) getTargetFragment()).onDialogAction(getTargetRequestCode());
        }
        if (getActivity() != null && getActivity() instanceof ActionDialogCallback) {
            ((ActionDialogCallback) getActivity()).onDialogAction(getTargetRequestCode());
        }
        getDialog().cancel();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelCallbackEnable) {
            if (getTargetFragment() != null && getTargetFragment() instanceof ActionDialogCallback) {
                ((ActionDialogCallback) getTargetFragment()).onDialogCancel(getTargetRequestCode());
            }
            if (getActivity() != null && getActivity() instanceof ActionDialogCallback) {
                ((ActionDialogCallback) getActivity()).onDialogCancel(getTargetRequestCode());
            }
        }
    }

    public interface ActionDialogCallback {
        void onDialogAction(int messageTag);

        void onDialogCancel(int messageTag);
    }
}
