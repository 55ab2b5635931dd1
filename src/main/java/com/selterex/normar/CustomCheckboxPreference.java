/*
 * A checkbox preference that passes all four constructors straight to the support library base
 * class, then turns off single-line mode on the title view at bind time so that long titles wrap.
 */
package com.selterex.normar;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		// let the title wrap over several lines
		TextView textView = (TextView) holder.findViewById(android.R.id.title);
		// The bound layout may have no view with the platform title id, and then the title is left
		// as the base class bound it.
		if (textView != null) {
			textView.setSingleLine(false);
		}
	}
}
