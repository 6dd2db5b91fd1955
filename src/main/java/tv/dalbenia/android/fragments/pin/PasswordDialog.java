/*
 * Shows a one-field PIN dialog that checks the input automatically after a pause and closes itself
 * once the input is accepted. The static show methods put the expected length into the fragment
 * arguments, and onCreateDialog reads it to set the hint and the length limit. Each edit that
 * reaches the expected length posts a delayed message to DynamicVerificationHandler; when the
 * message runs, the current text goes to verifyPassword, which asks a single callback to accept
 * it. On acceptance the handler marks itself finished and the dialog hides the keyboard and
 * dismisses; on rejection the field gets a warning background until a shorter edit resets it.
 * Cancelling drops pending checks and notifies each callback that is present.
 */
package tv.dalbenia.android.fragments.pin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.R;
import tv.dalbenia.android.services.AppSettingsService;

/**
 * Single-field password entry that checks the input automatically once enough characters are
 * typed. Whether the input is accepted is decided by a PasswordDialogCallback: the target fragment
 * first, then the callback set with setCallBack, then the activity.
 */
public class PasswordDialog extends DialogFragment {

    /**
     * Interface through which the caller is asked to authorize the entered
     * password and is notified when the dialog is cancelled.
     * 
     */
    public interface PasswordDialogCallback {
        /**
         * Returning true closes the dialog; returning false marks the field as wrong and leaves
         * the dialog open.
         */
        boolean onPasswordAuthorize(String masterPassword, int requestCode);

        /**
         * Called on the target fragment, the activity and the setCallBack callback alike, for each
         * of them that is present.
         */
        void onPasswordCancel(int requestCode);
    }

    /**
     * Created in onCreateDialog and null before that, which is why onCancel checks it.
     */
    private DynamicVerificationHandler mDynamicVerificationHandler;

    /** Delay for the dynamic verification. */
    private static final int DELAY_DYNAMIC_VERIFICATION = 500;

    /**
     * Read with a default of true, so auto validation is on unless the bundle sets it to false.
     */
    public static final String ARGUMENT_AUTO_VALIDATION = "autoValidation";

    public static final String ARGUMENT_DIALOG_TITLE = "title";

    /**
     * Read with getInt, so a missing entry gives 0: no length filter is set and every edit
     * triggers a check.
     */
    public static final String ARGUMENT_DIALOG_PASSWORD_LENGTH =
        "passwordLength";

    private int mPasswordLength = 0;

    private EditText password;

    /**
     * Set when the dialog gets attached, so that the first resume keeps the
     * entered text and later resumes clear it.
     */
    private boolean mCreated;

    /**
     * Tracks whether the warning background is showing, so the normal background is restored only
     * once.
     */
    private boolean wrongPassword = false;

    private PasswordDialogCallback mCallback;

    /**
     * Only consulted when the target fragment does not implement the callback; in verifyPassword
     * it then takes precedence over the activity.
     */
    public void setCallBack(PasswordDialogCallback callback) {
        mCallback = callback;
    }

    /**
     * Passes no target fragment, so authorization falls to the setCallBack callback or to the
     * activity.
     */
    public static PasswordDialog show(FragmentManager fragmentManager,
        int passwordLength,
        int requestCode) {
        return show(fragmentManager,
            (Fragment) null,
            passwordLength,
            requestCode);
    }

    public static PasswordDialog show(FragmentManager fragmentManager,
        Fragment targetFrafment,
        int passwordLength,
        int requestCode) {

        // Only the length is set; ARGUMENT_AUTO_VALIDATION is absent and defaults to true.
        Bundle bundle = new Bundle();
        bundle.putInt(PasswordDialog.ARGUMENT_DIALOG_PASSWORD_LENGTH,
            passwordLength);

        return show(fragmentManager, targetFrafment, requestCode, bundle);
    }

