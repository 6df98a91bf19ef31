/*
 * A status panel that shows the flags reported by the connected device, either as a short teaser
 * or as a full list. The inflated layout holds both a ListView and a LinearLayout, and the teaser
 * mode decides which one is visible. sendMessage asks the activity for the flags, and
 * messageReceived parses the reply into a FlagMap. setFlagMap then joins that map with the
 * FlagDefinition loaded during setup to build FlagDescription rows, which FlagAdapter renders with
 * a title and a colour taken from the flag type. When there are no rows to show, a fixed "no
 * flags" row fills the LinearLayout.
 */
package com.selvonix.ace8android.view.statusViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selvonix.ace8android.Log;
import com.selvonix.ace8android.MainActivity;
import com.selvonix.ace8android.R;
import com.selvonix.ace8android.fragment.popupFragments.FlagsFragment;
import com.selvonix.ace8android.intergration.CommunicatingElement;
import com.selvonix.ace8android.utilities.ViewHelper;
import com.selvonix.ace8android.view.WarningLevel;
import com.selvonix.tsemp.TSEMP;
import com.selvonix.tsemp.message.EMSMessage;
import com.selvonix.tsemp.message.messagetypes.FlagMessage;
import com.selvonix.tsemp.message.messagetypes.MessageType;
import com.selvonix.tsemp.message.parser.FlagParser;
import com.selvonix.tsemp.parser.FlagDefinition;

import java.util.ArrayList;

public class FlagsView extends LinearLayout implements CommunicatingElement {
	/**
	 * Largest number of rows shown in teaser mode; getCount caps the count at this while the
	 * adapter's teaser flag is set.
	 */
	private static final int TEASER_MAX_FLAGS = 5;
	private final FlagAdapter mAdapter = new FlagAdapter();
	private MainActivity mMainActivity;
	private LayoutInflater mInflater = null;
	private ListView mListView;
	private LinearLayout mLinearLayout;
	private View mNoFlagsView;
	private View mMoreMarkerView;
	private FlagParser.FlagMap mflagMap;
	private FlagDefinition mflagDefinition;
	/**
	 * Defaults to true; the attribute constructors can override it from XML before setup reads it.
	 */
	protected boolean mUseTeaserMode = true;

	public FlagsView (Context context) {
		super(context);
		setup();
	}

	public FlagsView (Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes must be read before setup, because setup branches on mUseTeaserMode.
		readAttributeset(attrs);
		setup();
	}

	public FlagsView (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributeset(attrs);
		setup();
	}

