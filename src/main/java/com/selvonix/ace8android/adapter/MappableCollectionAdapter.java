/*
 * Backs a list widget with its own copy of Mappable items: count, item and id are answered from
 * that list, and subclasses supply the row views. clearAndAddAll swaps the contents and tells
 * attached views to redraw.
 */
package com.selvonix.ace8android.adapter;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter of {@link Mappable} items.
 */
public abstract class MappableCollectionAdapter extends BaseAdapter {

	/**
	 * Selection in a row's spinner, with the row's item.
	 */
	public interface OnItemSelectedListener {
		void onItemSelected(AdapterView<?> parent, View view, int position, long id, Object mappable);

		void onNothingSelected(AdapterView<?> parent, Object item);
	}

	protected final List<Mappable> items;

	protected MappableCollectionAdapter(List<Mappable> items) {
		// The caller's list is copied, not shared, so changes made to it after construction do not
		// show here until clearAndAddAll is called.
		this.items = new ArrayList<>(items);
	}

	public void clearAndAddAll(List<Mappable> newItems) {
		items.clear();
		items.addAll(newItems);
		// Without this notification the list widget keeps drawing the old rows and count.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so an item's id changes when the list is replaced or
		// reordered.
		return position;
	}
}
