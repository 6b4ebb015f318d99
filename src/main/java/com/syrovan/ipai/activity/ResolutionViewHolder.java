/*
 * Caches a resolution row's text view so a recycled row needs no new lookup.
 */
package com.syrovan.ipai.activity;

import android.widget.TextView;

final class ResolutionViewHolder
{
	TextView nameText;
	final ResolutionListAdapter adapter;
	
	ResolutionViewHolder(ResolutionListAdapter adapter)
	{
		this.adapter = adapter;
	}
}
