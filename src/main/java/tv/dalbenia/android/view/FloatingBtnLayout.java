/*
 * Hosts a single image button pinned to the bottom-right corner and shows or hides it as the user
 * drags vertically. A touch-down on the layout records a band 20 dp above and below the finger and
 * arms tracking. updateTouchEvent then fades the button out when the finger leaves the band upward
 * and back in when it leaves downward, re-centring the band as the drag continues.
 * setBtnVisibility keeps the last requested state so repeated requests do nothing. isEnabled
 * decides from the app settings whether a given section should offer the button at all.
 */
package tv.dalbenia.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.UIUtils;

import java.util.Arrays;

import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.model.AudienceEnum;
import tv.dalbenia.android.services.AppSettingsService;

public class FloatingBtnLayout extends RelativeLayout {

    /**
     * Section keys for which isEnabled returns false once the user is signed in and the parental
     * lock is locked; matching is exact and case-sensitive because it goes through List.contains.
     */
    public static final String[] HIDDEN_SECTIONS = new String[]{
            "section_settings",
            "tv_channel_list",
            "channels_group_edit",
            "channels_locked"
    };

    private ImageButton imageButton;
    /**
     * Raw Y of the latest MOVE event; it is compared with the next one to tell whether the drag
     * keeps going in the same direction.
     */
    private float mPreviousYPosition;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP; while false, updateTouchEvent ignores every
     * event, so it has no effect until this layout has seen a touch-down.
     */
    private boolean mTouchEnabled;
    /**
     * Last visibility handed to setBtnVisibility, seeded in initBtn from this layout's own
     * visibility; used only to skip requests that repeat the current state.
     */
    private float mBtnVisibility;


    /**
     * Band limits in raw screen pixels: moving above topEdge hides the button, moving below
     * bottomEdge shows it; edgeSize is the half-height of the band, 20 dp converted to pixels.
     */
    private float bottomEdge;
    private float topEdge;
    private float edgeSize;

    /**
     * Every constructor creates the button through initBtn; by then the mAppSettingsService field
     * initializer has already run, since Java runs field initializers right after the super
     * constructor returns.
     */
    public FloatingBtnLayout(final Context context) {
        super(context);

        initBtn();
    }

