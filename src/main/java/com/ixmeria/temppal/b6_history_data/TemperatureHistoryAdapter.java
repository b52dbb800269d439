/*
 * Shows a list of stored temperature readings in a RecyclerView, one row per reading with its
 * clock time and its temperature in the unit passed to the constructor. onCreateViewHolder
 * inflates the row layout, and the holder finds its three text views and sets the unit sign once.
 * onBindViewHolder then fills in the time and value for each position and picks the row
 * background. The unit field is set only in the constructor, so the sign a holder shows and the
 * value it is bound with always use the same unit.
 */
package com.ixmeria.temppal.b6_history_data;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.event.DateFormatCache;
import com.ixmeria.temppal.event.TemperatureConverter;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.service.AppPreferences;

import java.util.List;

public class TemperatureHistoryAdapter extends RecyclerView.Adapter<TemperatureHistoryAdapter.HistoryViewHolder> {

    /**
     * Kept as the caller's list, not a copy; getItemCount and onBindViewHolder read it directly on
     * every call.
     */
    private List<RealmTemperatureData> items;
    private Context context;
    private AppPreferences.TemperatureUnit unit;

    public TemperatureHistoryAdapter(Context context, List<RealmTemperatureData> arrayList, AppPreferences.TemperatureUnit tempUnit) {
        this.context = context;
        this.items = arrayList;
        this.unit = tempUnit;
    }

    @Override
    public TemperatureHistoryAdapter.HistoryViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timetemp, parent, false);
        return new HistoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final TemperatureHistoryAdapter.HistoryViewHolder holder, int position) {

        RealmTemperatureData item = items.get(position);
        // Only the 24-hour time of the record is shown, for example 14:05:09; the date part of the
        // record time is not displayed.
        holder.timeText.setText(DateFormatCache.INSTANCE.formatDate("HH:mm:ss", item.getRecordTime()));
        // The record's centigrade value goes through TemperatureConverter.convert with this
        // adapter's unit, and the result is then formatted as text.
        holder.temperatureText.setText(TemperatureConverter.format(TemperatureConverter.convert(item.getTempInCentigrade(), unit, true)));

        // Each branch sets a background because holders are recycled: a row last drawn as the
        // final item can be rebound to an earlier position and would keep its white fill
        // otherwise. With 5 items, positions 0 to 3 get the separator drawable and position 4 gets
        // plain white.
        if (position != getItemCount() - 1)
            holder.itemView.setBackground(context.getResources().getDrawable(R.drawable.bg_cell_column_with_bottom_seperator));
        else
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Inner, not static, so the constructor can read the adapter's unit field; the views are
     * looked up once per inflated row, and binding reuses them.
     */
    class HistoryViewHolder extends RecyclerView.ViewHolder {

        TextView timeText;
        TextView temperatureText;
        TextView unitText;

        HistoryViewHolder(View itemView) {
            super(itemView);
            timeText = (TextView) itemView.findViewById(R.id.time_textView);
            temperatureText = (TextView) itemView.findViewById(R.id.temperature_textView);
            unitText = (TextView) itemView.findViewById(R.id.history_item_temp_sign);

            // Set here rather than in onBindViewHolder, because the unit cannot change after
            // construction; any unit other than Celsius shows °F.
            String temperatureUnitSymbol;
            if (unit == AppPreferences.TemperatureUnit.Celsius)
                temperatureUnitSymbol = "°C";
            else
                temperatureUnitSymbol = "°F";
            unitText.setText(temperatureUnitSymbol);
        }
    }
}
