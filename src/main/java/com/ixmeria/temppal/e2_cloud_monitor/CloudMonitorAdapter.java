/*
 * Shows each monitored user as a card in a RecyclerView, with temperature, alert limits,
 * connection and battery state, address and a cached profile picture. The constructor keeps the
 * caller's list object, and onItemMove swaps entries in it, so dragging reorders the caller's list
 * directly. Card clicks pass the user at the card's current position to the Listener, except the
 * temperature view, which flips that user's unit in TemperatureUnitStore and redraws every card.
 * reorderMode switches each card between its readout panel and its remove and drag controls.
 * Profile image loads are held in a CompositeSubscription that is cancelled when the adapter is
 * detached from its RecyclerView.
 */
package com.ixmeria.temppal.e2_cloud_monitor;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.a1_reader_account_dashboard.DashboardItemTouchCallback;
import com.ixmeria.temppal.e4_monitor_account.TemperatureUnitStore;
import com.ixmeria.temppal.event.CacheHelper;
import com.ixmeria.temppal.event.TemperatureConverter;
import com.ixmeria.temppal.model.MonitorKiiUser;
import com.ixmeria.temppal.model.TempResourceModel;
import com.ixmeria.temppal.service.AppPreferences.TemperatureUnit;
import com.ixmeria.temppal.view.TemperatureView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import rx.Subscriber;
import rx.subscriptions.CompositeSubscription;

/**
 * Implements ItemMoveListener so a drag callback can report each move here; setListener must be
 * called before any click or move reaches the adapter, because the handlers call listener without
 * a null check.
 */
public class CloudMonitorAdapter extends RecyclerView.Adapter implements DashboardItemTouchCallback.ItemMoveListener {

    /**
     * Callbacks the host supplies through setListener; each one receives the user found at the
     * clicked card's adapter position when the click happens.
     */
    public interface Listener {

        void onUserClick(MonitorKiiUser user);

        /**
         * The position is passed along with the user so the host can remove that entry and notify
         * the adapter of that one row.
         */
        void onRemoveClick(MonitorKiiUser user, int position);

        void onLocationClick(MonitorKiiUser user);

        void onOrderChanged();

    }

    /**
     * Given in the constructor; the reorder button hands its holder to it on touch-down so the
     * host can start dragging that card.
     */
    public interface DragStartListener {

        void onStartDrag(RecyclerView.ViewHolder viewHolder);

    }

