/*
 * Inflates view_trap_receiver rows for a list of TrapReceiver and fills in the title, IP address
 * and community of each receiver. Both editable fields of every row get the same four listeners
 * that were passed to the constructor.
 */
package com.selvonix.ace8android.adapter.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.intergration.OnDoneListener;
import com.selvonix.ace8android.intergration.OnImeBackListener;
import com.selvonix.ace8android.message.parser.TrapReceiver;
import com.selvonix.ace8android.view.commonViews.CustomEditText;
import com.selvonix.ace8android.view.commonViews.OnTextChangedListener;

import java.util.List;

/**
 * Rows of SNMP trap receivers: the title, and the IP address and community as editable fields that
 * report their edits to the given listeners.
 */
public class TrapReceiverAdapter extends ArrayAdapter<TrapReceiver> {

	private final OnTextChangedListener onTextChangedListener;
	private final OnDoneListener onDoneListener;
	private final OnImeBackListener onImeBackListener;
	private final View.OnFocusChangeListener onFocusChangeListener;

	public TrapReceiverAdapter(Context context, List<TrapReceiver> receivers, OnTextChangedListener onTextChangedListener,
			OnDoneListener onDoneListener, OnImeBackListener onImeBackListener,
			View.OnFocusChangeListener onFocusChangeListener) {
		// The layout id goes to ArrayAdapter as well, but getView below inflates the row itself
		// and does not call the superclass.
		super(context, R.layout.view_trap_receiver, receivers);
		this.onTextChangedListener = onTextChangedListener;
		this.onDoneListener = onDoneListener;
		this.onImeBackListener = onImeBackListener;
		this.onFocusChangeListener = onFocusChangeListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its views, and the title and both fields are set again below.
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.view_trap_receiver, parent, false);
		TrapReceiver receiver = getItem(position);
		((TextView) row.findViewById(R.id.trap_receiver_title)).setText(receiver.getTitle());
		// The casts need these ids to be CustomEditText views in the layout; any other view type
		// throws ClassCastException.
		bindField((CustomEditText) row.findViewById(R.id.trap_receiver_ip), receiver.getIp());
		bindField((CustomEditText) row.findViewById(R.id.trap_receiver_community), receiver.getCommunity());
		return row;
	}

	private void bindField(CustomEditText field, String text) {
		// Listeners are attached again on each bind, but they are the same instances every time,
		// so a recycled field keeps the same wiring.
		field.setText(text);
		field.setOnTextChangedListener(onTextChangedListener);
		field.setOnDoneListener(onDoneListener);
		field.showDoneKey();
		field.setOnImeBackListener(onImeBackListener);
		field.setOnFocusChangeListener(onFocusChangeListener);
	}
}
