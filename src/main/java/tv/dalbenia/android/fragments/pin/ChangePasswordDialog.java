/*
 * Asks for a new numeric PIN twice and passes it to the target fragment once both entries match
 * and have exactly the length set in AppSettingsService. The watcher shared by both fields updates
 * one error label on every edit. OK stays open until the two inputs pass passwordMatch. Cancel
 * reports the request code through onPasswordChangeCancel. Each dialog is tagged
 * "passwordChangeDialog-" plus its request code, and the lookup helpers search only the tag for
 * request code 0.
 */
package tv.dalbenia.android.fragments.pin;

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
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.R;
import tv.dalbenia.android.services.AppSettingsService;

public class ChangePasswordDialog extends DialogFragment {

    /**
     * Both methods receive the request code the dialog was shown with. Only the target fragment is
     * notified, never the activity.
     */
    public interface ChangePasswodDialogCallback {
        public void onPasswordChanged(String password, int requestCode);

        public void onPasswordChangeCancel(int requestCode);
    }

    private EditText password1;
    private EditText password2;
    private TextView passwordErrorMessage;
    /**
     * The default of 4 is replaced in onCreateDialog by the configured PIN length, which then
     * drives the length filter, the validation and the error text.
     */
    private int mPasswordLength = 4;

    /**
     * Uses request code 0, which is the only code that isDialogOpen and getOpenedDialog look up.
     */
    public static void show(FragmentManager fragmentManager, Fragment targetFragment) {
        show(fragmentManager, targetFragment, 0);
    }

    /**
     * For request code 2, for example, the tag is "passwordChangeDialog-2". If a dialog with that
     * tag is already added, the call does nothing.
     */
    public static void show(FragmentManager fragmentManager, Fragment targetFrafment, int requestCode) {
        DebugLog.v("ChangePasswordDialog.show()");
        FragmentTransaction ft = fragmentManager.beginTransaction();
        DialogFragment fragment = (DialogFragment) fragmentManager.findFragmentByTag("passwordChangeDialog-" + requestCode);
        if (fragment == null) {
            fragment = new ChangePasswordDialog();
        } else if (fragment.isAdded()) {
            return;
        }

        // Reuses a found fragment only when it is not already added.
        fragment.setTargetFragment(targetFrafment, requestCode);
        fragment.show(ft, "passwordChangeDialog-" + requestCode);
    }

    /**
     * Returns true only for the dialog tagged with request code 0. A dialog shown with any other
     * request code is not found.
     */
    public static boolean isDialogOpen(FragmentManager fragmentManager){
        ChangePasswordDialog f = getOpenedDialog(fragmentManager);
        return (f != null && f.isAdded());
    }