    /**
     * Inner, not static, so its click handlers read the adapter's users, listener and context; as
     * an ElevationListener it raises the card while it is dragged and lowers it afterwards.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements DashboardItemTouchCallback.ElevationListener {
        TextView accountText;
        ImageView profileImage;
        ImageView connectionImage;
        ImageView batteryImage;
        ImageView alertImage;
        ImageView profileMask;
        RelativeLayout locationLayout;
        TextView locationText;
        TextView highestTempText;
        TextView lowestTempText;
        TextView highestUnitText;
        TextView lowestUnitText;
        TemperatureView tempView;
        LinearLayout cardLayout;
        LinearLayout rightLayout;
        ImageButton removeButton;
        ImageButton reorderButton;

        CardView cardView;

        public ViewHolder(View itemView) {
            super(itemView);
            accountText = itemView.findViewById(R.id.item_cloud_user_account);
            profileImage = itemView.findViewById(R.id.item_cloud_user_profile_imageView);
            connectionImage = itemView.findViewById(R.id.item_cloud_connection_status_imageview);
            batteryImage = itemView.findViewById(R.id.item_cloud_battery_image);
            alertImage = itemView.findViewById(R.id.item_cloud_alert_image_view);
            profileMask = itemView.findViewById(R.id.item_cloud_user_profile_mask_image);
            locationLayout = itemView.findViewById(R.id.item_cloud_location_layout);
            locationText = itemView.findViewById(R.id.item_cloud_account_location_text);
            highestTempText = itemView.findViewById(R.id.item_cloud_highest_temperature);
            lowestTempText = itemView.findViewById(R.id.item_cloud_lowest_temperature);
            highestUnitText = itemView.findViewById(R.id.item_cloud_highest_temp_unit);
            lowestUnitText = itemView.findViewById(R.id.item_cloud_lowest_temp_unit);
            tempView = itemView.findViewById(R.id.item_cloud_temp_view);
            cardLayout = itemView.findViewById(R.id.item_cloud_card_layout);
            rightLayout = itemView.findViewById(R.id.item_cloud_right_layout);
            removeButton = itemView.findViewById(R.id.item_cloud_remove_imageButton);
            reorderButton = itemView.findViewById(R.id.item_cloud_reorder_imageButton);
            cardView = itemView.findViewById(R.id.item_cloud_card_view);

            // Sets the default picture once at creation, so a new card shows the placeholder
            // before its first bind.
            CacheHelper.INSTANCE.loadResourceImage(context, R.drawable.user_default_image, profileImage);

            profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each handler returns early when getAdapterPosition() is NO_POSITION (-1), since
                    // users.get(-1) would throw IndexOutOfBoundsException.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION ) {
                        return;
                    }
                    listener.onUserClick(users.get(getAdapterPosition()));
                }
            });

            locationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION ) {
                        return;
                    }
                    listener.onLocationClick(users.get(getAdapterPosition()));
                }
            });

            tempView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION ) {
                        return;
                    }
                    // The unit is stored per login name, and notifyDataSetChanged redraws every
                    // card because bindViewHolder reads that unit for both the temperature view
                    // and the alert limits.
                    MonitorKiiUser user = users.get(getAdapterPosition());
                    TemperatureUnitStore.INSTANCE.toggleFahrenheit(user.getLoginName());
                    notifyDataSetChanged();
                }
            });

            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION ) {
                        return;
                    }
                    listener.onRemoveClick(users.get(getAdapterPosition()), getAdapterPosition());
                }
            });

            reorderButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_DOWN starts the drag; returning true for every event marks all
                    // touches on the button as handled by this listener.
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        dragStartListener.onStartDrag(ViewHolder.this);
                    }
                    return true;
                }
            });
        }

        @Override
        public void liftCard() {
            // While dragged the card is raised to elevation 15 with a ceiling of 30; dropCard
            // returns both values to 6.
            cardView.setMaxCardElevation(30);
            cardView.setCardElevation(15);
        }

        @Override
        public void dropCard() {
            cardView.setMaxCardElevation(6);
            cardView.setCardElevation(6);
        }
    }

    private Listener listener;

    private DragStartListener dragStartListener;

    /**
     * The same object as the list given to the constructor, so the caller must pass an ArrayList
     * or the cast there throws ClassCastException.
     */
    private ArrayList<MonitorKiiUser> users = new ArrayList<>();

    private boolean reorderMode = false;

    private final Context context;

    /**
     * US locale keeps the decimal separator a dot, and the pattern "00.0" pads to two integer
     * digits and one decimal, for example 5.0 becomes "05.0" and 37.46 becomes "37.5".
     */
    private DecimalFormat temperatureFormat;

