/*
 * Shows a dialog for setting a new purchase PIN, and asks for the current PIN as well when one
 * exists. The lengths of the new and current PIN are read from AppSettingsService when the dialog
 * is built; a current length of 0 hides the old-PIN field. One TextWatcher shared by the input
 * fields rebuilds an error label on every edit. The OK button runs its own final check of the new
 * PIN and only then passes the new PIN, the old PIN and the request code to the target fragment,
 * if that fragment implements the callback interface. Cancelling reports only the request code to
 * the same target.
 */
package tv.dalbenia.android.fragments.pin;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.R;
import tv.dalbenia.android.services.AppSettingsService;

public class ChangePurchasePasswordDialog extends DialogFragment {

    /**
     * Implemented by the target fragment to receive results; a target that does not implement it
     * gets no notification from either the OK path or the cancel path.
     */
    public interface ChangePurchasePasswodDialogCallback {
        /**
         * newPassword has already passed the length, match and digit check; oldPassword is null
         * when no current PIN exists and is otherwise the raw text of the old field, passed
         * without a length or digit check.
         */
        void onPasswordChanged(String newPassword, String oldPassword,
            int requestCode);

        void onPasswordChangeCancel(int requestCode);
    }

    /**
     * Required length of the new PIN; onCreateDialog replaces it with the requested length from
     * settings, so the initial 4 only applies before the dialog is built.
     */
    private int mPasswordLength = 4;

    /**
     * Length of the PIN that is currently set; 0 means none is set and turns oldPinActive off.
     */
    private int mPasswordOldLenght = 4;

    private EditText password1;
    private EditText password2;
    private EditText passwordOld;

    /**
     * Decides whether the old field is shown, watched, validated by the watcher and read when OK
     * is pressed.
     */
    private boolean oldPinActive = true;

    private TextView passwordErrorMessage;

    /**
     * Uses request code 0, the only code that getOpenedDialog and isDialogOpen look up.
     */
    public static void show(FragmentManager fragmentManager,
        Fragment targetFragment) {
        show(fragmentManager, targetFragment, 0);
    }

    /**
     * The fragment tag carries the request code, so each request code maps to at most one dialog.
     * A dialog already in the manager is reused with the new target; one still open stays shown.
     */
    public static void show(FragmentManager fragmentManager,
        Fragment targetFrafment,
        int requestCode) {
        DebugLog.v("ChangePurchasePasswordDialog.show()");

        FragmentTransaction ft = fragmentManager.beginTransaction();
        DialogFragment fragment =
            (DialogFragment) fragmentManager
                .findFragmentByTag("passwordPurchaseChangeDialog-"
                    + requestCode);
        if (fragment == null) {
            fragment = new ChangePurchasePasswordDialog();
        }
        fragment.setTargetFragment(targetFrafment, requestCode);
        if (fragment.isAdded()) {
            return;
        }
        // DialogFragment.show adds the fragment under the tag and commits the transaction begun
        // above.
        fragment.show(ft,
            "passwordPurchaseChangeDialog-" + requestCode);
    }

    /**
     * Only reports the dialog with request code 0; dialogs shown with other codes are not found
     * here.
     */
    public static boolean isDialogOpen(FragmentManager fragmentManager) {
        ChangePurchasePasswordDialog f = getOpenedDialog(fragmentManager);
        return f != null && f.isAdded();
    }

