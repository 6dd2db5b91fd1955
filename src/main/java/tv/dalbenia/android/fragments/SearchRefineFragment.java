/*
 * Drives the search refine panel, which lists facets and lets the user narrow a search running in
 * SearchFragment. Facet data arrives through updateState or the saved bundle. buildFacets turns it
 * into one row per facet, with set facets first. Tapping a row either opens a checkbox list of the
 * facet's values or, for the "from", "to" and "programAge" facets, opens a calendar. Each change
 * to a checkbox, a date bound or the search text goes through refreshSearch. refreshSearch folds
 * the date range into the shared selected-values map and hands that map back to SearchFragment.
 * Genre names load in the background and trigger a rebuild so genre values can be shown by name.
 */
package tv.dalbenia.android.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.SL;
import eu.inmite.android.fw.helper.FlurryHelper;
import eu.inmite.android.fw.services.GlobalHandlerService;
import eu.inmite.android.utils.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.dalbenia.android.MainActivity;
import tv.dalbenia.android.ProjectBaseActivity;
import tv.dalbenia.android.R;
import tv.dalbenia.android.api.ApiException;
import tv.dalbenia.android.core.AppAsyncTaskLoader;
import tv.dalbenia.android.core.ICloseableDetail;
import tv.dalbenia.android.model.Channel;
import tv.dalbenia.android.services.AppSettingsService;
import tv.dalbenia.android.services.ChannelInfoService;
import tv.dalbenia.android.services.ServerApiService;
import tv.dalbenia.android.util.DateTimeUtil;
import tv.dalbenia.android.view.FacetDetail;

/**
 * Acts as its own listener for row clicks and for the detail list's checkboxes. It also answers
 * the activity's back handling through closeActivateDetail, receives the genres loader's
 * callbacks, and takes the global close-facets message as a Handler.Callback.
 */
