/*
 * Supplies the rows of SettingResolutionActivity's list and handles taps on it. Each row shows a
 * size from the activity's resolutionSizes, with a marker drawable that differs for the row at
 * selectedIndex. A tap moves selectedIndex, redraws the rows and saves the chosen width and height
 * to Prefs, which the activity reads to preselect a row next time.
 */
package com.syrovan.ipai.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syrovan.ipai.R;
import com.syrovan.ipai.util.Prefs;

final class ResolutionListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
{	
	final SettingResolutionActivity activity;
	
	ResolutionListAdapter(SettingResolutionActivity activity)
	{
		this.activity = activity;
	}

	public final int getCount() 
	{
		return activity.resolutionSizes.size();
	}

	public final Object getItem(int position) 
	{
		return null;
	}

	public final long getItemId(int position) 
	{
		return position;
	}

	public final View getView(int position, View convertView, ViewGroup parent) 
	{
		ResolutionViewHolder holder = null;
		// A new row is inflated with a ResolutionViewHolder kept in its tag; recycled rows reuse
		// that holder and skip findViewById.
		if(convertView == null)
		{
			convertView = View.inflate(activity, R.layout.item_resolution, null);
			holder = new ResolutionViewHolder(this);
			holder.nameText = ((TextView)convertView.findViewById(R.id.tv_resolution));
			convertView.setTag(holder);
		}
		else
		{
			holder = (ResolutionViewHolder) convertView.getTag();
		}
		// For example, a 1280 by 720 size is shown as "1280x720".
		holder.nameText.setText(activity.resolutionSizes.get(position).width + "x" 
				+ activity.resolutionSizes.get(position).height);
		if(position == activity.selectedIndex)
		{
			holder.nameText.setCompoundDrawablesWithIntrinsicBounds(null, null, 
					activity.getResources().getDrawable(R.drawable.setting_resolution_select_press), null);
		}
		else
		{
			holder.nameText.setCompoundDrawablesWithIntrinsicBounds(null, null, 
					activity.getResources().getDrawable(R.drawable.setting_resolution_select_nor), null);
		}
		return convertView;
	}

	public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
	{
		activity.selectedIndex = position;
		// Redrawing moves the marker from the old row to the tapped one.
		notifyDataSetChanged();
		
		Prefs.putInt("width", activity.resolutionSizes.get(position).width);
		Prefs.putInt("height", activity.resolutionSizes.get(position).height);
	}
}
