/*
 * Shows a non-cancelable dialog with an optional title, a message and two buttons with labels from
 * the caller. showMessage stores the texts in the fragment arguments and shows a new instance
 * under "DecideDialog" plus the request code, and onCreateDialog reads them back. A press on
 * either button notifies the target fragment and the activity, each when it implements
 * DecideDialogCallback, with the target request code, and then cancels the dialog.
 */
package tv.dalbenia.android.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.utils.UIUtils;

import tv.dalbenia.android.R;

public class DecideDialog extends DialogFragment {
    /**
     * This is the tag prefix; the request code is appended, e.g. "DecideDialog7".
     */
    public static final String TAG = "DecideDialog";

    private static final String KEY_TITLE = "title_key";
    private static final String KEY_MESSAGE= "message_key";
    private static final String KEY_LEFT_BTN = "left_btn_key";
    private static final String KEY_RIGHT_BTN = "right_btn_key";

    public interface DecideDialogCallback {
        void onDecideDialogLeftAction(int requestCode);
        /**
         * Called for the right-hand button; the left one calls onDecideDialogLeftAction.
         */
        void onDecideDialogRightActon(int requestCode);
    }

    public static Fragment showMessage(FragmentManager fragmentManager, Fragment targetFragment, int requestCode, String leftBtnText, String rightBtnText, String message) {
        // Passes an empty title, which onCreateDialog hides.
        return showMessage(fragmentManager, targetFragment, requestCode,leftBtnText,rightBtnText,message,"");
    }
    public static Fragment showMessage(FragmentManager fragmentManager, Fragment targetFragment, int requestCode, String leftBtnText, String rightBtnText, String message,String title) {
        DecideDialog decideDialog = null;
        try {

            Bundle bundle = new Bundle();
            // Each value is joined with "" so a String is always stored; a null argument becomes
            // the text "null".
            bundle.putString(KEY_LEFT_BTN,""+leftBtnText);
            bundle.putString(KEY_RIGHT_BTN,""+rightBtnText);
            bundle.putString(KEY_MESSAGE,""+message);
            bundle.putString(KEY_TITLE,""+title);

            decideDialog = new DecideDialog();
            decideDialog.setArguments(bundle);

            decideDialog.setTargetFragment(targetFragment, requestCode);
            // This form of show commits its own transaction. No fragment with the same tag is
            // looked up or removed first.
            decideDialog.show(fragmentManager, TAG + requestCode);
            DebugLog.v("DecideDialog.showMessage() - show dialog was called");
        } catch (Exception ex) {
            // Any exception is logged and null is returned.
            DebugLog.wtf("DecideDialog.showMessage() - failed", ex);
            decideDialog = null;
        }
        return decideDialog;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = UIUtils.getDialogThemeContext(getActivity());
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_decide, null, false);

        String title = getArguments().getString(KEY_TITLE);
        TextView vTitle = (TextView) view.findViewById(R.id.title);
        // The title row collapses when the stored title is empty.
        if (TextUtils.isEmpty(title)){
            vTitle.setVisibility(View.GONE);
        }else{
            vTitle.setText(title);
            vTitle.setVisibility(View.VISIBLE);
        }

        TextView vMessage = (TextView) view.findViewById(R.id.message);
        vMessage.setText(getArguments().getString(KEY_MESSAGE));

        Button btnLeft = (Button) view.findViewById(R.id.dialog_btn_left);
        btnLeft.setText(getArguments().getString(KEY_LEFT_BTN));

        Button btnRight = (Button) view.findViewById(R.id.dialog_btn_right);
        btnRight.setText(getArguments().getString(KEY_RIGHT_BTN));

        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLeftAction();
            }
        });

        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightAction();
            }
        });

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);

        dialog.getWindow().setLayout(UIUtils.getDialogWidth(getActivity()), LayoutParams.WRAP_CONTENT);
        // Non-cancelable, so back presses and outside touches do nothing; the two buttons are the
        // only exits.
        dialog.setCancelable(false);
        setCancelable(false);

        return dialog;
    }


    public void onLeftAction() {
        // Calls DialogFragment's own onCancel with the current dialog before the callbacks run.
        super.onCancel(getDialog());
        // The target fragment and the activity are notified separately; if both implement the
        // callback, both receive the press.
        if (getTargetFragment() != null) {
            if (getTargetFragment() instanceof DecideDialogCallback) {
                ((DecideDialogCallback) getTargetFragment()).onDecideDialogLeftAction(getTargetRequestCode());
            }
        }
        if (getActivity() != null) {
            if (getActivity() instanceof DecideDialogCallback) {
                ((DecideDialogCallback) getActivity()).onDecideDialogLeftAction(getTargetRequestCode());
            }
        }
        // Closes the dialog after the callbacks. cancel leads to onCancel, which only passes to
        // the superclass.
        getDialog().cancel();
    }

    public void onRightAction() {
        // Same steps as onLeftAction, but it reports the right-hand button.
        super.onCancel(getDialog());
        if (getTargetFragment() != null) {
            if (getTargetFragment() instanceof DecideDialogCallback) {
                ((DecideDialogCallback) getTargetFragment()).onDecideDialogRightActon(getTargetRequestCode());
            }
        }
        if (getActivity() != null) {
            if (getActivity() instanceof DecideDialogCallback) {
                ((DecideDialogCallback) this.getActivity()).onDecideDialogRightActon(getTargetRequestCode());
            }
        }
        getDialog().cancel();
    }


    /**
     * Adds no callback, so a cancel reports nothing beyond what the button handlers already sent.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }
}
