/*
 * Builds each list row from a Mappable item by walking the parallel from and to arrays, putting
 * each column value into the view with the matching id, either as text or as a Spinner selection.
 * Every Spinner shares the one adapter given to registerSpinner, and its selection events are
 * passed on to the listener together with the row's item. registerSpinner must be called before a
 * row holding a Spinner is shown, since bindSpinner reads that adapter's count.
 */
package com.selvonix.ace8android.adapter.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.selvonix.ace8android.adapter.Mappable;
import com.selvonix.ace8android.adapter.MappableCollectionAdapter;

import java.util.List;

/**
 * Shows each item in a row layout: the value of column from[i] goes into the view to[i], as text
 * in a TextView or as the selected entry of a Spinner, whose choices come from the registered
 * spinner adapter.
 */
public class MappableListAdapter extends MappableCollectionAdapter {

	private final LayoutInflater inflater;
	private final int rowLayout;
	/**
	 * Parallel with to: from[i] is shown in the view whose id is to[i], so to must be at least as
	 * long as from.
	 */
	private final String[] from;
	private final int[] to;
	private SpinnerAdapter spinnerAdapter;
	private OnItemSelectedListener spinnerOnItemSelectedListener;

	public MappableListAdapter(Context context, int rowLayout, String[] from, int[] to, List<Mappable> items) {
		super(items);
		this.inflater = LayoutInflater.from(context);
		this.rowLayout = rowLayout;
		this.from = from;
		this.to = to;
	}

	public void registerSpinner(SpinnerAdapter spinnerAdapter) {
		this.spinnerAdapter = spinnerAdapter;
	}

	public void setSpinnerOnItemSelectedListener(OnItemSelectedListener listener) {
		this.spinnerOnItemSelectedListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; each mapped view is set again below, so it never keeps
		// the previous item's values.
		View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
		final Mappable item = items.get(position);
		for (int i = 0; i < from.length; i++) {
			View view = row.findViewById(to[i]);
			Object value = item.get(from[i]);
			// An id not found in the row gives null, which matches neither check, and views that
			// are neither Spinner nor TextView are also left alone.
			if (view instanceof Spinner) {
				bindSpinner((Spinner) view, value, item);
			} else if (view instanceof TextView) {
				((TextView) view).setText(String.valueOf(value));
			}
		}
		return row;
	}

	private void bindSpinner(Spinner spinner, Object value, final Mappable item) {
		// The old listener holds the item the recycled row showed before, so it is removed before
		// the adapter and selection change and replaced afterwards.
		spinner.setOnItemSelectedListener(null);
		spinner.setAdapter(spinnerAdapter);
		for (int i = 0; i < spinnerAdapter.getCount(); i++) {
			// Values are compared as text, so a value 3 selects an entry "3"; if several entries
			// match, the last one wins, and if none matches no selection is set here.
			if (String.valueOf(spinnerAdapter.getItem(i)).equals(String.valueOf(value))) {
				spinner.setSelection(i, false);
			}
		}
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The outer listener is read at each event, so one set after the rows were bound
				// still receives events.
				if (spinnerOnItemSelectedListener != null) {
					spinnerOnItemSelectedListener.onItemSelected(parent, view, position, id, item);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				if (spinnerOnItemSelectedListener != null) {
					spinnerOnItemSelectedListener.onNothingSelected(parent, item);
				}
			}
		});
	}
}