public class SearchRefineFragment extends Fragment implements
	View.OnClickListener, CompoundButton.OnCheckedChangeListener, ICloseableDetail,LoaderManager.LoaderCallbacks<SparseArray<String>>, Handler.Callback {

	/**
	 * Container that buildFacets empties and refills on every rebuild.
	 */
	private LinearLayout vFacets;
	private FrameLayout vFacetShadow;
	/**
	 * The facet list screen; openFacetDetail and closeFacetDetail swap it with
	 * facetDetailContainer.
	 */
	private ScrollView facetDashboard;

	private TextView vFacetName;
	private LinearLayout facetDetailContainer;
	/**
	 * A new instance is made each time setSearchTextWithoutTextWatcher runs, which is the only
	 * caller of registerTextWatcher.
	 */
	private TextWatcher textWatcher;
    private ViewGroup vBackToFilters;
    private ImageButton vBtnClose;
	/**
	 * Main layout.
	 */
	private ViewGroup vRootContent;

	/**
	 * Checkbox list for the values of the active facet, filled by refreshOpenedFacetDetail.
	 */
	private FacetDetail vFacetDetail;

	/**
	 * Facet fields mapping from facet name to {value -> counts}.
	 */
	private LinkedHashMap<String, Map<String, Integer>> mFacetFields;
	/**
	 * Selected facet fields values in map from field to set of values.
	 */
	private HashMap<String, HashSet<String>> mFacetSelectedFieldsValues;
	/**
	 * The user's own type values while an open start limits the types; the search's answer mixes
	 * the limit into them.
	 */
	private HashSet<String> mTypesBeforeOpenStart;
	/**
	 * Genre names loaded by R.id.loader_genres.
	 */
	private SparseArray<String> mGenres;
	/**
	 * Key of the facet whose detail is shown or was last tapped, or null. It is saved with the
	 * instance state, so onViewCreated reopens the detail after recreation.
	 */
	private String mActiveFacetName;
	/**
	 * Latest search query entered into search field.
	 */
	private String mSearchText;
	/**
	 * Total number of results according to latest search.
	 */
	private int mTotalCount;
	/**
	 * Timestamp of oldest PVR programme.
	 */
	private long mOldestPvrTimestamp;
	/**
	 * True between openFacetDetail and closeFacetDetail; both methods check it so neither runs its
	 * animation twice.
	 */
	private boolean isFacetDetailOpend = false;
	/**
	 * Recounted from zero by each buildFacets: one per facet with selected values, plus one for
	 * each date bound that isn't "*".
	 */
	private int selectedFacetsCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// On recreation the saved state is read, otherwise the arguments. Either bundle must be
		// present and use the same keys that onSaveInstanceState writes.
		Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
		mFacetFields = (LinkedHashMap<String, Map<String, Integer>>) state.getSerializable(
				"facetFields");
		mFacetSelectedFieldsValues = (HashMap<String, HashSet<String>>) state.getSerializable(
				"facetSelectedFieldsValues");
		mSearchText = state.getString("searchText");
		mActiveFacetName = state.getString("mActiveFacetName");
		// Missing int and long keys read back as 0.
		mTotalCount = state.getInt("totalCount");
		mOldestPvrTimestamp = state.getLong("oldestPvr");

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The theme is set before inflating so the layout resolves its attributes against it.
		getActivity().setTheme(R.style.AppThemeCommon);
		return inflater.inflate(R.layout.fragment_search_refine, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		// Called after onCreateView, among other lifecycle calls. Doing view-level initialization here.
		DebugLog.v("LibraryFragment.onViewCreated()");
		super.onViewCreated(v, savedInstanceState);

		facetDetailContainer = (LinearLayout) v.findViewById(R.id.facet_detail_container);
		vFacetName = (TextView) v.findViewById(R.id.facetName);
		vBackToFilters = (ViewGroup) v.findViewById(R.id.back_to_filtres);


		facetDashboard = (ScrollView) v.findViewById(R.id.facetDashboard);
		vFacetShadow = (FrameLayout) v.findViewById(R.id.facetShadow);
        vBtnClose = (ImageButton) v.findViewById(R.id.btn_close_facet_detail);

		AppSettingsService service = SL.get(getActivity(), AppSettingsService.class);
		// Tablets on Honeycomb or later show the panel's own header (shadow, close button, facet
		// title and back link). On phones these are hidden and openFacetDetail writes the title
		// into SearchFragment's action bar instead.
		if (UIUtils.isTabletAndHasHoneycomb(getActivity())){
			vFacetShadow.setVisibility(View.VISIBLE);
            vBtnClose.setVisibility(View.VISIBLE);
            vBtnClose.setOnClickListener(this);
			vFacetName.setVisibility(View.VISIBLE);
			vBackToFilters.setVisibility(View.VISIBLE);
			vBackToFilters.setOnClickListener(this);
		} else {
            vFacetShadow.setVisibility(View.GONE);
            vBtnClose.setVisibility(View.GONE);
            vBackToFilters.setVisibility(View.GONE);
        }

		vRootContent = (ViewGroup) v.findViewById(R.id.root);


		vFacets = (LinearLayout) v.findViewById(R.id.facets);

		vFacetDetail = (FacetDetail) v.findViewById(R.id.facetDetail);
		// Stays invisible until refreshOpenedFacetDetail has added rows for a facet.
		vFacetDetail.setVisibility(View.INVISIBLE);

		// onLoadFinished stores the genre names and rebuilds the rows, so genre values switch from
		// numbers to names once loaded.
		getLoaderManager().initLoader(R.id.loader_genres, null, this).startLoading();
		// A facet that was active before recreation gets its detail opened again.
		if(mActiveFacetName != null) {
			openFacetDetail();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Header buttons are matched by id. Any other view is a facet row or an unset row checkbox
	 * from buildFacets, and its tag holds the facet key.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.abHomeLayout:
				// Back closes an open detail first; the back stack is popped only when no detail
				// is open.
				if (isFacetDetailOpened()) {
					closeFacetDetail();
				} else {
					getActivity().getSupportFragmentManager().popBackStack();
				}
				break;

			case R.id.back_to_filtres:
				closeFacetDetail();
				break;

            case R.id.btn_close_facet_detail:
                ((ProjectBaseActivity) getActivity()).closeFacetDashboard();
                break;

			default:
				// Tapping a row that is already selected hides the detail and clears the active
				// facet instead of opening it.
				if (v.isSelected()){
					vFacetDetail.setVisibility(View.GONE);
					mActiveFacetName = null;
					v.setSelected(false);
					break;
				}
				mActiveFacetName = (String) v.getTag();
				// Date facets get no list detail; refreshOpenedFacetDetail sends them to the
				// calendar instead.
				if(!mActiveFacetName.equals("from") && !mActiveFacetName.equals("to")) {
					openFacetDetail();
				}

				getSearchFragment().setActiveFacetName(mActiveFacetName);

				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("faset name", mActiveFacetName);
				FlurryHelper.logEvent("search-faset", flurryParams);

				// Must follow the assignment above, because refreshOpenedFacetDetail picks its
				// action from mActiveFacetName.
				refreshOpenedFacetDetail();
				// reset checkbox to unset values
				if (mFacetSelectedFieldsValues.get(v.getTag()) == null || (mFacetSelectedFieldsValues.get(v.getTag()) != null && mFacetSelectedFieldsValues.get(v.getTag()).size() == 0)) {
					CheckBox checkbox = (CheckBox) v.findViewById(R.id.fasetLabelCheckBox);
					if (checkbox != null) {
						checkbox.setChecked(false);
					}
				}
				// For date rows, the checkbox mirrors whether SearchFragment's bound is set, where
				// "*" means no bound.
				if (((String) v.getTag()).equals("from") || ((String) v.getTag()).equals("to")) {
					CheckBox checkBox = (CheckBox) v.findViewById(R.id.fasetLabelCheckBox);
					if (((String) v.getTag()).equals("from") && !getSearchFragment().getFrom().equalsIgnoreCase("*")) {
						checkBox.setChecked(true);
					} else if (((String) v.getTag()).equals("to") && !getSearchFragment().getTo().equalsIgnoreCase("*")) {
						checkBox.setChecked(true);
					} else {
						checkBox.setChecked(false);
					}
				}
				break;
		}
	}

	/**
	 * Typing closes an open detail before the change. After the change, the text is stored and the
	 * search reruns with the current facets.
	 */
	private void registerTextWatcher() {
        textWatcher = new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            	if(isFacetDetailOpend)
            		closeFacetDetail();
            }

            @Override
            public void afterTextChanged(Editable s) {
				mSearchText = s.toString();
				refreshSearch();
				DebugLog.d("SearchRefineFragment.afterTextChanged() - search field updated:"+mSearchText);
            }
        };
    }

	/**
	 * The watcher is detached while the text is set, so this programmatic change does not trigger
	 * refreshSearch. A fresh watcher is attached afterwards.
	 */
	private void setSearchTextWithoutTextWatcher(EditText searchField, String text) {
		searchField.removeTextChangedListener(textWatcher);
		searchField.setText(text);
		registerTextWatcher();
		searchField.addTextChangedListener(textWatcher);
	}

	/**
	 * Returns null unless the activity's current fragment is a SearchFragment. Callers that use
	 * the result without a check rely on the search screen being current.
	 */
	private SearchFragment getSearchFragment() {
		Fragment currentFragment = ((ProjectBaseActivity) getActivity()).getCurrentFragmentById();
		if (currentFragment != null && (currentFragment instanceof SearchFragment)) {
			currentFragment = (SearchFragment) currentFragment;
		} else {
			currentFragment = null;
		}

		return (SearchFragment) currentFragment;
	}

	/**
	 * Does nothing when the detail is already open or no search is showing. The reset menu item
	 * stays hidden while the detail is visible.
	 */
	private void openFacetDetail() {
		if (!isFacetDetailOpend && getSearchFragment() != null) {
			if (UIUtils.isTabletAndHasHoneycomb(getActivity())){
				vFacetName.setText("Filter: " + translate("facet_" + mActiveFacetName));
			} else {
				getSearchFragment().setSearchRefineAB(translate("facet_" + mActiveFacetName));
			}
			getSearchFragment().setMenuItemResetVisibility(false);

			// animation
			Animation rightIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
			Animation leftOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);

			// The dashboard slides out to the left while the detail slides in from the right. The
			// visibility swap that follows is the state the animations end in.
			facetDashboard.setAnimation(leftOut);
			facetDashboard.animate();
			facetDetailContainer.setAnimation(rightIn);
			facetDetailContainer.animate();
			leftOut.start();
			rightIn.start();

			facetDashboard.setVisibility(View.GONE);
			facetDetailContainer.setVisibility(View.VISIBLE);

			isFacetDetailOpend = true;
		}
	}

	/**
	 * Mirrors openFacetDetail in reverse. It also restores the filter title on phones, shows the
	 * reset item again and clears the active facet.
	 */
	public void closeFacetDetail() {
		if (isFacetDetailOpend) {
			// animation
			Animation rightOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
			Animation leftIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);

			facetDashboard.setAnimation(leftIn);
			facetDashboard.animate();
			facetDetailContainer.setAnimation(rightOut);
			facetDetailContainer.animate();
			rightOut.start();
			leftIn.start();

			facetDashboard.setVisibility(View.VISIBLE);
			facetDetailContainer.setVisibility(View.GONE);

			isFacetDetailOpend = false;

			if (!UIUtils.isTabletAndHasHoneycomb(getActivity())) {
				getSearchFragment().setSearchRefineAB(getResources().getString(R.string.ab_menu_filter));
			}

			getSearchFragment().setMenuItemResetVisibility(true);
			mActiveFacetName = null;
		}
	}

	/**
	 * "programAge" opens the calendar at day 0. "from" and "to" open it at the current bound's day
	 * offset, with request type 0 or 1, and then clear the active facet because no list stays
	 * open. Any other facet that has counts gets its checkbox list rebuilt.
	 */
	private void refreshOpenedFacetDetail() {
		// if some type of fasets is active, refresh detail by their type
		if (mActiveFacetName != null){
			// after changing faset active refresing facet detail view with new state
			if (mActiveFacetName.equals("programAge")){
				((MainActivity)getActivity()).openCalendarFragment(0, true);
			} else {
				vFacetDetail.clear();
				if (mActiveFacetName.equals("from")){
					((MainActivity)getActivity()).openCalendarFragment(getDaysOffset(0), true, 0);
					mActiveFacetName = null;
				} else if (mActiveFacetName.equals("to")){
					((MainActivity)getActivity()).openCalendarFragment(getDaysOffset(1), true, 1);
					mActiveFacetName = null;
				} else if (mFacetFields != null && mFacetFields.get(mActiveFacetName) != null){
					// firstly display checked facet items
					for (Map.Entry<String, Integer> entry : mFacetFields.get(mActiveFacetName).entrySet()){
						// Two passes over the same counts map list checked values first and
						// unchecked ones after, each group in the map's iteration order.
						boolean checked = getSelectedFacetFieldValues(mActiveFacetName).contains(entry.getKey());
						if (checked){
							putCheckBox(entry, checked);
						}
					}
					// second display unchecked facet items
					for (Map.Entry<String, Integer> entry : mFacetFields.get(mActiveFacetName).entrySet()){
						boolean checked = getSelectedFacetFieldValues(mActiveFacetName).contains(entry.getKey());
						if (!checked){
							putCheckBox(entry, checked);
						}
					}
					vFacetDetail.setVisibility(View.VISIBLE);
					if (UIUtils.hasHoneycomb()) {
						// On Honeycomb or later, the detail receives the root layout's current
						// height.
						vFacetDetail.setHeightSpace(vRootContent.getHeight());
					}
				}
			}
		}
	}

	/**
	 * The label is the translated value plus its count. For example, a genre value with count 5
	 * becomes "<genre name> (5)". A zero-count value shows "(0)" only when checked. An unchecked
	 * zero-count value gets the bare name, and it is the only case that passes true as the last
	 * argument.
	 */
	private void putCheckBox(Map.Entry<String, Integer> entry, boolean checked) {
		String printableName = translateByType(mActiveFacetName, entry.getKey());

		if (entry.getValue() > 0) {
			vFacetDetail.addCheckbox(entry.getKey(),
					printableName + " (" + String.valueOf(entry.getValue()) + ")", checked, this, false);
		} else {
			if (checked){
				vFacetDetail.addCheckbox(entry.getKey(),
						printableName + " (0)", checked, this, false);
			} else {
				vFacetDetail.addCheckbox(entry.getKey(),
						printableName, checked, this, true);
			}
		}
	}

	/**
	 * Request type 0 reads the "from" bound; any other type reads "to". The result is now minus
	 * the bound, cut to whole days toward zero, with the sign flipped. A bound 36 hours ago gives
	 * 129600000 / 86400000 = 1, so -1. A bound 50 hours ahead gives -180000000 / 86400000 = -2, so
	 * 2.
	 */
	private int getDaysOffset(int requestType){
		// calculate difference between selected date and today
		long diff = 0;
		int days = 0;
		if (getSearchFragment() != null) {
			Calendar today = Calendar.getInstance();
			if (requestType == 0) {
				if (getSearchFragment().getFrom().equalsIgnoreCase("*")) {
					diff = Long.MIN_VALUE;
				} else {
					diff = today.getTimeInMillis() - Long.valueOf(getSearchFragment().getFrom());
				}
			} else {
				if (getSearchFragment().getTo().equalsIgnoreCase("*")) {
					diff = Long.MAX_VALUE;
				} else {
					diff = today.getTimeInMillis() - Long.valueOf(getSearchFragment().getTo());
				}
			}
			// An unset bound uses Long.MIN_VALUE or Long.MAX_VALUE in place of a real difference.
			days = (int) (diff / 86400000L);
		}
		return -days;
	}

	/**
	 * Adds or removes the checkbox's tag in the active facet's live selection set, creating the
	 * set if needed. It then rebuilds the rows and reruns the search.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Set<String> f = getSelectedFacetFieldValues(mActiveFacetName);
		getSearchFragment().setDataWithoutLast();
		if (isChecked) {
			if (!f.contains(buttonView.getTag())){
				f.add((String) buttonView.getTag());
			}
		} else {
			f.remove(buttonView.getTag());
		}

		buildFacets();
		refreshSearch();
	}

	private void refreshSearch() {
		// Runs first so the criteria sent below include the current date range and any type limit.
		addFromToDates();
		// the search bar's field is made anew with each action bar, so its text is read here
		EditText searchField = getSearchFragment().getSearchField();
		if (searchField != null) {
			mSearchText = searchField.getText().toString();
		}
		// call last search with selected facets
		getSearchFragment().updateSearchCriteria(mActiveFacetName, mSearchText,
				false, false, mFacetSelectedFieldsValues, false);
	}

	/**
	 * Builds facets view based on current facet fields and their selected values.
	 */
	public void buildFacets() {
		// Skipped when the fragment is detached or search isn't showing, which can be the case
		// when the loader or updateState calls in.
		if (isAdded() && getSearchFragment() != null) {
			selectedFacetsCount = 0;
			// remove all added views (and listeners) (if we are refreshing only)
			vFacets.removeAllViews();
			//move checked facets on beggining of list of facets
			List<ViewGroup> checkedFacets = new ArrayList<ViewGroup>();
			List<ViewGroup> unCheckedFacets = new ArrayList<ViewGroup>();
			if (mFacetFields != null) {
				// Keys listed in this resource array never get a row.
				ArrayList<String> facetsBlacklist= new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.behavior_facetsBalcklist)));
				for (final Map.Entry<String, Map<String, Integer>> facets: mFacetFields.entrySet()) {
					// Grouped as (not a date key AND no counts) OR blacklisted. So "from" and "to"
					// get rows even with empty counts, unless they are blacklisted.
					if ((!facets.getKey().equals("from") && !facets.getKey().equals("to")) && (facets == null || facets.getValue() == null || facets.getValue().size() == 0) || facetsBlacklist.contains(facets.getKey())) {
						continue;
					}

					// Inflated with vFacets only for layout params. Rows are attached after the
					// loop in checked-first order.
					ViewGroup facet = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.part_faset, vFacets, false);
					facet.setClickable(true);
					facet.setFocusable(true);
					facet.setOnClickListener(this);
					facet.setTag(facets.getKey());
					TextView label = (TextView) facet.findViewById(R.id.fasetLabel);
					final TextView values = (TextView) facet.findViewById(R.id.fasetValues);
					final CheckBox checkbox = (CheckBox) facet.findViewById(R.id.fasetLabelCheckBox);
					checkbox.setTag(facets.getKey());
					label.setText(translate("facet_" + facets.getKey()).toUpperCase());

					Set<String> facetSelectedValues = mFacetSelectedFieldsValues.get(facets.getKey());
					// A date row counts as set when its bound isn't "*". Tapping its checkbox
					// resets that bound to "*", drops the key's selection entry, then rebuilds and
					// reruns the search.
					if((facets.getKey().equals("from") && !getSearchFragment().getFrom().equals("*")) || (facets.getKey().equals("to") && !getSearchFragment().getTo().equals("*"))) {
						checkbox.setChecked(true);
						checkbox.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								v.setOnClickListener(null);
								mFacetSelectedFieldsValues.remove(v.getTag());
								if(facets.getKey().equals("from")) {
									getSearchFragment().setFrom("*");
								} else if(facets.getKey().equals("to")) {
									getSearchFragment().setTo("*");
								}

								buildFacets();
								refreshSearch();
							}
						});
					} else if (facetSelectedValues != null && facetSelectedValues.size() > 0) {
						String selectedValues = getSelectedFacetsString(facets, facetSelectedValues);

						values.setText(selectedValues);
						checkbox.setChecked(true);
						checkbox.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								v.setOnClickListener(null);
								mFacetSelectedFieldsValues.remove(v.getTag());
								buildFacets();
								refreshSearch();
							}
						});

						selectedFacetsCount++;
					} else {
						// With nothing selected, the checkbox goes to onClick like the row itself.
						// Its tag is the facet key, so it opens the facet the same way.
						values.setText(R.string.no_facet_filter);
						checkbox.setOnClickListener(this);
						checkbox.setChecked(false);
					}
					if (facets.getKey().equals("from") || facets.getKey().equals("to")){
						if(facets.getKey().equals("from") && !getSearchFragment().getFrom().equalsIgnoreCase("*")) {
							// A bound within two hours of now, in either direction, reads as
							// "now"; a bound further away reads as a relative date. For example,
							// 90 minutes ahead shows "now", while 3 hours ahead shows a date.
							if (Math.abs(System.currentTimeMillis() - Long.valueOf(getSearchFragment().getFrom()).longValue()) > 2 * DateUtils.HOUR_IN_MILLIS) {
								values.setText(DateTimeUtil.getRelativeDate(getActivity(), Long.valueOf(getSearchFragment().getFrom()).longValue(), false, true, true));
							} else {
								values.setText(getResources().getString(R.string.tv_now));
							}
							selectedFacetsCount++;
						} else if (facets.getKey().equals("to") && !getSearchFragment().getTo().equalsIgnoreCase("*")) {
							if (Math.abs(System.currentTimeMillis() - Long.valueOf(getSearchFragment().getTo()).longValue()) > 2 * DateUtils.HOUR_IN_MILLIS) {
								values.setText(DateTimeUtil.getRelativeDate(getActivity(), Long.valueOf(getSearchFragment().getTo()).longValue(), false, true, true));
							} else {
								values.setText(getResources().getString(R.string.tv_now));
							}
							selectedFacetsCount++;
						}
					}

					// The checkbox state decides the group, which puts set facets at the top.
					if (checkbox.isChecked()){
						checkedFacets.add(facet);
					} else {
						unCheckedFacets.add(facet);
					}
				}

				for (ViewGroup facet : checkedFacets){
					vFacets.addView(facet, facet.getLayoutParams());
				}

				for (ViewGroup facet : unCheckedFacets){
					vFacets.addView(facet, facet.getLayoutParams());
				}
			}
		}
	}

	public boolean isFacetDetailOpened() {
		return isFacetDetailOpend;
	}

	/**
	 * Keeps only selected values that still appear in the facet's current counts and translates
	 * each one. A dropped value steps i back so the element shifted into its place is checked too.
	 * For example, selection {a, b} with counts holding only b yields the name for b. The output
	 * order follows the selection set, not the counts.
	 */
	private String getSelectedFacetsString(final Map.Entry<String, Map<String, Integer>> facets, Set<String> facetSelectedValues) {
		LinkedList<String> facetNames = new LinkedList<String>(facetSelectedValues);
		for (int i=0; i<facetNames.size(); i++){
			if (mFacetFields.get(facets.getKey()).containsKey(facetNames.get(i))){
				facetNames.set(i, translateByType(facets.getKey(), facetNames.get(i)));
			} else {
				facetNames.remove(i);
				i--;
			}
		}
		return TextUtils.join(", ", facetNames);
	}

	/**
	 * Maps a raw value to display text by facet key; unknown facet keys return the value
	 * unchanged. Genre values must be numeric strings, since they are parsed as int. Channel
	 * values keep their raw key when no channel is found.
	 */
	private String translateByType(String type, String key) {
		if ("type".equals(type)) {
			key = translateType(key);
		} else if ("genre".equals(type)) {
			key = translateGenre(Integer.parseInt(key));
		} else if ("contentType".equals(type)) {
			key = translate("contentType_"+key);
		} else if ("recordingState".equals(type)) {
			key = translate("recordingState_"+key);
		} else if ("channel".equals(type)) {

			Channel channel = SL.get(getActivity(), ChannelInfoService.class).getChannel(key);
			if (channel != null){
				key = channel.name;
			}
		} else if ("contentProvider".equals(type)) {
			String p = SL.get(getActivity(), AppSettingsService.class).getContentProviders().get(key);
			if(p == null) {
				p = type;
			}

			key = p;
		} else if ("format".equals(type)) {
			key = translate(key.toLowerCase());
		} else if ("programAge".equals(type)){
			// Only values containing PREV or NEXT become a plural phrase using the day count from
			// findDayNumber; other age values pass through unchanged.
			if (key.contains("PREV")){
				int dayCount = findDayNumber(key);
				key = getResources().getQuantityString(R.plurals.program_age_prev, dayCount, dayCount);

			} else if (key.contains("NEXT")){
				int dayCount = findDayNumber(key);
				key = getResources().getQuantityString(R.plurals.program_age_next, dayCount, dayCount);
			}
		} else if ("group".equals(type)) {
			key = translate("group_"+key);
		} else if ("supportedDeviceType".equalsIgnoreCase(type)) {
			key = translate("supportedDeviceType_" + key);
		}
		return key;
	}

	public int getSelectedFacetsCount() {
		return selectedFacetsCount;
	}

	/**
	 * Looks up a string resource by name in the app package. getIdentifier returns 0 when there is
	 * none, and then the name itself is shown.
	 */
	private String translate(String name) {
		Resources r = getActivity().getResources();
		int rsId = r.getIdentifier(name, "string", getActivity().getPackageName());
		DebugLog.v("SearchFragment.translate("+name+") - "+getActivity().getPackageName()+"/"+getActivity().getPackageName()+", found:"+rsId);
		if(rsId > 0) {
			return r.getString(rsId);
		}
		return name;
	}

	private String translateType(String typeName) {
		return translate("type_"+typeName);
	}

	private String translateGenre(int genreNumber) {
		// Before the genres load, or for an id the loaded names lack, the number itself is shown
		// as text.
		return mGenres == null ? ""+genreNumber : mGenres.get(genreNumber, ""+genreNumber);
	}

	/**
	 * Clears both date bounds, all selections, the facet data and the search text. The field is
	 * emptied without triggering the watcher, so only the final refreshSearch searches.
	 */
	public void resetFacets() {
		FlurryHelper.logEvent("search-faset-reset");

		getSearchFragment().setFrom("*");
		getSearchFragment().setTo("*");
		if(mFacetSelectedFieldsValues != null) {
			mFacetSelectedFieldsValues.clear();
		}
		// With no facet fields, buildFacets adds no rows until updateState supplies new ones.
		mFacetFields = null;
		mActiveFacetName = null;
		mSearchText = "";

		if (getSearchFragment().getSearchField() != null) {
			setSearchTextWithoutTextWatcher(getSearchFragment().getSearchField(), "");
		}
		
		if(facetDetailContainer.getVisibility() == View.VISIBLE) {
			closeFacetDetail();
		}

		buildFacets();
		refreshSearch();
	}

	/**
	 * Takes the last run of digits, so "a2b10" gives 10. A value with no digits gives 1.
	 */
	private int findDayNumber(String programAge) {
		// find days in string programAge
		String number = null;
		Pattern p = Pattern.compile("\\d+");
		Matcher m = p.matcher(programAge);
		while (m.find()) {
			number = m.group();
		}
		int dayCount = 1;
		if (!TextUtils.isEmpty(number)){
			dayCount = Integer.parseInt(number);
		}
		return dayCount;
	}

	/**
	 * Creates the map and the facet's set on demand and returns the live set, so callers' changes
	 * write straight into mFacetSelectedFieldsValues. A null name gets an entry under the null
	 * key.
	 */
	private Set<String> getSelectedFacetFieldValues(String fasetName) {
		if (mFacetSelectedFieldsValues == null) {
			mFacetSelectedFieldsValues = new HashMap<String,HashSet<String>>();
		}

		HashSet<String> f = mFacetSelectedFieldsValues.get(fasetName);
		if(f == null) {
			f = new HashSet<String>();
			mFacetSelectedFieldsValues.put(fasetName, f);
		}

		return f;
	}

	@Override
	public Loader<SparseArray<String>> onCreateLoader(final int id, Bundle args) {
		// Only the genres id gets a loader. An API failure is logged and yields null, which leaves
		// translateGenre showing numbers.
		if(id == R.id.loader_genres) {
			return new AppAsyncTaskLoader<SparseArray<String>>(getActivity()) {
				@Override public SparseArray<String> loadInBackgroundImpl() {
					SparseArray<String> entitiesGenres;
					try {
						entitiesGenres = SL.get(getContext(), ServerApiService.class).getEntitiesGenres();
					} catch (ApiException e) {
						DebugLog.e("Library Fragment: load genres failed:"+e.getClass().getSimpleName());
						entitiesGenres = null;
					}
					return entitiesGenres;
				}
			};
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<SparseArray<String>> loader, SparseArray<String> data) {
		if(loader.getId() == R.id.loader_genres) {
			mGenres = data;
			buildFacets();
		}
	}

	@Override
	public void onLoaderReset(Loader<SparseArray<String>> loader) {
	}

	/**
	 * The maps are stored even when the fragment is detached, so later saves and rebuilds see
	 * them. The rebuild and the total count update happen only while attached.
	 */
	public void updateState(LinkedHashMap<String, Map<String, Integer>> facetFields,
							HashMap<String, HashSet<String>> facetSelectedFieldsValues,
							int totalCount) {
		mFacetFields = facetFields;
		mFacetSelectedFieldsValues = facetSelectedFieldsValues;
		if(isAdded()) {

			buildFacets();
			mTotalCount = totalCount;

			// refresh selected values in FacetDetail
			if(getSelectedFacetFieldValues(mActiveFacetName).size() == 0){
				refreshOpenedFacetDetail();
			}
		}
	}

	@Override
	public boolean closeActivateDetail() {
		if (getSearchFragment() == null){
			return false;
		} else {
			if (((ProjectBaseActivity)getActivity()).isCalendarOpened()){
				getActivity().getSupportFragmentManager().popBackStack();
			} else if (isFacetDetailOpend){
				closeFacetDetail();
			} else if (getSearchFragment().facetDashboardOpened){
				((ProjectBaseActivity)getActivity()).closeFacetDashboard();
			} else if (((ProjectBaseActivity)getActivity()).isDetailOpened()){
				((ProjectBaseActivity)getActivity()).closeDetailFragment();
			} else {
				return false;
			}
			return true;
		}
	}

	/**
	 * Gives the types back to the user's own choice once an open start has limited them.
	 */
	public void restoreTypesBeforeOpenStart() {
		if (mTypesBeforeOpenStart != null && mFacetSelectedFieldsValues != null) {
			// "field.type" only ever holds the limit put in by addFromToDates, so it goes away
			// when the user's types return.
			mFacetSelectedFieldsValues.remove("field.type");
			mFacetSelectedFieldsValues.put("type", mTypesBeforeOpenStart);
			mTypesBeforeOpenStart = null;
		}
	}

	/**
	 * Runs before every search and first undoes any earlier type limit, so limits never stack.
	 * When both bounds are "*", no timestamp entry is sent. For example, from "*" and to "5000"
	 * give field.type {npvr, epg}, field.startTimestamp {"[* TO 5000]"}, and the user's types
	 * saved aside.
	 */
	public void addFromToDates(){
		if (mFacetSelectedFieldsValues != null){
			restoreTypesBeforeOpenStart();
			if(getSearchFragment().getFrom().equals("*") && getSearchFragment().getTo().equals("*")) {
				mFacetSelectedFieldsValues.remove("field.startTimestamp");
			} else {

				if (getSearchFragment().getFrom().equals("*")) {
					// from value is "*" - restrict "field.type" to npvr and epg
					HashSet<String> values = new HashSet<String>();
					values.add("npvr");
					values.add("epg");
					mFacetSelectedFieldsValues.remove("field.type");
					// Copies the user's "type" set, creating an empty one if absent, so the next
					// call can put it back.
					mTypesBeforeOpenStart = new HashSet<String>(getSelectedFacetFieldValues("type"));
					mFacetSelectedFieldsValues.put("field.type", values);
				}
				// always add startTimestamp to facet selected values
				HashSet<String> values = new HashSet<String>();
				values.add("["+ getSearchFragment().getFrom() + " TO " + getSearchFragment().getTo() + "]");
				mFacetSelectedFieldsValues.put("field.startTimestamp", values);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones onCreate reads.
		outState.putSerializable("facetFields", mFacetFields);
		outState.putSerializable("facetSelectedFieldsValues", mFacetSelectedFieldsValues);
		outState.putString("searchText", mSearchText);
		outState.putString("mActiveFacetName", mActiveFacetName);
		outState.putInt("totalCount", mTotalCount);
		outState.putLong("oldestPvr", mOldestPvrTimestamp);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onAttach(Activity activity) {
		// Only phones get an options menu, since only there does the panel use the action bar.
		if (!UIUtils.isTabletAndHasHoneycomb(activity)) {
			setHasOptionsMenu(true);
		}

		// Listens for the close-facets message while attached; onDetach removes the same
		// registration.
		SL.get(getActivity(), GlobalHandlerService.class).addListener(R.id.message_close_facets, this);
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		SL.get(getActivity(), GlobalHandlerService.class).removeListener(R.id.message_close_facets, this);
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		DebugLog.d("SearchRefineFragment.onDestroy()");
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		DebugLog.d("SearchRefineFragment.onDestroyView()");
		super.onDestroyView();
	}

	@Override
	public void onStop() {
		DebugLog.d("SearchRefineFragment.onStop()");
		super.onStop();
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == R.id.message_close_facets){
			if (getSearchFragment() != null){
				((ProjectBaseActivity) getActivity()).closeFacetDashboard();
			}
		}
		return false;
	}
}