    public static ChangePasswordDialog getOpenedDialog(FragmentManager fragmentManager){
        // dialogs are tagged with their request code, the default one is 0
        return (ChangePasswordDialog)fragmentManager.findFragmentByTag("passwordChangeDialog-" + 0);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs for both the Cancel button and a back-key cancel, and tells the target the request
        // code whose change was abandoned.
        if (getTargetFragment() != null && getTargetFragment() instanceof ChangePasswodDialogCallback) {
            ((ChangePasswodDialogCallback) getTargetFragment()).onPasswordChangeCancel(getTargetRequestCode());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = UIUtils.getDialogThemeContext(getActivity());
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_password_change, null, false);
        password1 = (EditText) view.findViewById(R.id.password1);
        password2 = (EditText) view.findViewById(R.id.password2);
        passwordErrorMessage = (TextView) view.findViewById(R.id.passwordErrorMessage);
        TextWatcher tw = getTextWatcher();
        password1.addTextChangedListener(tw);
        password2.addTextChangedListener(tw);

        AppSettingsService appSettingsService = SL.get(getActivity(), AppSettingsService.class);

        // This has to be read before the hint and the length filter below are built, because both
        // depend on it.
        mPasswordLength = appSettingsService.getRequestedParentalPinLength();
        // The hint uses the plural form that matches the PIN length, for example the form for 4.
        String hint = String.format(getResources().getQuantityString(R.plurals.pref_password_hint, mPasswordLength, mPasswordLength), mPasswordLength);
        password1.setHint(hint);
        password2.setHint(hint);
        InputFilter[] FilterArray = new InputFilter[1];
        // Caps each field at mPasswordLength characters; with a length of 4, a fifth typed digit
        // is dropped.
        FilterArray[0] = new InputFilter.LengthFilter(mPasswordLength);
        password1.setFilters(FilterArray);
        password2.setFilters(FilterArray);

        Button btnOk = (Button) view.findViewById(R.id.dialog_btn_ok);
        Button btnCancel = (Button) view.findViewById(R.id.dialog_btn_cancel);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String p1 = password1.getText().toString();
                String p2 = password2.getText().toString();
                // On failure the dialog stays open and the watcher's label explains the reason. On
                // success it is dismissed rather than cancelled, so onPasswordChangeCancel is not
                // called.
                if (passwordMatch(p1, p2)) {
                    if (getTargetFragment() != null && getTargetFragment() instanceof ChangePasswodDialogCallback) {
                        ((ChangePasswodDialogCallback) getTargetFragment()).onPasswordChanged(p1, getTargetRequestCode());
                    }
                    getDialog().dismiss();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().cancel();
            }
        });

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);
        setCancelable(true);
        return dialog;
    }

    private boolean passwordMatch(String p1, String p2) {
        // The two length checks together require the length to equal mPasswordLength exactly. With
        // length 4, "1234" and "1234" pass, "12a4" fails the digits check, and "1234" with "1243"
        // fails the equality check.
        return (p1.length() >= mPasswordLength && p1.length() <= mPasswordLength) && (p1.equals(p2)) && TextUtils.isDigitsOnly(p1);
    }

    private TextWatcher getTextWatcher(
    ) {
        TextWatcher t = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // getString needs the fragment to be attached, so edits made after detach are
                // ignored.
                if (isAdded()) {
                    // When both fields are empty the error is hidden, so a newly opened dialog
                    // shows no message.
                    if (password1.length() == 0 && password2.length() == 0) {
                        passwordErrorMessage.setVisibility(View.INVISIBLE);
                    } else {
                        boolean password1TooShort = password1.length() < mPasswordLength;
                        boolean password1TooLong = password1.length() > mPasswordLength;
                        boolean nonDigits = !TextUtils.isDigitsOnly(password1.getText().toString());
                        boolean password1Fail = password1TooShort || password1TooLong || nonDigits;
                        // A mismatch counts only once the second field has some text, so while
                        // typing the first PIN only that field's own problems are shown.
                        boolean passwordsDoNotMatch = password2.length() > 0 && !password1.getText().toString().equals(password2.getText().toString());

                        if (!password1Fail && !passwordsDoNotMatch) {

                            passwordErrorMessage.setVisibility(View.INVISIBLE);
                        } else {

                            String errorText;
                            // Messages are chosen in this order: mismatch, non-digits, too long,
                            // too short. With length 4, "12" and "13" show the mismatch message
                            // even though "12" is also too short.
                            if (passwordsDoNotMatch) {
                                errorText = getString(R.string.pref_password_change_not_match);
                            } else if (nonDigits) {
                                errorText = getString(R.string.pref_password_non_digits);
                            } else if (password1TooLong) {
                                errorText = getString(R.string.pref_password_too_long);
                            } else {
                                errorText = getString(R.string.pref_password_too_short);
                            }

                            passwordErrorMessage.setText(errorText);
                            passwordErrorMessage.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        };
        return t;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Makes the dialog window's background transparent, so only the inflated layout's own
        // background is drawn. DialogFragment has already created the dialog before onCreateView
        // runs, which is why getDialog() is available here.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