    /**
     * Collects one profile-image subscription per bind; they are all released together in
     * onDetachedFromRecyclerView.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    public CloudMonitorAdapter(Context context, List<MonitorKiiUser> list, DragStartListener dragStartListener) {
        this.context = context;
        users = (ArrayList<MonitorKiiUser>)list;
        this.dragStartListener = dragStartListener;

        temperatureFormat = (DecimalFormat) DecimalFormat.getNumberInstance(Locale.US);
        temperatureFormat.applyPattern("00.0");
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cloud_dashboard, parent, false);

        return new ViewHolder(v);
    }

    public void bindViewHolder(ViewHolder holder, int position) {
        MonitorKiiUser user = users.get(position);
        holder.accountText.setText(users.get(position).getDisplayName());

        // The temperature view gets the raw reading together with this user's own unit from
        // TemperatureUnitStore.
        holder.tempView.setTemperature(user.getTemperature(), TemperatureUnitStore.INSTANCE.getUnit(user.getLoginName()));
        holder.locationText.setText(user.getAddress());

        bindAlerts(holder, user);

        // A connected user gets a green light and a battery level from the reported voltage; a
        // disconnected user gets a gray light and the battery icon hidden.
        if (user.isConnect()) {
            holder.connectionImage.setImageResource(R.drawable.ic_connectlight_green);
            TemperatureConverter.setBatteryLevel(user.getVoltage(), holder.batteryImage);
        } else {
            holder.connectionImage.setImageResource(R.drawable.ic_connectlight_gray);
            holder.batteryImage.setVisibility(View.INVISIBLE);
        }

        TempResourceModel tempResModel;
        // The first argument to forTemperature is true when the user has no latest record time;
        // the returned model supplies the text colour, the card background and the profile mask.
        if (user.getLatestTempDataRecordTime() == null) {
            tempResModel = TemperatureConverter.forTemperature(true, user.getTemperature());
        } else {
            tempResModel = TemperatureConverter.forTemperature(false, user.getTemperature());
        }
        holder.tempView.setTempTextColor(context.getResources().getColor(tempResModel.tempColorResId));
        holder.cardLayout.setBackgroundResource(tempResModel.tempFlowResId);
        holder.profileMask.setImageResource(tempResModel.maskResId);

        // Resetting to the placeholder before the async load keeps a recycled card from showing
        // the previous user's picture until this user's cached file arrives.
        CacheHelper.INSTANCE.loadResourceImage(context, R.drawable.user_default_image, holder.profileImage);
        // Looks up "<loginName>_profile.jpg" under the login name in the cache; each emitted File
        // is drawn into this holder's profile image.
        subscriptions.add(CacheHelper.INSTANCE.loadCachedFile(context,
                user.getLoginName(),
                user.getLoginName() + "_profile.jpg")
                .subscribe(new Subscriber() {

                    void bindProfile(File file) {
                        CacheHelper.INSTANCE.loadFileImage(context, file, holder.profileImage);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // NoSuchElementException is ignored, which leaves the placeholder in
                        // place; any other error is only printed.
                        if (e instanceof NoSuchElementException) {
                            return;
                        }
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Object o) {
                        bindProfile((File)o);
                    }

                }));

        // In reorder mode the readout panel is hidden and the drag and remove buttons are shown;
        // otherwise the reverse.
        if (reorderMode) {
            holder.rightLayout.setVisibility(View.GONE);
            holder.reorderButton.setVisibility(View.VISIBLE);
            holder.removeButton.setVisibility(View.VISIBLE);
        } else {
            holder.rightLayout.setVisibility(View.VISIBLE);
            holder.reorderButton.setVisibility(View.GONE);
            holder.removeButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindViewHolder((ViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }


    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // An unsubscribed CompositeSubscription immediately unsubscribes anything added to it
        // later, so a fresh one is created for loads after a reattach.
        subscriptions.unsubscribe();
        subscriptions = new CompositeSubscription();
    }

    /**
     * The alert icon is yellow when either limit is enabled; both limits are converted to this
     * user's unit and formatted with temperatureFormat, and a disabled limit shows "--.-".
     */
    private void bindAlerts(ViewHolder holder, MonitorKiiUser user) {

        if (user.isHighAlertEnable() || user.isLowAlertEnable()) {
            holder.alertImage.setImageResource(R.drawable.ic_alert_yellow_s);
        } else {
            holder.alertImage.setImageResource(R.drawable.ic_alert_gray_l);
        }

        // The same unit suffix goes under both limits, taken from the per-user unit rather than a
        // global setting.
        String tempUnit;
        if (TemperatureUnitStore.INSTANCE.getUnit(user.getLoginName()) == TemperatureUnit.Celsius)
            tempUnit = "°C";
        else
            tempUnit = "°F";
        holder.highestUnitText.setText(tempUnit);
        holder.lowestUnitText.setText(tempUnit);

        if (user.isHighAlertEnable()) {
            holder.highestTempText.setText(temperatureFormat.format(
                    TemperatureConverter.convert(user.getHighTemp(), TemperatureUnitStore.INSTANCE.getUnit(user.getLoginName()), true)));
        } else {
            holder.highestTempText.setText("--.-");
        }

        if (user.isLowAlertEnable()) {
            holder.lowestTempText.setText(temperatureFormat.format(
                    TemperatureConverter.convert(user.getLowTemp(), TemperatureUnitStore.INSTANCE.getUnit(user.getLoginName()), true)));
        } else {
            holder.lowestTempText.setText("--.-");

        }

    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Collections.swap exchanges only the two entries, so a move from 1 to 2 in [A,B,C] gives
        // [A,C,B]; the list and the animated move agree when each call covers one step.
        Collections.swap(users, fromPosition, toPosition);
        notifyItemMoved(fromPosition,toPosition);
        // The host is told after every single step, not once when the drag ends.
        listener.onOrderChanged();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * A full refresh is needed because every card's visible controls depend on this flag.
     */
    public void setReorderMode(boolean reorderMode) {
        this.reorderMode = reorderMode;
        notifyDataSetChanged();
    }

    public boolean isReorderMode() {
        return reorderMode;
    }
}
