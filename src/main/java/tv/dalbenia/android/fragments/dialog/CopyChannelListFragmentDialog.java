/*
 * Shows a cancelable dialog with an optional message, a text field and, when the arguments hold
 * channel-list identifiers, a spinner to pick one of them. showMessage replaces any dialog
 * registered under "message" plus the request code and stores the Bundle as the fragment
 * arguments, which onCreateDialog and initSpinner read. OK calls onInputEnter, which sends the
 * typed text and the chosen identifier to the target fragment and to the activity when either
 * implements CopyChannelListFragmentDialogCallback. Cancel or back goes through onCancel, which
 * sends null for both values.
 */
package tv.dalbenia.android.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.ChannelListsNumbers;

public class CopyChannelListFragmentDialog extends DialogFragment {
    public static final String ARGUMENT_TITLE = "title";
    public static final String ARGUMENT_MESSAGE = "message";
    public static final String ARGUMENT_SPINNER_DATA = "spinner_data";
    public static final String ARGUMENT_HINT = "hint";
    public static final String ARGUMENT_DEFAULT_INPUT = "defaultInput";

    private TextView vMessage;
    private EditText vInput;
    private Spinner vSpinner;

    /**
     * These are the raw identifiers from the arguments. Spinner position i+1 maps to index i here,
     * because position 0 is a placeholder entry.
     */
    private String[] mSpinnerData;

    /**
     * input and data are both null when the dialog is cancelled. data is also null when the
     * placeholder was selected or no spinner was used.
     */
    public interface CopyChannelListFragmentDialogCallback {
        void onInputDialogClose(int requestCode, String input, String data);
    }

    /**
     * The given text is passed on as the hint, not as a message, with no target and request code
     * 0.
     */
    public static Fragment showMessage(FragmentManager fragmentManager, String message) {
        return showMessage(fragmentManager, message, null, 0);
    }

    public static Fragment showMessage(FragmentManager fragmentManager, String hint, Fragment targetFragment,
        int requestCode) {
        // Only the hint key is set, so the message line is hidden and no spinner is shown.
        Bundle hintBundle = new Bundle();
        hintBundle.putString(ARGUMENT_HINT, hint);
        return showMessage(fragmentManager, hintBundle, targetFragment, requestCode);
    }

