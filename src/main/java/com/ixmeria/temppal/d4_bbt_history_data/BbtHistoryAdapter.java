/*
 * Displays daily temperature readings as RecyclerView rows, each showing the reading's dateId and
 * its temperature in a unit fixed when the adapter is built. The adapter keeps the caller's list
 * object, so its owner can refill that same list and call notifyDataSetChanged to redraw the rows.
 */
package com.ixmeria.temppal.d4_bbt_history_data;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.event.TemperatureConverter;
import com.ixmeria.temppal.service.AppPreferences;
import com.ixmeria.temppal.model.realm_model.RealmBbtData;

import java.util.List;

public class BbtHistoryAdapter extends RecyclerView.Adapter<BbtHistoryAdapter.HistoryItemViewHolder> {
    private AppPreferences.TemperatureUnit tempUnit;
    private Context context;
    private List<RealmBbtData> dataList;

    public BbtHistoryAdapter(Context context, List<RealmBbtData> dataList, AppPreferences.TemperatureUnit tempUnit) {
        this.context = context;
        this.dataList = dataList;
        this.tempUnit = tempUnit;
    }

    @Override
    public HistoryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_timetemp, parent, false);
        return new HistoryItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HistoryItemViewHolder holder, int position) {
        RealmBbtData data = dataList.get(position);

        holder.timeText.setText(data.getDateId());
        // The stored reading is converted to tempUnit first, and the resulting number is then
        // turned into the text shown in the row.
        holder.temperatureText
                .setText(TemperatureConverter.formatTemperature(TemperatureConverter
                        .convert(data.getTempInCentigrade(), tempUnit, false)));
        //当没走到最底部的时候，这里会加上一个下边线
        if (position != getItemCount() - 1) {
            // Every row but the last gets the separator drawable. Both branches set a background
            // because row views are recycled, and a view keeps whatever background its previous
            // binding gave it.
            holder.itemView
                    .setBackground(context.getResources().getDrawable(R.drawable.bg_cell_column_with_bottom_seperator));
        }else {
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.white));

        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class HistoryItemViewHolder extends RecyclerView.ViewHolder {
        TextView timeText;
        TextView temperatureText;
        TextView signText;

        HistoryItemViewHolder(View itemView) {
            super(itemView);
            timeText = (TextView) itemView.findViewById(R.id.time_textView);
            temperatureText = (TextView) itemView.findViewById(R.id.temperature_textView);
            signText = (TextView) itemView.findViewById(R.id.history_item_temp_sign);

            // The unit sign depends only on the adapter-wide tempUnit, so it is set once per
            // holder here rather than on every bind. The inner class reads the enclosing adapter's
            // field, which is fixed at construction.
            String s = tempUnit == AppPreferences.TemperatureUnit.Celsius ? "°C"
                    : "°F";
            signText.setText(s);

        }
    }
}