    public FloatingBtnLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        initBtn();
    }

    public FloatingBtnLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        initBtn();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        // Example: a touch-down at raw Y 600 on a screen where 20 dp is 40 px gives a band from
        // 560 to 640; the dp conversion is redone on every touch-down.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            edgeSize = UIUtils.convertDpToPixel(20, getContext());
            topEdge = event.getRawY() - edgeSize;
            bottomEdge = event.getRawY() + edgeSize;
            mTouchEnabled = true;
        }

        // Returns whatever the base class decides, so this override only observes the touch-down
        // and does not itself claim the gesture.
        return super.onTouchEvent(event);
    }

    public void updateTouchEvent(final MotionEvent ev) {

        if (mTouchEnabled) {

            // Only MOVE and UP matter here; UP disarms tracking until the next touch-down reaches
            // onTouchEvent.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                    mTouchEnabled = false;
                    break;

                case MotionEvent.ACTION_MOVE:

                    // scroll up or scrolled only up
                    if (ev.getRawY() < topEdge) {
                        // The band is re-centred only when this move went further up than the
                        // previous one. Example: band 560 to 640, previous Y 570, new Y 550: 550
                        // is above 560 and above 570, so the band becomes 510 to 590 and the
                        // button hides.
                        if (mPreviousYPosition > ev.getRawY()) {
                            // new raw y position
                            topEdge = ev.getRawY() - edgeSize;
                            bottomEdge = ev.getRawY() + edgeSize;
                        }
                        setBtnVisibility(View.GONE, true);
                    } else if (ev.getRawY() > bottomEdge) {
                        // scroll down or scrolled only down
                        if (mPreviousYPosition < ev.getRawY()) {
                            // new raw y position
                            topEdge = ev.getRawY() - edgeSize;
                            bottomEdge = ev.getRawY() + edgeSize;
                        }
                        // Mirror of the upward case: with band 560 to 640, previous Y 630 and new
                        // Y 660, the band moves to 620 to 700 and the button is shown. Moves that
                        // stay inside the band change nothing but the stored Y.
                        setBtnVisibility(View.VISIBLE, true);
                    }

                    // Stored for every MOVE, inside the band or not, so the direction test always
                    // compares against the immediately preceding event.
                    mPreviousYPosition = ev.getRawY();

                    break;

                default:
                    break;

            }
        }
    }

    /**
     * Switches without animation, so a hide takes effect at once.
     */
    public void setBtnVisibility(final int visibility) {
        setBtnVisibility(visibility, false);
    }

    /**
     *
     * @param visibility Button state, visible or gone
     * @param animate true to fade the button in or out
     */
    public void setBtnVisibility(final int visibility, final boolean animate) {

        // A request equal to the stored state returns here, so repeated MOVE events past the same
        // edge do not restart the fade.
        if (visibility != mBtnVisibility) {
            mBtnVisibility = visibility;

            if (animate) {
                Animation animation;
                if (visibility == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_fast);
                } else {
                    animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_fast);
                }
                // Fixes the fade at 200 ms whatever duration the animation resources declare.
                animation.setDuration(200);

                imageButton.startAnimation(animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(final Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        // A fade-out leaves the button visible while it runs and only sets GONE
                        // here at the end; a fade-in needs nothing more, as the button was made
                        // visible before it started.
                        if (visibility == View.GONE) {
                            imageButton.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {

                    }
                });

                // Made visible in both directions so the fade-out is actually drawn; hiding is
                // deferred to onAnimationEnd.
                imageButton.setVisibility(View.VISIBLE);

            } else {
                imageButton.setVisibility(visibility);
            }
        }

    }

    /**
     * Anonymous users get true for any section. For signed-in users it returns false when the
     * parental lock is unlocked, for HIDDEN_SECTIONS, for the TV guide, channel and programme
     * sections unless getParentalDontShowLocksHideEntirely() is true, and for sections accepted by
     * isVodSection when the parental listing audience equals INDECENT ignoring case; otherwise
     * true. The checks run in this order and the first match wins.
     */
    public boolean isEnabled(final String sectionKey) {
        boolean state = true;

        if (mAppSettingsService.isAnonymUser()) {
            // anonymous users always get the login button
            state = true;

        } else if (!mAppSettingsService.isParentalLockLocked()) {
            state = false;

        } else if (Arrays.asList(HIDDEN_SECTIONS).contains(sectionKey)) {
            state = false;

        } else if (!mAppSettingsService.getParentalDontShowLocksHideEntirely()
                && ("tv_guide".equalsIgnoreCase(sectionKey)
                || "tv_channels".equalsIgnoreCase(sectionKey)
                || "program_tv_fragment".equalsIgnoreCase(sectionKey))) {
            state = false;

        } else if (AudienceEnum.INDECENT.toString().equalsIgnoreCase(
                mAppSettingsService.getParentalListingAudience(true))
                && isVodSection(sectionKey)) {
            state = false;

        }


        return state;
    }

    /**
     * Exact, case-sensitive match, unlike the ignore-case section checks in isEnabled.
     */
    private boolean isVodSection(String sectionKey) {
        return "movies_popular".equals(sectionKey)
                || "movies_new_releases".equals(sectionKey)
                || "movies_genres".equals(sectionKey)
                || "movies_celebrities".equals(sectionKey)
                || "movies_awards".equals(sectionKey)
                || "movies_all".equals(sectionKey)
                || "my_purchased".equals(sectionKey);
    }


    /**
     * Looked up once per view from the service locator and read by isEnabled and the click
     * handler.
     */
    private AppSettingsService mAppSettingsService = SL.get(getContext(), AppSettingsService.class);

    /**
     * Creates the floating ImageButton once
     */
    public void initBtn() {

        // The null check makes repeated calls harmless: the button is created and added only once
        // per layout.
        if (imageButton == null) {
            imageButton = new ImageButton(getContext());
            addView(imageButton);

            // create layoutParams
            final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) this.getResources().getDimension(R.dimen.floating_btn_size), (int) this.getResources().getDimension(R.dimen.floating_btn_size));
            // Pins the button to the bottom-right corner, inset by floating_btn_margin on the
            // right and bottom; its width and height both come from floating_btn_size.
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.setMargins(0, 0, (int) this.getResources().getDimension(R.dimen.floating_btn_margin), (int) this.getResources().getDimension(R.dimen.floating_btn_margin));

            imageButton.setLayoutParams(lp);

            imageButton.setBackgroundResource(R.drawable.floating_btn_bg);

            // login icon for anonymous users, lock icon otherwise
            if (SL.get(getContext(), AppSettingsService.class).isAnonymUser()) {
                imageButton.setImageResource(R.drawable.icon_login);
            } else {
                imageButton.setImageResource(R.drawable.icon_detail_lock_white);
            }
            // Each click re-reads anonymity: anonymous users send the login message through the
            // global handler, others start the unlock flow, which requires this view's context to
            // be a ProjectBaseActivity.
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (mAppSettingsService.isAnonymUser()) {
                        SL.get(getContext(), GlobalHandlerService.class).sendEmptyMessage(R.id.message_login);
                    } else {
                        ((ProjectBaseActivity)getContext()).performUnlockOperation();
                    }
                }
            });

            // Seeds the stored state from this layout's visibility, not the button's, so a first
            // setBtnVisibility call matching the layout's visibility is skipped.
            mBtnVisibility = getVisibility();
        }
    }
}