    public static Fragment showMessage(FragmentManager fragmentManager, Bundle bundle, Fragment targetFragment,
        int requestCode) {
        CopyChannelListFragmentDialog message = null;
        try {
            FragmentTransaction ft = fragmentManager.beginTransaction();

            // An existing dialog with the same tag is removed in the same transaction that adds
            // the new one, so one dialog stays per request code.
            message = (CopyChannelListFragmentDialog) fragmentManager.findFragmentByTag(ARGUMENT_MESSAGE + requestCode);
            if (message != null) {
                DebugLog.v("MessageFragmentDialog.showMessage() - found and close existing message dialog");
                ft.remove(message);
            }

            message = new CopyChannelListFragmentDialog();
            // A null bundle is replaced, so getArguments is never null in onCreateDialog.
            if (bundle == null) {
                bundle = new Bundle();
            }
            message.setArguments(bundle);
            if (targetFragment != null) {
                message.setTargetFragment(targetFragment, requestCode);
            }
            // show adds the new fragment and commits the transaction, which also applies the
            // removal above.
            message.show(ft, ARGUMENT_MESSAGE + requestCode);
            DebugLog.v("MessageFragmentDialog.showMessage() - show dialog was called");
        } catch (Exception ex) {
            DebugLog.wtf("MessageFragmentDialog.showMessage() - failed", ex);
            message = null;
        }
        return message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = UIUtils.getDialogThemeContext(getActivity());
        View view =
            LayoutInflater.from(context).inflate(R.layout.dialog_copy_channel_list, null, /* attachToRoot */
                false);
        vMessage = (TextView) view.findViewById(R.id.message);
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
                // The result is sent before dismissing, while the views can still be read.
                onInputEnter();
                getDialog().dismiss();
            }
        });

        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel leads to onCancel, which reports null results to the callbacks.
                getDialog().cancel();
            }
        });

        vSpinner = (Spinner) view.findViewById(R.id.spinner);

        vInput = (EditText) view.findViewById(R.id.input);

        // Posted to the view's queue so the keyboard request runs after the view is attached. Any
        // failure, such as a missing activity, is ignored.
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
            // Selecting the default text lets the first keystroke replace it.
            vInput.selectAll();
        }

        // Must run after vMessage and vSpinner are assigned, because initSpinner uses both.
        initSpinner();

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(UIUtils.getDialogWidth(getActivity()), LayoutParams.WRAP_CONTENT);
        // Back presses and outside touches cancel the dialog and so reach onCancel.
        dialog.setCancelable(true);
        setCancelable(true);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void initSpinner() {
        // The value is read as a CharSequence array and cast to String[]. The spinner is shown
        // only when the array has at least one entry.
        mSpinnerData = (String[]) getArguments().getCharSequenceArray(ARGUMENT_SPINNER_DATA);

        if (mSpinnerData != null && mSpinnerData.length > 0) {
            ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item_invert);
            adapter.setDropDownViewResource(R.layout.spinner_item);

            // Position 0 is the placeholder that means no list was chosen.
            adapter.add(getString(R.string.channel_list_empty));
            for (String groupName : mSpinnerData) {
                // Each identifier is shown under the name that ChannelListsNumbers.getListName
                // returns for it.
                adapter.add(ChannelListsNumbers.getListName(getActivity(), groupName));
            }

            vSpinner.setAdapter(adapter);
            vSpinner.setVisibility(View.VISIBLE);
        }else{
            // With no spinner data the message line is hidden as well, even if a message argument
            // was given.
            vMessage.setVisibility(View.GONE);
            vSpinner.setVisibility(View.GONE);
        }

    }

    public void onInputEnter() {
        String selectedChannelList = null;
        // Maps the spinner position back to its identifier: with data {"A", "B"}, position 2
        // yields mSpinnerData[1], which is "B". Position 0, or a spinner without an adapter,
        // leaves null.
        if (vSpinner.getAdapter() != null && vSpinner.getSelectedItemPosition() > 0) {
            selectedChannelList =
                mSpinnerData[vSpinner.getSelectedItemPosition() - 1];
        }

        // The target fragment and the activity are checked separately, so when both implement the
        // callback each receives the result.
        if (getTargetFragment() != null)
            if (getTargetFragment() instanceof CopyChannelListFragmentDialogCallback) {
                ((CopyChannelListFragmentDialogCallback) getTargetFragment()).onInputDialogClose(
                    getTargetRequestCode(), vInput.getText().toString(), selectedChannelList);
            }
        // The activity gets getTargetRequestCode, which is 0 when no target fragment was set.
        if (getActivity() != null) {
            if (getActivity() instanceof CopyChannelListFragmentDialogCallback) {
                ((CopyChannelListFragmentDialogCallback) getActivity()).onInputDialogClose(getTargetRequestCode(),
                    vInput.getText().toString(), selectedChannelList);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Same two-way delivery as onInputEnter, with null for both the text and the identifier.
        if (getTargetFragment() != null) {
            if (getTargetFragment() instanceof CopyChannelListFragmentDialogCallback) {
                ((CopyChannelListFragmentDialogCallback) getTargetFragment()).onInputDialogClose(getTargetRequestCode(),
                    null, null);
            }
        }
        if (getActivity() != null) {
            if (getActivity() instanceof CopyChannelListFragmentDialogCallback) {
                ((CopyChannelListFragmentDialogCallback) getActivity()).onInputDialogClose(getTargetRequestCode(), null,
                    null);
            }
        }
    }
}
