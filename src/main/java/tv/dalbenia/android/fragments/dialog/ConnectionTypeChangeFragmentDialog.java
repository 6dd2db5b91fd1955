/*
 * Shows a non-cancelable confirmation dialog about a connection change, with Yes and No buttons
 * and a checkbox, and reports the pressed button to the listener set through
 * setConfirmDialogListener. The static showMessage creates the dialog only when the fragment
 * manager holds no fragment tagged "checkbox" plus the request code, and isShown checks that same
 * tag. While the dialog is open, ticking the checkbox at once writes false to the
 * connection-change warning setting through AppSettingsService and disables No. Unticking it
 * writes true and enables No again.
 */
package tv.dalbenia.android.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.R;
import tv.dalbenia.android.services.AppSettingsService;

public class ConnectionTypeChangeFragmentDialog extends DialogFragment {
    public static final String ARGUMENT_CHECKBOX = "checkbox";
    /**
     * The listener lives only in this field, not in the fragment arguments; when it is null the
     * buttons just close the dialog.
     */
    private ConfirmDialogListener mConfirmDialogListener;
    public CheckBox checkbox;

    /**
     * The message text is not used: the call goes on with no target fragment and request code 0,
     * so the dialog gets the tag "checkbox0".
     */
    public static Fragment showMessage(FragmentManager fragmentManager, String message) {
        return ConnectionTypeChangeFragmentDialog.showMessage(fragmentManager, null, 0);
    }

    /**
     * The tag comes from the request code, e.g. requestCode 5 gives "checkbox5". If a dialog with
     * that tag already exists it is returned as is and nothing new is shown, so repeated calls do
     * not stack dialogs. Any exception is logged and null is returned.
     */
    public static Fragment showMessage(FragmentManager fragmentManager, Fragment targetFragment, int requestCode) {
        ConnectionTypeChangeFragmentDialog message = null;
        try {
            FragmentTransaction ft = fragmentManager.beginTransaction();

            message =
                (ConnectionTypeChangeFragmentDialog) fragmentManager.findFragmentByTag(ARGUMENT_CHECKBOX + requestCode);
            if (message == null) {
                message = new ConnectionTypeChangeFragmentDialog();
                message.setTargetFragment(targetFragment, requestCode);
                // show adds the fragment to the open transaction and commits it.
                message.show(ft, ARGUMENT_CHECKBOX + requestCode);
                DebugLog.v("ConnectionTypeChangeFragmentDialog.showMessage() - show dialog was called");
            }
        } catch (Exception ex) {
            DebugLog.wtf("CConnectionTypeChangeFragmentDialog.showMessage() - failed", ex);
            message = null;
        }
        return message;
    }

    public void setConfirmDialogListener(ConfirmDialogListener confirmDialogListener) {
        this.mConfirmDialogListener = confirmDialogListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The settings service is looked up once here and captured by the checkbox listener below.
        Context context = UIUtils.getDialogThemeContext(getActivity());
        final AppSettingsService appSettings = SL.get(context, AppSettingsService.class);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_connection, null, /* attachToRoot */
            false);

        TextView vMessage = (TextView) view.findViewById(R.id.dialog_message);
        vMessage.setText(this.getResources().getString(R.string.connection_change_message));

        Button btnYes = (Button) view.findViewById(R.id.btn_left);
        btnYes.setText(this.getResources().getString(R.string.yes).toUpperCase());
        btnYes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs.
                getDialog().dismiss();
                if (mConfirmDialogListener != null) {
                    mConfirmDialogListener.onDialogConfirm();
                }
            }
        });

        final Button btnNo = (Button) view.findViewById(R.id.btn_right);
        btnNo.setText(this.getResources().getString(R.string.no).toUpperCase());
        btnNo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                if (mConfirmDialogListener != null) {
                    mConfirmDialogListener.onDialogCancel();
                }
            }
        });

        // The box is unchecked before its listener is attached, so building the dialog never
        // writes the setting.
        checkbox = (CheckBox) view.findViewById(R.id.dialogCheckbox);
        checkbox.setChecked(false);

        checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checking the box turns the warning off and disables No, which leaves Yes as the
                // only way to close the dialog.
                if (isChecked) {
                    appSettings.setConnectionChangedWarning(false);
                    btnNo.setTextColor(getResources().getColor(R.color.color_gray));
                    btnNo.setEnabled(false);
                } else {
                    appSettings.setConnectionChangedWarning(true);
                    btnNo.setTextColor(getResources().getColorStateList(R.color.color_white_to_black));
                    btnNo.setEnabled(true);
                }
            }
        });

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);


        dialog.getWindow().setLayout(UIUtils.getDialogWidth(getActivity()), LayoutParams.WRAP_CONTENT);
        // Both the Dialog and the fragment are non-cancelable, so back presses and outside touches
        // do nothing; only the two buttons close it.
        dialog.setCancelable(false);
        setCancelable(false);

        return dialog;
    }

    private void setBtnEnabled(Button btnView, boolean enabled) {
        if (btnView != null) {
            if (enabled) {
                btnView.setTextColor(getResources().getColorStateList(R.color.color_white_to_black));

            } else {
                btnView.setTextColor(getResources().getColor(R.color.color_gray));

            }
            btnView.setEnabled(enabled);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This runs after onCreateDialog, so getDialog is non-null here. The transparent window
        // background lets the inflated layout draw its own background.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Uses the same tag scheme as showMessage; true means a fragment with that tag is still
     * registered.
     */
    public static boolean isShown(FragmentManager fragmentManager, int requestCode) {
        return fragmentManager.findFragmentByTag(ARGUMENT_CHECKBOX + requestCode) != null;
    }
    
    /**
     * The Yes button calls onDialogConfirm and the No button calls onDialogCancel.
     */
    public interface ConfirmDialogListener {
        public void onDialogConfirm();
        public void onDialogCancel();
    }


}