    public static ChangePurchasePasswordDialog getOpenedDialog(
        FragmentManager fragmentManager) {
        // dialogs are tagged with their request code, the default one is 0
        return (ChangePurchasePasswordDialog) fragmentManager
            .findFragmentByTag("passwordPurchaseChangeDialog-" + 0);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached through the cancel button, which calls Dialog.cancel, and through the back key,
        // since the dialog is cancelable; the callback receives the request code given to
        // setTargetFragment in show.
        super.onCancel(dialog);
        if (getTargetFragment() != null
            && getTargetFragment() instanceof ChangePurchasePasswodDialogCallback) {
            ((ChangePurchasePasswodDialogCallback) getTargetFragment())
                .onPasswordChangeCancel(getTargetRequestCode());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout is inflated with a themed context so it is styled like a dialog, while the
        // Dialog itself is built from the activity further down.
        Context context = UIUtils.getDialogThemeContext(getActivity());
        View view =
            LayoutInflater
                .from(context)
                .inflate(R.layout.dialog_purchase_password_change,
                    null,
                    false);

        AppSettingsService appSettingsService =
            SL.get(getActivity(), AppSettingsService.class);
        // Both lengths are read again each time the dialog is created, so a recreated dialog picks
        // up changed settings.
        mPasswordLength = appSettingsService.getRequestedPurchasePinLength();
        mPasswordOldLenght = appSettingsService.getCurrentPurchasePinLength();
        // Example: a current length of 0 (no PIN set) gives oldPinActive false, and the old field
        // and its title are hidden further down.
        oldPinActive = mPasswordOldLenght != 0;

        password1 = (EditText) view.findViewById(R.id.password1);
        password2 = (EditText) view.findViewById(R.id.password2);

        passwordOld = (EditText) view.findViewById(R.id.passwordOld);

        passwordErrorMessage =
            (TextView) view.findViewById(R.id.passwordErrorMessage);

        // One watcher instance serves every field; it re-reads all fields on each call, so it does
        // not matter which field changed.
        TextWatcher tw = getTextWatcher();

        password1.addTextChangedListener(tw);
        password2.addTextChangedListener(tw);

        // getQuantityString picks the plural form for the length and String.format fills the
        // number in; with length 4 the plural text for 4 is used with 4 substituted.
        String hint =
            String.format(getResources().getQuantityString(
                R.plurals.pref_password_hint,
                mPasswordLength,
                mPasswordLength), mPasswordLength);
        password1.setHint(hint);
        password2.setHint(hint);

        // The LengthFilter cuts off any input beyond mPasswordLength characters.
        InputFilter[] FilterArray =
            new InputFilter[] { new InputFilter.LengthFilter(mPasswordLength) };
        password1.setFilters(FilterArray);
        password2.setFilters(FilterArray);

        // The old field gets its own hint and filter, sized to the current PIN length, which can
        // differ from the new length.
        if (oldPinActive) {
            String hintOld =
                String.format(getResources().getQuantityString(
                    R.plurals.pref_password_hint,
                    mPasswordOldLenght,
                    mPasswordOldLenght), mPasswordOldLenght);
            passwordOld.setHint(hintOld);
            passwordOld.addTextChangedListener(tw);

            InputFilter[] FilterArrayOld =
                new InputFilter[] { new InputFilter.LengthFilter(
                    mPasswordOldLenght) };
            passwordOld.setFilters(FilterArrayOld);
        } else {
            ((TextView) view.findViewById(R.id.passwordOldTitle))
                .setVisibility(View.GONE);
            passwordOld.setVisibility(View.GONE);
        }

        Button btnOk = (Button) view.findViewById(R.id.dialog_btn_ok);
        Button btnCancel = (Button) view.findViewById(R.id.dialog_btn_cancel);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The final check covers only the new PIN; if it fails nothing happens, and the
                // dialog stays open showing the watcher's message.
                String p1 = password1.getText().toString();
                String p2 = password2.getText().toString();
                String oldPin = null;
                if (oldPinActive) {
                    oldPin = passwordOld.getText().toString();
                }

                if (passwordMatch(p1, p2)) {
                    if (getTargetFragment() != null
                        && getTargetFragment() instanceof ChangePurchasePasswodDialogCallback) {
                        ((ChangePurchasePasswodDialogCallback) getTargetFragment())
                            .onPasswordChanged(p1,
                                oldPin,
                                getTargetRequestCode());
                    }
                    // dismiss, unlike cancel, does not trigger onCancel, so a successful change
                    // never also reports a cancellation.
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

        // The title feature is removed before setContentView, as requestWindowFeature requires.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT);
        // Both the Dialog and the fragment are made cancelable, so the back key leads to onCancel.
        dialog.setCancelable(true);
        setCancelable(true);

        return dialog;

    }

    /**
     * Accepts only when p1 has exactly the required length, equals p2 and holds only digits; with
     * length 4, '1234'/'1234' passes while '12a4'/'12a4' or '1234'/'1235' fail. The length test
     * also rules out the empty string, which isDigitsOnly alone would accept.
     */
    private boolean passwordMatch(String p1, String p2) {

        return (p1.length() == mPasswordLength && p1.equals(p2) && TextUtils
            .isDigitsOnly(p1));
    }

    private TextWatcher getTextWatcher() {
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
                // isAdded skips edits that arrive while the fragment is not attached; nothing is
                // evaluated while both the new field and the old field are empty.
                if (isAdded()
                    && !(password1.length() == 0 && passwordOld.length() == 0)) {

                    if (password1.length() == 0) {
                        passwordErrorMessage.setVisibility(View.INVISIBLE);
                    }

                    boolean password1TooShort =
                        (password1.length() < mPasswordLength);
                    boolean password1TooLong =
                        (password1.length() > mPasswordLength);
                    boolean nonDigits =
                        !(TextUtils.isDigitsOnly(password1.getText()
                            .toString()));
                    boolean password1Fail =
                        (password1TooShort || password1TooLong || nonDigits);

                    // A mismatch only counts once the confirmation field has text, so typing in
                    // the first field alone never reports one.
                    boolean passwordsDoNotMatch =
                        ((password2.length() > 0) && !password1.getText()
                            .toString().equals(password2.getText().toString()));

                    if (passwordOld.length() == 0) {
                        passwordErrorMessage.setVisibility(View.INVISIBLE);
                    }

                    boolean passwordOldTooShort = false;
                    boolean passwordOldTooLong = false;
                    boolean passwordOldFail = false;

                    boolean nonDigitsOld = false;

                    // Without a current PIN the old-PIN flags stay false and add no message.
                    if (oldPinActive) {
                        passwordOldTooShort =
                            (passwordOld.length() < mPasswordOldLenght);
                        passwordOldTooLong =
                            (passwordOld.length() > mPasswordOldLenght);
                        nonDigitsOld =
                            !(TextUtils.isDigitsOnly(passwordOld.getText()
                                .toString()));
                        passwordOldFail =
                            (passwordOldTooLong || passwordOldTooShort || nonDigitsOld);

                    }

                    // Old-PIN text comes first and new-PIN text is appended after a newline, so
                    // both can show at once.
                    String errorText = "";

                    // check old pin errors

                    if (passwordOldFail && passwordOld.length() > 0) {
                        // Only one old-PIN message is chosen: non-digits wins over too long, which
                        // wins over too short.
                        if (nonDigitsOld) {
                            errorText +=
                                getString(R.string.pref_old_password_non_digits);
                        } else {
                            if (passwordOldTooLong) {
                                errorText +=
                                    getString(R.string.pref_old_password_too_long);
                            } else {
                                errorText +=
                                    getString(R.string.pref_old_password_too_short);
                            }
                        }
                        passwordErrorMessage.setText(errorText);
                        passwordErrorMessage.setVisibility(View.VISIBLE);
                    }

                    // check new password errors
                    if ((password1Fail || passwordsDoNotMatch)
                        && password1.length() > 0) {
                        // Only one new-PIN message is chosen, in the order too short, mismatch,
                        // non-digits, too long; with length 4, new '12' gives too short even when
                        // the confirmation differs, and new '1234' with confirmation '12' gives
                        // not match.
                        errorText += "\n";
                        if (password1TooShort) {
                            errorText +=
                                getString(R.string.pref_password_too_short);
                        } else if (passwordsDoNotMatch) {
                            errorText +=
                                getString(R.string.pref_password_change_not_match);
                        } else if (nonDigits) {
                            errorText +=
                                getString(R.string.pref_password_non_digits);
                        } else if (password1TooLong) {
                            errorText +=
                                getString(R.string.pref_password_too_long);
                        }
                        passwordErrorMessage.setText(errorText);
                        passwordErrorMessage.setVisibility(View.VISIBLE);
                    } else {
                        passwordErrorMessage.setVisibility(View.INVISIBLE);
                    }
                }
            }

        };

        return t;
    }

}
