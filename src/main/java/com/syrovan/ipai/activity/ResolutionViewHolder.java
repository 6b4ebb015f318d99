package com.syrovan.ipai.activity;

import android.widget.TextView;

/**
 * Caches a row's text view to avoid repeated findViewById calls.
 */
final class ResolutionViewHolder
{
	TextView nameText;
	final ResolutionListAdapter adapter;
	
	/**
	 * Reached only through the constructor that takes a byte.
	 */
	private ResolutionViewHolder(ResolutionListAdapter adapter)
	{
		this.adapter = adapter;
	}
	
	ResolutionViewHolder(ResolutionListAdapter adapter, byte anonymous) 
	{
		this(adapter);
	}
}
