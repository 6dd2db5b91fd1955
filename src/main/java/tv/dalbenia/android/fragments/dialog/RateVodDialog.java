/*
 * Shows a star rating bar for one content entity and, when OK is pressed, sends the rating to the
 * host activity's service, logs an analytics event and closes itself. show() puts the entity id
 * into the fragment arguments, and the OK handler built in onCreateDialog reads it back from
 * there. The rating is cut to a whole number before it is sent and before it is logged. Cancel
 * only cancels the dialog and sends nothing.
 */
package tv.dalbenia.android.fragments.dialog;

import android.app.Activity;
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RatingBar;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.utils.UIUtils;

import java.util.HashMap;
import java.util.Map;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;

public class RateVodDialog extends DialogFragment{

    private RatingBar vRatingBars;
    private boolean mCreated;
    private Activity mSavedActivityContext;

    /**
     * Looks up a dialog under the tag "rateDialog" and sets it up and shows it only when it is not
     * already added. Repeated calls while it is on screen therefore return the same instance and
     * do not stack a second dialog. The entity id is also passed as the target request code.
     */
    public static RateVodDialog show(FragmentManager fragmentManager, Fragment targetFrafment, int entityId){
        FragmentTransaction ft = fragmentManager.beginTransaction();
        RateVodDialog fragment = (RateVodDialog) fragmentManager.findFragmentByTag("rateDialog");
        if (fragment == null) {
            fragment = new RateVodDialog();
        }
        // When the fragment is already added, this block is skipped, so the returned dialog keeps
        // its earlier arguments and the entityId passed to this call is not used.
        if (!fragment.isAdded()){
            Bundle b = new Bundle();
            b.putInt("entityId", entityId);
            fragment.setArguments(b);
            fragment.setTargetFragment(targetFrafment, entityId);
            fragment.show(ft, "rateDialog");
        }
        return fragment;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCreated = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        mCreated = false;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        if (activity == null) {
            activity = mSavedActivityContext;
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Keeps the activity past detach so that onDismiss can fall back to it when getActivity()
        // returns null.
        mSavedActivityContext = getActivity();

        Context context = UIUtils.getDialogThemeContext(getActivity());
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_rate_vod, null, false);
        vRatingBars = (RatingBar) view.findViewById(R.id.ratingBar);


        Button btnOk = (Button) view.findViewById(R.id.dialog_btn_ok);
        Button btnCancel = (Button) view.findViewById(R.id.dialog_btn_cancel);

        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entity id comes from the arguments set in show(), which the framework keeps
                // when it recreates the fragment, so a restored dialog still rates the same
                // entity.
                int entityId = getArguments().getInt("entityId");
                ((ProjectBaseActivity)getActivity()).getService().rateVodEntity(entityId, (int)vRatingBars.getRating());
                Map<String, String> flurryParams = new HashMap<String, String>();
                // The same whole-number rating is logged as text under "type", for example "3".
                flurryParams.put("type", Integer.toString((int) vRatingBars.getRating()));
                FlurryHelper.logEvent("detail-rated", flurryParams);
                successFinish();
            }
        });

        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().cancel();
            }
        });

        Dialog dialog = new Dialog(getActivity());
        // requestWindowFeature must be called before setContentView, so the title bar is turned
        // off first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);
        // Both the Dialog and the fragment are marked cancelable, because DialogFragment copies
        // its own cancelable flag onto the dialog when it starts, and a value set only on the
        // Dialog would be overwritten.
        setCancelable(true);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dialog;
    }

    private void successFinish() {
        // Dismisses only while the fragment is still added. Any exception from dismiss, such as
        // one thrown after the state has been saved, is logged instead of escaping the click
        // handler.
        if (isAdded()) {
            try {
                dismiss();
            } catch (Exception e) {
                DebugLog.e("Error dismissing dialog", e);
            }
        }
    }

}
