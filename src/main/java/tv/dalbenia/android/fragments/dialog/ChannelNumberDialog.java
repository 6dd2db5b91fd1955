/*
 * Shows a dialog with an optional message, a text field, and OK and Cancel buttons, and reports
 * the typed text through ChannelNumberDialogCallback. Every showMessage overload ends in the
 * Bundle version, which removes any existing dialog with the same tag in the same transaction that
 * shows the new one. OK passes the field's text and then dismisses. Cancelling with the button or
 * the back key passes null instead. The target fragment and the host activity are each notified if
 * they implement the callback, and both receive the target request code.
 */
package tv.dalbenia.android.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.R;

/**
 * Utility dialog to show message and text input in dialog.
 */
public class ChannelNumberDialog extends DialogFragment {

    /**
     * ARGUMENT_MESSAGE is also the prefix of the fragment tag used in showMessage.
     */
    public static final String ARGUMENT_TITLE = "title";
    public static final String ARGUMENT_MESSAGE = "message";

    public static final String ARGUMENT_HINT = "hint";

    /**
     * Text placed in the field and fully selected when the dialog opens.
     */
    public static final String ARGUMENT_DEFAULT_INPUT = "defaultInput";

    private TextView vMessage;
    private EditText vInput;

    /**
     * Return message fragment that is not attached to any target fragment.
     */
    public static Fragment showMessage(FragmentManager fragmentManager, String hint) {
        // No target fragment and tag 0, so only an activity implementing the callback hears the
        // result.
        return showMessage(fragmentManager, hint, null, 0);
    }

    /**
     * Show ChannelNumberDialog.
     *
     * @param messageTag      the tag for uniquely determining message if we want to show more messages
     * @return message fragment
     */
    public static Fragment showMessage(FragmentManager fragmentManager, String hint, Fragment target, int messageTag) {
        Bundle args = new Bundle();
        // Only the hint is set, so onCreateDialog hides the message view.
        args.putString(ARGUMENT_HINT, hint);

        return showMessage(fragmentManager, args, target, messageTag);
    }

    /**
     * Show ChannelNumberDialog.
     *
     * @param messageTag      the tag for uniquely determining message if we want to show more messages
     * @return message fragment
     */
    public static Fragment showMessage(FragmentManager fragmentManager, Bundle args, Fragment target, int messageTag) {
        ChannelNumberDialog msg = null;
        try {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // The tag is "message" plus messageTag, e.g. "message0" for tag 0; a fragment with
            // that tag that is not a ChannelNumberDialog makes the cast throw, which the catch
            // below handles.
            ChannelNumberDialog prev = (ChannelNumberDialog) fragmentManager
                    .findFragmentByTag(ARGUMENT_MESSAGE + messageTag);
            if (prev != null) {
                DebugLog.v("MessageFragmentDialog.showMessage() - found and close existing message dialog");
                // Removing and showing in one transaction leaves at most one dialog per tag.
                ft.remove(prev);
            }
            msg = new ChannelNumberDialog();

            // A null bundle is replaced so the containsKey checks in onCreateDialog have arguments
            // to read.
            if (args == null) {
                args = new Bundle();
            }

            msg.setArguments(args);
            // Without a target, getTargetRequestCode in the callbacks returns 0.
            if (target != null) {
                msg.setTargetFragment(target, messageTag);
            }
            // show with a transaction adds the dialog and commits that transaction, including the
            // removal above.
            msg.show(ft, ARGUMENT_MESSAGE + messageTag);
            DebugLog.v("MessageFragmentDialog.showMessage() - show dialog was called");
        } catch (Exception e) {
            DebugLog.wtf("MessageFragmentDialog.showMessage() - failed", e);
            msg = null;
        }
        return msg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = UIUtils.getDialogThemeContext(getActivity());
        //Create view from layout template
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_channel_number, null, false);
        vMessage = (TextView) view.findViewById(R.id.message);
        // Without a message argument the message view is hidden rather than left empty.
        if (getArguments().containsKey(ARGUMENT_MESSAGE)) {
            vMessage.setText(getArguments().getString(ARGUMENT_MESSAGE));
        } else {
            vMessage.setVisibility(View.GONE);
        }

        Button btnOk = (Button) view.findViewById(R.id.dialog_btn_ok);

        Button btnCancel = (Button) view.findViewById(R.id.dialog_btn_cancel);

        btnOk.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports before dismissing; dismiss, unlike cancel, does not run onCancel, so OK
                // produces no second, null report.
                onInputEnter(getDialog());
                getDialog().dismiss();
            }
        });

        btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().cancel();
            }
        });

        vInput = (EditText) view.findViewById(R.id.input);

        // Posted so the keyboard request runs after the dialog's content has been set up rather
        // than during onCreateDialog.
        view.post(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(vInput, InputMethodManager.SHOW_IMPLICIT);
                } catch (Throwable tr) {
                    // showing the keyboard is optional
                }
            }
        });
        if (getArguments().containsKey(ARGUMENT_HINT)) {
            // getCharSequence also reads values stored with putString, as showMessage does for the
            // hint.
            vInput.setHint(getArguments().getCharSequence(ARGUMENT_HINT));
        }
        if (getArguments().containsKey(ARGUMENT_DEFAULT_INPUT)) {
            vInput.setText(getArguments().getCharSequence(ARGUMENT_DEFAULT_INPUT));
            // Selecting the whole default text lets the first keystroke replace it.
            vInput.selectAll();
        }
        Dialog dialog = new Dialog(getActivity());
        // dialog window does not have title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(UIUtils.getDialogWidth(getActivity()), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);
        setCancelable(true);

        return dialog;
    }

    /**
     * Reads the field at call time; the target fragment and the activity receive the same text.
     */
    public void onInputEnter(DialogInterface dialog) {
        if (getTargetFragment() != null && getTargetFragment() instanceof ChannelNumberDialogCallback) {
            ((ChannelNumberDialogCallback) getTargetFragment()).onChannelNumberDialogClose(getTargetRequestCode(), vInput.getText().toString());
        }
        if (getActivity() != null && getActivity() instanceof ChannelNumberDialogCallback) {
            ((ChannelNumberDialogCallback) getActivity()).onChannelNumberDialogClose(getTargetRequestCode(), vInput.getText().toString());
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (getTargetFragment() != null && getTargetFragment() instanceof ChannelNumberDialogCallback) {
            ((ChannelNumberDialogCallback) getTargetFragment()).onChannelNumberDialogClose(getTargetRequestCode(), null);
        }
        if (getActivity() != null && getActivity() instanceof ChannelNumberDialogCallback) {
            ((ChannelNumberDialogCallback) getActivity()).onChannelNumberDialogClose(getTargetRequestCode(), null);
        }
    }

    public interface ChannelNumberDialogCallback {
        void onChannelNumberDialogClose(int messageTag, String input);
    }
}