    public static PasswordDialog show(FragmentManager fragmentManager,
        Fragment targetFrafment,
        int requestCode, Bundle bundle) {
        DebugLog.v("PasswordDialog.show()");
        // An existing fragment with this tag is returned as it is; its arguments and target are
        // not changed.
        Fragment fragment =
            fragmentManager
                .findFragmentByTag("passwordDialog-" + requestCode);
        if (fragment != null) {
            return (PasswordDialog) fragment;
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();
        PasswordDialog f = new PasswordDialog();
        // A null bundle becomes an empty one, so getArguments is never null in onCreateDialog or
        // in the watcher.
        f.setArguments((bundle == null) ? new Bundle() : bundle);
        f.setTargetFragment(targetFrafment, requestCode);
        f.show(ft, "passwordDialog-" + requestCode);
        return f;

    }

    /**
     * Checks request code 0 only.
     */
    public static boolean isDialogOpen(FragmentManager fragmentManager) {
        PasswordDialog f = getOpenedDialog(fragmentManager, 0);
        return f != null && f.isAdded();
    }

    public static boolean isDialogOpen(FragmentManager fragmentManager,
        int requestedCode) {
        PasswordDialog f = getOpenedDialog(fragmentManager, requestedCode);
        return f != null && f.isAdded();
    }

    public static PasswordDialog getOpenedDialog(
        FragmentManager fragmentManager, int requestedCode) {
        return (PasswordDialog) fragmentManager
            .findFragmentByTag("passwordDialog-" + requestedCode);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mCreated stays true from attach until the first onResume.
        mCreated = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Later resumes, such as returning to the app, empty the field; the resulting edit
        // schedules no check unless the required length is 0.
        if (!mCreated) {
            // clear input for another run
            if (password != null) {
                password.setText("");
            }
        }
        mCreated = false;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Pending delayed checks are removed first, so a queued verification cannot dismiss or
        // mark a dialog that was cancelled.
        if (mDynamicVerificationHandler != null) {
            mDynamicVerificationHandler
                .removeMessages(DynamicVerificationHandler.MESSAGE_CHECK_PASSWORD);
        }
        super.onCancel(dialog);
        // Unlike verifyPassword, cancellation goes to every matching receiver, so one cancel can
        // produce up to three notifications.
        if (getTargetFragment() != null
            && getTargetFragment() instanceof PasswordDialogCallback) {
            ((PasswordDialogCallback) getTargetFragment())
                .onPasswordCancel(getTargetRequestCode());
        }

        if (getActivity() != null
            && getActivity() instanceof PasswordDialogCallback) {
            ((PasswordDialogCallback) getActivity())
                .onPasswordCancel(getTargetRequestCode());
        }
        if (mCallback != null) {
            mCallback.onPasswordCancel(getTargetRequestCode());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppSettingsService appSettingsService =
            SL.get(getActivity(), AppSettingsService.class);
        // Handler() without a Looper binds to the current thread's looper, here the main thread,
        // so checks run on the UI thread and can touch views.
        mDynamicVerificationHandler =
            new DynamicVerificationHandler(appSettingsService);

        Context context = UIUtils.getDialogThemeContext(getActivity());
        // The show methods taking a length always set this key; the Bundle overload may omit it,
        // which gives 0.
        mPasswordLength =
            getArguments().getInt(ARGUMENT_DIALOG_PASSWORD_LENGTH);

        View view =
            LayoutInflater.from(context).inflate(R.layout.dialog_password,
                null,
                false);

        password = (EditText) view.findViewById(R.id.password1);
        String hint =
            String.format(
                getResources().getQuantityString(
                    R.plurals.pref_password_hint,
                    mPasswordLength,
                    mPasswordLength),
                mPasswordLength);

        password.setHint(hint);

        TextWatcher tw = createTextWatcher();

        password.addTextChangedListener(tw);

        // A length of 0 or less adds no filter, which leaves the input unlimited.
        if (mPasswordLength > 0) {
            InputFilter[] FilterArray =
                new InputFilter[] { new InputFilter.LengthFilter(mPasswordLength) };
            password.setFilters(FilterArray);
        }

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // The width comes from UIUtils.getDialogWidth instead of wrapping the content.
        dialog.getWindow().setLayout(UIUtils.getDialogWidth(getActivity()),
            WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);
        setCancelable(true);

        // Because && binds tighter than ||, the search key is always consumed, while menu is
        // consumed only as a long press; all other keys pass on.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH
                    || keyCode == KeyEvent.KEYCODE_MENU
                    && event.isLongPress()) {
                    return true;
                }
                return false;
            }
        });

        dialog.setCancelable(true);
        setCancelable(true);
        // Asks for the soft keyboard to show when the window appears.
        dialog
            .getWindow()
            .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // getDialog already returns the dialog here, because DialogFragment creates it before
        // onCreateView; the transparent window lets only the layout's own background show.
        getDialog().getWindow().setBackgroundDrawable(
            new ColorDrawable(
                Color.TRANSPARENT));

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * True once the text has at least the expected length; with length 4, '123' gives false.
     */
    private boolean preValidatePassword() {

        String passwordText = password.getText().toString();

        int passwordLength = passwordText.length();

        boolean password1TooShort = (passwordLength < mPasswordLength);

        return (!password1TooShort);
    }

    /**
     * The activity is asked only when no setCallBack callback exists; with no receiver at all an
     * IllegalStateException is thrown, and this happens inside the handler's message processing.
     */
    private boolean verifyPassword(String passwordText) {
        boolean r;

        if (getTargetFragment() != null
            && getTargetFragment() instanceof PasswordDialogCallback) {
            DebugLog
                .v("PasswordDialog.verifyPassword() - use target fragment callback");

            r =
                ((PasswordDialogCallback) getTargetFragment())
                    .onPasswordAuthorize(passwordText, getTargetRequestCode());

        } else if (mCallback == null && (getActivity() != null)
            && (getActivity() instanceof PasswordDialogCallback)) {
            DebugLog
                .v("PasswordDialog.verifyPassword() - use parent activity callback");
            r =
                ((PasswordDialogCallback) getActivity())
                    .onPasswordAuthorize(passwordText, getTargetRequestCode());
        } else {
            if (mCallback == null) {
                throw new IllegalStateException(
                    "No callback method defined, no validation can be done!");
            }
            DebugLog
                .v("PasswordDialog.verifyPassword() - use simple callback");
            r =
                mCallback.onPasswordAuthorize(passwordText,
                    getTargetRequestCode());
        }

        return r;
    }

    private void hideKeyboard() {
        if (password != null) {
            InputMethodManager mgr =
                (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(password.getWindowToken(), 0);
        }
    }

    /**
     * The isAdded check skips a fragment that is no longer attached; any exception from hiding the
     * keyboard or dismissing is logged and not rethrown.
     */
    private void successFinish() {
        if (isAdded()) {
            try {
                // hide keyboard
                hideKeyboard();

                dismiss();
            } catch (Exception e) {
                DebugLog.e("Error dismissing password dialog", e);
            }
        }
    }

    private TextWatcher createTextWatcher() {
        TextWatcher textWatcher = new TextWatcher() {
            /**
             * Schedules verification once the full password length is
             * entered, otherwise resets the wrong password background.
             */
            @Override
            public void afterTextChanged(Editable s) {
                // Example: with length 4, typing '1234' posts a check due 500 ms later; each
                // further qualifying edit posts another, and each check reads the text as it is
                // when it runs.
                if ((PasswordDialog.this.mPasswordLength <= s.length())
                    && PasswordDialog.this.getArguments().getBoolean(
                        ARGUMENT_AUTO_VALIDATION,
                        true)) {
                    mDynamicVerificationHandler.sendEmptyMessageDelayed(
                        DynamicVerificationHandler.MESSAGE_CHECK_PASSWORD,
                        DELAY_DYNAMIC_VERIFICATION);
                } else {
                    // Below the expected length, the warning background left by a failed check is
                    // replaced by the normal one.
                    if (wrongPassword) {
                        password
                            .setBackgroundResource(R.drawable.dialog_edittext_bg);
                        wrongPassword = false;
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                int before, int count) {
            }
        };

        return textWatcher;
    }

    /**
     * Handler verifies the entered master password in asynchronous way
     * 
     */
    private class DynamicVerificationHandler extends Handler {
        /**
         * The only message type posted; onCancel removes pending ones by this code.
         */
        public static final int MESSAGE_CHECK_PASSWORD = 0x1;

        /**
         * Set after the first accepted check; later queued messages then return at once, so
         * acceptance and dismiss happen only once.
         */
        boolean finished;

        public DynamicVerificationHandler(
            AppSettingsService appSettingsService) {
            this.finished = false;
        }

        @Override
        public void handleMessage(Message msg) {
            if (this.finished) {
                return;
            }
            this.verifyPasswordAndFinishIfPossible();
        }

        private void verifyPasswordAndFinishIfPossible() {

            // Reads the field when the message runs, not the text as it was when the message was
            // posted.
            String passwordText = password.getText().toString();

            // check password

            if (verifyPassword(passwordText)) {
                this.finished = true;
                successFinish();
            } else {

                // A rejection leaves the text in place and marks the field until a shorter edit
                // resets it.
                password
                    .setBackgroundResource(R.drawable.dialog_edittext_wrong_bg);
                wrongPassword = true;
            }
        }
    }

}