	private void setup() {

		if (getContext() instanceof MainActivity) {
			mMainActivity = (MainActivity) getContext();
		}

		inflate(getContext(), R.layout.view_flags, this); // inflate the
															// component to
															// get its root_view
		this.setOrientation(VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		setLayoutParams(lp);
		int padding = ViewHelper.pixelsFromDP(getContext(), 10);
		this.setPadding(padding, padding, padding, padding);

		mInflater = LayoutInflater.from(getContext());
		// During construction the view has no parent yet, so this returns the view itself and the
		// lookups search the layout just inflated into it.
		View root_view = getRootView();
		mListView = (ListView) root_view.findViewById(R.id.flags_list);
		mLinearLayout = (LinearLayout) root_view.findViewById(R.id.flags_list_linear);

		// Both rows are built once and reused later; they need mInflater and mLinearLayout to be
		// set first.
		mNoFlagsView = createNoFlagsRow();
		mMoreMarkerView = createMoreFlagsMarker();

		// Apply the teaser mode to the adapter and to the view visibilities
		setUseTeaserMode(mUseTeaserMode);

		if (mUseTeaserMode) {
			showTeaser();
			// The user can click on the list to show more
			mLinearLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showMore();
				}
			});
		}

		mListView.setAdapter(mAdapter);

		// Only the layout editor's preview gets these two sample rows, so the teaser has something
		// to draw.
		if (isInEditMode()) {
			// For preview show some teaser flags
			ArrayList<FlagDescription> words = new ArrayList<FlagDescription>();
			words.add(new FlagDescription(1, 3, "Something"));
			words.add(new FlagDescription(2, 3, "Other"));

			mAdapter.setFlags(words);
			showTeaser();
		}

		// Loads the definition for this device that turns flag bits into text; without it
		// setFlagMap produces no rows.
		if (!isInEditMode()) {
			String deviceID = mMainActivity.getDevice().getDeviceIdentifier();
			setFlagDefinition(TSEMP.getInstance().getFlagDefinitionForDevice(deviceID));
		}
	}

	/**
	 * Uses the same row layout as a real flag, with an OK-coloured title; setHasAlarms(false) puts
	 * it in place of the flag rows.
	 */
	private View createNoFlagsRow() {
		LinearLayout header = (LinearLayout) mInflater.inflate(R.layout.component_flag_row, mLinearLayout, false);
		TextView title = (TextView) header.findViewById(R.id.title_textview);
		title.setText(getResources().getString(R.string.ok));
		title.setBackgroundColor(getResources().getColor(WarningLevel.OK.getColor()));
		TextView content = (TextView) header.findViewById(R.id.content_textview);
		content.setText(getResources().getString(R.string.no_flags));
		return header;
	}

	/**
	 * Marker that showTeaser appends when the adapter shows fewer rows than it holds; its content
	 * text stays as the layout defines it.
	 */
	private View createMoreFlagsMarker() {
		LinearLayout header = (LinearLayout) mInflater.inflate(R.layout.component_flag_row, mLinearLayout, false);
		TextView title = (TextView) header.findViewById(R.id.title_textview);
		title.setText(getResources().getString(R.string.more_flags_title));
		title.setBackgroundColor(getResources().getColor(R.color.default_property_bg));
		return header;
	}

	private void readAttributeset (AttributeSet attrs) {
		// Only attributes actually set in XML are visited, and index 0 of the FlagsView styleable
		// is taken as the teaser-mode switch.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FlagsView);
		int cnt = a.getIndexCount();
		for (int i = 0; i < cnt; i++) {
			int attr = a.getIndex(i);
			switch (attr) {
			case 0: {
				// teaser mode attribute
				mUseTeaserMode = a.getBoolean(attr, true);
				break;
			}
			}
		}
		a.recycle();
	}

	/**
	 * Rebuilds the teaser from scratch, passing no view to reuse so each row is inflated fresh.
	 * With 7 flags, getCount gives 5 and getAbsoluteCount gives 7, so 5 rows plus the marker are
	 * shown; with exactly 5 flags no marker is added.
	 */
	private void showTeaser() {
		mLinearLayout.removeAllViews();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			mLinearLayout.addView(mAdapter.getView(i, null, mLinearLayout));
		}
		if (mAdapter.getCount() != mAdapter.getAbsoluteCount()) {
			mLinearLayout.addView(mMoreMarkerView);
		}
	}

	private void showMore() {
		((MainActivity) getContext()).pushFragment(FlagsFragment.class);
	}

	/**
	 * Returns null when the map has no flags or the definition is missing or empty, and setFlagMap
	 * treats that as "no flags". Otherwise rows are ordered by flag type in enum order, then by
	 * the order of the bits in each set. Rows whose text is exactly the skipped string are
	 * dropped, so the list can be empty even when bits are set.
	 */
	private ArrayList<FlagDescription> createFlagDescriptionList() {
		ArrayList<FlagDescription> flagDescriptionArray = null;
		if (mflagMap != null && mflagMap.hasFlags() && mflagDefinition != null && !mflagDefinition.isEmpty()) {

			flagDescriptionArray = new ArrayList<FlagDescription>();

			for (FlagDefinition.FlagType type : FlagDefinition.FlagType.values()) {
				// The map is keyed by the type's index, and each value holds the numbers of the
				// bits that are set for that type.
				if (mflagMap.flagTypesSetMap.containsKey(type.getIndex())) {
					for (Object bit : mflagMap.flagTypesSetMap.get(type.getIndex()).toArray()) {

						FlagDescription fd = new FlagDescription(type.getIndex(), (Integer) bit);

						String text = mflagDefinition.descriptionForFlag(type, (Integer) bit);
						if (text != null) {
							fd.flagText = text;
						} else {
							fd.flagText = getContext().getString(R.string.flag_undefined);
						}
						// Skip the "Service terminal connected" flag
						if (!fd.flagText.equals("Service terminal connected")) {
							flagDescriptionArray.add(fd);
						}

					}
				}
			}

		}
		return flagDescriptionArray;
	}

	/**
	 * Only stores the definition; rows are rebuilt from it at the next setFlagMap call.
	 */
	public void setFlagDefinition (FlagDefinition flagDefinition) {
		this.mflagDefinition = flagDefinition;
	}

	/**
	 * Rebuilds the adapter contents, then updates both the teaser and the full list.
	 */
	public void setFlagMap (FlagParser.FlagMap flagMap) {
		this.mflagMap = flagMap;
		ArrayList<FlagDescription> flagDescriptions = createFlagDescriptionList();

		if (mAdapter != null && flagDescriptions != null) {
			Log.d("ACEReader", flagDescriptions.size() + " flags are up");
			mAdapter.setFlags(flagDescriptions);

			// An empty but non-null list still counts as no alarms and shows the no-flags row;
			// showTeaser below is then skipped, so that row stays.
			setHasAlarms(mAdapter.getCount() > 0);

			mAdapter.notifyDataSetChanged();

			// Sizes the ListView to the total height of its rows, even when the list itself is
			// hidden in teaser mode.
			setListViewHeightBasedOnChildren(mListView);

			if (mUseTeaserMode && mAdapter.getCount() > 0) {
				showTeaser();
			}

		} else {
			// Clearing the flags drops both getCount and getAbsoluteCount to zero.
			mAdapter.setFlags(null);
			mAdapter.notifyDataSetChanged();
			setHasAlarms(false);
		}
	}

	@Override
	public void messageReceived (EMSMessage message) {
		// Messages of any other type are ignored.
		if (MessageType.MESSAGE_TYPE_FLAGS.equals(message.getMessageType())) {
			FlagParser.FlagMap flagMap = FlagParser.getParser().parseFlagMessage(message.getPayload());
			setFlagMap(flagMap);
		}
	}

	@Override
	public void sendMessage() {
		// Builds the get-flags request and hands it to the activity with this view; parsed replies
		// arrive through messageReceived.
		EMSMessage flagsMessage = new EMSMessage.Factory(MessageType.MESSAGE_TYPE_FLAGS).withCommand(
				FlagMessage.EMS_GET_FLAGS).withRunningAppId().build();
		// No request is sent when the context was not a MainActivity.
		if (mMainActivity != null) {
			mMainActivity.sendMessage(flagsMessage, this);
		}
	}

	/**
	 * Exactly one of the two containers is visible at a time. This must run after both views have
	 * been looked up in setup.
	 */
	private void setUseTeaserMode (boolean useTeaserMode) {
		this.mUseTeaserMode = useTeaserMode;
		if (mAdapter != null) {
			mAdapter.setTeaserModeActive(useTeaserMode);
		}
		mLinearLayout.setVisibility(useTeaserMode ? View.VISIBLE : View.GONE);
		mListView.setVisibility(useTeaserMode ? View.GONE : View.VISIBLE);
	}

	/**
	 * With no alarms the LinearLayout is made visible even when teaser mode is off, so the
	 * no-flags row shows in either mode.
	 */
	private void setHasAlarms (boolean hasAlarms) {
		if (!hasAlarms) {
			// No alarms to display
			mLinearLayout.removeAllViews();
			mLinearLayout.addView(mNoFlagsView);
			mLinearLayout.setVisibility(View.VISIBLE);
		} else {
			// There are alarms to display
			mLinearLayout.setVisibility(mUseTeaserMode ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Adds up the measured height of every adapter row plus one divider between each pair of rows.
	 * For example, 3 rows of 40 px with 1 px dividers give 120 + 2 = 122. A single row view is
	 * reused across iterations, and it gets layout params on the first pass only.
	 */
	public static void setListViewHeightBasedOnChildren (ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null)
			return;

		// UNSPECIFIED mode means the rows are not limited by the width and are measured at their
		// natural size.
		int desiredWidth = MeasureSpec.makeMeasureSpec(listView.getWidth(), MeasureSpec.UNSPECIFIED);
		int totalHeight = 0;
		View view = null;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			view = listAdapter.getView(i, view, listView);
			if (i == 0) view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			view.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
			totalHeight += view.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/**
	 * Holds one row: the flag type index, the bit number and the text to show.
	 */
	static class FlagDescription {
		final Integer flagType;
		final Integer flagBit;
		String flagText;

		FlagDescription(Integer type, Integer flagBit) {
			this.flagType = type;
			this.flagBit = flagBit;
		}

		FlagDescription(Integer type, Integer flagBit, String description) {
			this.flagType = type;
			this.flagBit = flagBit;
			this.flagText = description;
		}
	}

	static class ViewHolder {
		TextView title;
		TextView description;
	}

	/**
	 * Serves both the ListView and the teaser; in teaser mode its count is capped while
	 * getAbsoluteCount reports every flag.
	 */
	class FlagAdapter extends BaseAdapter {
		private ArrayList<FlagDescription> mFlags = null;
		private boolean mShowTeaser = true;

		public void setFlags (ArrayList<FlagDescription> flags) {
			mFlags = flags;
		}

		@Override
		public int getCount() {
			// With 8 flags this gives 5 in teaser mode and 8 otherwise; with no list set it gives
			// 0.
			return mFlags == null ? 0 : mShowTeaser ? Math.min(TEASER_MAX_FLAGS, mFlags.size()) : mFlags.size();
		}

		public int getAbsoluteCount() {
			return mFlags == null ? 0 : mFlags.size();
		}

		@Override
		public Object getItem (int i) {
			// The index must be below the size of the current list, and the list must have been
			// set.
			return mFlags.get(i);
		}

		@Override
		public long getItemId (int i) {
			return i;
		}

		@Override
		public View getView (int i, View view, ViewGroup group) {
			ViewHolder viewHolder;
			// general ListView optimization code:
			if (view == null) {
				// Passing group supplies the layout params, while false leaves attaching to the
				// ListView or to showTeaser.
				view = mInflater.inflate(R.layout.component_flag_row, group, false);
				assert view != null;
				viewHolder = new ViewHolder();

				viewHolder.title = (TextView) view.findViewById(R.id.title_textview);
				viewHolder.description = (TextView) view.findViewById(R.id.content_textview);
				view.setTag(viewHolder);
				// The row is not clickable, so it does not take taps for itself.
				view.setClickable(false);
				view.setEnabled(false);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			FlagDescription flag = (FlagDescription) getItem(i);
			String title = titleForFlagType(flag.flagType);
			viewHolder.title.setText(title);
			viewHolder.title.setBackgroundColor(getResources()
					.getColor(getWarningLevel(flag.flagType).getColor()));
			// In edit mode the description keeps the text from the layout.
			if (!isInEditMode()) {
				// Not in editing mode, can show flag text
				viewHolder.description.setText(flag.flagText);
			}
			return view;
		}

		public void setTeaserModeActive (boolean teaserMode) {
			mShowTeaser = teaserMode;
		}

		/**
		 * Application and BIOS variants of a kind share one level; any other type maps to OK.
		 */
		private WarningLevel getWarningLevel (int flagType) {
			switch (FlagDefinition.FlagType.getInstanceFromCodeValue(flagType)) {
			case APPLICATION_ALARM:
			case BIOS_ALARM: {
				return WarningLevel.ERROR;
			}
			case APPLICATION_NOTIFICATION:
			case BIOS_NOTIFICATION: {
				return WarningLevel.NOTIFICATION;
			}
			case APPLICATION_WARNING:
			case BIOS_WARNING: {
				return WarningLevel.WARNING;
			}
			default: {
				return WarningLevel.OK;
			}
			}
		}

		private String titleForFlagType (int flagType) {
			// Types not listed below get an empty title.
			String flagTypeString = "";

			switch (FlagDefinition.FlagType.getInstanceFromCodeValue(flagType)) {
			case APPLICATION_ALARM:
			case BIOS_ALARM:
				flagTypeString = getContext().getResources().getString(R.string.flag_alarm);
				break;

			case APPLICATION_NOTIFICATION:
			case BIOS_NOTIFICATION:
				flagTypeString = getContext().getResources().getString(R.string.flag_notification);
				break;

			case APPLICATION_WARNING:
			case BIOS_WARNING:
				flagTypeString = getContext().getResources().getString(R.string.flag_warning);
				break;
			default:
				break;
			}

			return flagTypeString;
		}
	}
}
