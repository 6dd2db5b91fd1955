/*
 * Shows a cancelable dialog with an optional message and a text field whose hint and starting text
 * come from the fragment arguments. showMessage replaces any dialog registered under "message"
 * plus the request code with a new instance that holds the given Bundle. OK calls onInputEnter,
 * which sends the typed text to the target fragment and to the activity when either implements
 * InputFragmentDialogCallback. Cancel, back and outside touches go through onCancel, which sends
 * null instead.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.R;

public class InputFragmentDialog extends DialogFragment {
    public static final String ARGUMENT_TITLE = "title";
    public static final String ARGUMENT_MESSAGE = "message";
    public static final String ARGUMENT_HINT = "hint";
    public static final String ARGUMENT_DEFAULT_INPUT = "defaultInput";

    private TextView vMessage;
    private EditText vInput;

    public interface InputFragmentDialogCallback {
        /**
         * input is null only when the dialog was cancelled; an empty field on OK gives an empty
         * string.
         */
        void onInputDialogClose(int requestCode, String input);
    }

    public static Fragment showMessage(FragmentManager fragmentManager, String message) {
        // The given text becomes the hint, not the message; no target is set and the request code
        // is 0.
        return showMessage(fragmentManager, message, null, 0);
    }

    public static Fragment showMessage(FragmentManager fragmentManager, String hint, Fragment targetFragment,
            int requestCode) {
        Bundle hintBundle = new Bundle();
        hintBundle.putString(ARGUMENT_HINT, hint);
        return showMessage(fragmentManager, hintBundle, targetFragment, requestCode);
    }

    public static Fragment showMessage(FragmentManager fragmentManager, Bundle bundle, Fragment targetFragment,
            int requestCode) {
        InputFragmentDialog message = null;
        try {
            FragmentTransaction ft = fragmentManager.beginTransaction();

            // A dialog already under "message" plus the request code, e.g. "message2", is removed
            // in the same transaction that adds the new one.
            message = (InputFragmentDialog) fragmentManager.findFragmentByTag(ARGUMENT_MESSAGE + requestCode);
            if (message != null) {
                DebugLog.v("MessageFragmentDialog.showMessage() - found and close existing message dialog");
                ft.remove(message);
            }

            message = new InputFragmentDialog();
            // A null bundle is replaced, so getArguments is never null in onCreateDialog.
            if (bundle == null) {
                bundle = new Bundle();
            }
            message.setArguments(bundle);
            if (targetFragment != null) {
                message.setTargetFragment(targetFragment, requestCode);
            }
            message.show(ft, ARGUMENT_MESSAGE + requestCode);
            DebugLog.v("MessageFragmentDialog.showMessage() - show dialog was called");
        } catch (Exception ex) {
            // Any failure is logged and null is returned.
            DebugLog.wtf("MessageFragmentDialog.showMessage() - failed", ex);
            message = null;
        }
        return message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = UIUtils.getDialogThemeContext(getActivity());
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_input, null, /* attachToRoot */
                false);
        vMessage = (TextView) view.findViewById(R.id.message);
        // The message line shows only when its key is present; calls that pass only a hint hide
        // it.
        if (getArguments().containsKey(ARGUMENT_MESSAGE)) {
            vMessage.setText(getArguments().getString(ARGUMENT_MESSAGE));
        } else {
            vMessage.setVisibility(View.GONE);
        }

        Button btnOk = (Button) view.findViewById(R.id.dialog_btn_ok);
        Button btnCancel = (Button) view.findViewById(R.id.dialog_btn_cancel);

        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is sent before dismissing, while the text can still be read. dismiss
                // does not call onCancel, so OK sends a single non-null result.
                onInputEnter();
                getDialog().dismiss();
            }
        });

        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel leads to onCancel, which reports null.
                getDialog().cancel();
            }
        });

        vInput = (EditText) view.findViewById(R.id.input);

        // Posted so the keyboard request runs once the view is attached; any failure is ignored.
        view.post(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(vInput, InputMethodManager.SHOW_IMPLICIT);
                } catch (Throwable th) {
                    // ignore
                }
            }
        });

        if (getArguments().containsKey(ARGUMENT_HINT)) {
            vInput.setHint(getArguments().getCharSequence(ARGUMENT_HINT));
        }
        if (getArguments().containsKey(ARGUMENT_DEFAULT_INPUT)) {
            vInput.setText(getArguments().getCharSequence(ARGUMENT_DEFAULT_INPUT));
            // Selecting the default text lets typing replace it.
            vInput.selectAll();
        }

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(UIUtils.getDialogWidth(getActivity()), LayoutParams.WRAP_CONTENT);
        // Cancelable on both the Dialog and the fragment, so back presses and outside touches
        // reach onCancel.
        dialog.setCancelable(true);
        setCancelable(true);

        return dialog;
    }

    public void onInputEnter() {
        // The target fragment and the activity are checked separately, so both can receive the
        // text. The activity gets getTargetRequestCode, which is 0 when no target was set.
        if (getTargetFragment() != null)
            if (getTargetFragment() instanceof InputFragmentDialogCallback) {
                ((InputFragmentDialogCallback) getTargetFragment()).onInputDialogClose(getTargetRequestCode(),
                        vInput.getText().toString());
            }
        if (getActivity() != null) {
            if (getActivity() instanceof InputFragmentDialogCallback) {
                ((InputFragmentDialogCallback) getActivity()).onInputDialogClose(getTargetRequestCode(), vInput
                        .getText().toString());
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Same two-way delivery as onInputEnter, with null in place of the text to mark a cancel.
        if (getTargetFragment() != null) {
            if (getTargetFragment() instanceof InputFragmentDialogCallback) {
                ((InputFragmentDialogCallback) getTargetFragment()).onInputDialogClose(getTargetRequestCode(), null);
            }
        }
        if (getActivity() != null) {
            if (getActivity() instanceof InputFragmentDialogCallback) {
                ((InputFragmentDialogCallback) getActivity()).onInputDialogClose(getTargetRequestCode(), null);
            }
        }
    }
}
