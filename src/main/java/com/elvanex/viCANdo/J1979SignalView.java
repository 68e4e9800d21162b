/*
 * Table of live signal values with one row per signal, holding its name, label and value.
 * updateSignals only rewrites value text while every name in the list is already in view_map. Any
 * new name causes a full rebuild from the list, and an empty list empties the table.
 */
package com.elvanex.viCANdo;

import android.content.Context;
import android.util.Log;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.elvanex.diagnos.PIDDisplayInfo;

import java.util.HashMap;
import java.util.List;

public class J1979SignalView extends TableLayout {

    /**
     * Maps a signal name to its value TextView. With duplicate names, the map keeps the last row's
     * view.
     */
    HashMap<String, TextView>   view_map;

    public J1979SignalView(Context context) {
        super(context);
        view_map = new HashMap<>();
        setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
    }

    void updateSignals(List<PIDDisplayInfo> display_info_list) {
        if (display_info_list.isEmpty()) {
            view_map.clear();
            removeAllViews();
            return;
        }

        // Rows for signals that have left the list stay until a rebuild. A rebuild happens only
        // when a new name appears or the list is empty.
        for (PIDDisplayInfo dp_i : display_info_list) {
            TextView val_text_view = view_map.get(dp_i.signal_name);
            if (val_text_view == null) {
                // Values already written in this pass are redrawn by the rebuild anyway.
                buildViewMap(display_info_list);
                return;
            }

            val_text_view.setText(dp_i.value);
        }
    }

    /**
     * Drops all rows and map entries, then adds one row per list entry in list order.
     */
    void buildViewMap(List<PIDDisplayInfo> display_info_list) {

        removeAllViews();
        view_map.clear();

        // One instance of each params object is shared by every row and cell.
        TableRow.LayoutParams   tr_params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        tr_params.setMargins(5,0,5,0);
        TableLayout.LayoutParams   tl_params = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);

        for (PIDDisplayInfo dp_i : display_info_list) {

            TableRow signal_row = new TableRow(getContext());
            signal_row.setLayoutParams(tl_params);

            TextView name_text_view = new TextView(getContext());
            name_text_view.setText(dp_i.signal_name);
            name_text_view.setLayoutParams(tr_params);
            signal_row.addView(name_text_view);

            TextView unit_text_view = new TextView(getContext());
            unit_text_view.setText(dp_i.label);
            unit_text_view.setLayoutParams(tr_params);
            signal_row.addView(unit_text_view);

            TextView val_text_view = new TextView(getContext());
            val_text_view.setText(dp_i.value);
            val_text_view.setLayoutParams(tr_params);
            signal_row.addView(val_text_view);
            
            view_map.put(dp_i.signal_name, val_text_view);

            Log.d("TABLE", " add row " + signal_row);
            addView(signal_row);
        }
    }
}
