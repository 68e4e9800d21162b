/*
 * Fills session list rows, each showing a session's name, its recording date and time, its size in
 * a readable unit and its length when known. Rows are reused through a holder stored in each
 * view's tag.
 */
package com.elvanex.viCANdo;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * Adapter for sessions list UI
 *
 */
public class SessionListAdapter extends ArrayAdapter<SessionData> {

	public SessionListAdapter(Context context) {
		super(context, R.layout.session_row_layout);
	}	
	
	/**
	 * Caches a row's child views so a recycled row needs no findViewById calls.
	 */
	static class ViewHolder {
		public ImageView session_icon;
		public TextView session_name;
		public TextView session_date_time;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convert_view, ViewGroup parent) {
		// The cast requires the adapter to be created with an Activity context, which supplies the
		// layout inflater and the locale date and time formats.
		Activity context = (Activity)getContext();
		
		View row_view = convert_view;

		// reuse views
		if (row_view == null) {
			LayoutInflater inflator = context.getLayoutInflater();
			// Inflated without a parent so the list attaches it; only newly inflated rows get a
			// holder, and reused rows already carry one in their tag.
			row_view = inflator.inflate(R.layout.session_row_layout, null);
			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.session_icon = (ImageView) row_view.findViewById(R.id.session_icon);
			viewHolder.session_name = (TextView) row_view.findViewById(R.id.session_name);
			viewHolder.session_date_time = (TextView) row_view.findViewById(R.id.session_date_time);
			row_view.setTag(viewHolder);
		}

		// fill data
		ViewHolder holder = (ViewHolder) row_view.getTag();
		SessionData session_data = getItem(position);
		
		DecimalFormat df = new DecimalFormat("##.##");
		
		double size_in_bytes = session_data.getSizeInBytes();
		double size_in_gb = size_in_bytes/(1024 * 1024 * 1024);
		double size_in_mb = size_in_bytes/(1024 * 1024);
		double size_in_kb = size_in_bytes/1024;
		
		String size_text;
		// Units are powers of 1024, and a unit is chosen only when the size is strictly above one
		// of it: 1,572,864 bytes gives "1.5Mb", while exactly 1024 bytes gives "1024 bytes".
		if (size_in_gb > 1) {
			size_text = df.format(size_in_gb) + "Gb";
		} else if (size_in_mb > 1) {
			size_text = df.format(size_in_mb) + "Mb";
		} else if (size_in_kb > 1) {
			size_text = df.format(size_in_kb) + "Kb";
		} else {
			size_text = session_data.getSizeInBytes() + " bytes";
		}
		
		String session_name = session_data.getName().trim();
		if (session_name.isEmpty()) {
			session_name = "<un-named session>";
		}
		
		holder.session_name.setText(session_name);
		String session_descr = "Recorded at " + 
								 DateFormat.getDateFormat(context).format(session_data.getDateTime().getTime()) +
								 " - " +
								 DateFormat.getTimeFormat(context).format(session_data.getDateTime().getTime()) +
								 " - " +
								 size_text;
		String time_length_descr = session_data.getTimeLengthInfo();
		if (!time_length_descr.isEmpty()) {
			session_descr += " (" + time_length_descr + ")";
		}
		holder.session_date_time.setText(session_descr);
		
		return row_view;
	}
}
