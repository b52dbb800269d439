/*
 * Shows one card per RealmKiiUser on the dashboard and turns taps on each card into actions.
 * bindItem fills a card from the user record and, when BleManager reports a connected wrapper for
 * the user's login name, from its live temperature, battery voltage and connection state. A
 * notification count stream keeps a per-user badge cache. Reordering arrives from
 * DashboardItemTouchCallback through onItemMove, while removal, saving the order and pairing are
 * handed to a DashboardListener. The Bluetooth tap stores selectedPosition so the pairing
 * chooser's callbacks know which user to pair.
 */
package com.ixmeria.temppal.a1_reader_account_dashboard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.b1_reader_account.ReaderAccountActivity;
import com.ixmeria.temppal.c3_alert.AlertActivity;
import com.ixmeria.temppal.d.ImageSourceDialog;
import com.ixmeria.temppal.event.CacheHelper;
import com.ixmeria.temppal.event.TemperatureConverter;
import com.ixmeria.temppal.model.BluetoothGattWrapper;
import com.ixmeria.temppal.model.TempResourceModel;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.service.BleManager;
import com.ixmeria.temppal.service.RealmDataStore;
import com.ixmeria.temppal.view.DashboardCardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DashboardAdapter extends RecyclerView.Adapter
        implements DashboardItemTouchCallback.ItemMoveListener, ImageSourceDialog.ImagePickerListener {

    private final Context context;
    /**
     * The caller's list object itself; onItemMove reorders it in place and every click handler
     * indexes it by adapter position.
     */
    private ArrayList<RealmKiiUser> items;
    /**
     * Set by DashboardAdapterMembersInjector; bindItem and every click handler use it.
     */
    BleManager connectionManager;
    /**
     * Last known notification count per login name; bindItem shows the cached value, or 0 when
     * none, before a fresh count arrives.
     */
    private HashMap<String, Integer> badgeCounts = new HashMap<>();
    /**
     * While true, cards with a connected wrapper keep the blue profile mask set in bindItem
     * instead of the temperature-based one; enterEditMode sets it and exitEditMode clears it.
     */
    private boolean maskVisible = false;
    private boolean editMode = false;
    /**
     * Index of the last card whose Bluetooth control was tapped; onFirstSelected and
     * onSecondSelected read it, and it starts at 0.
     */
    private int selectedPosition = 0;

    private DragStartListener dragStartListener;

    private DashboardListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates DashboardViewHolder.
        bindItem((DashboardViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDashboardViewHolder(parent, viewType);
    }

    DashboardAdapter(Context context, List<RealmKiiUser> items, DragStartListener dragStartListener) {
        this.context = context;
        // Callers must pass an ArrayList; any other List type throws ClassCastException here.
        this.items = (ArrayList<RealmKiiUser>) items;
        this.dragStartListener = dragStartListener;
        // Injection runs last in the constructor; connectionManager cannot be used before this
        // call returns.
        MyApp.getAppComponent().inject(this);
    }

    public DashboardViewHolder createDashboardViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_item_dashboard, parent, false);
        return new DashboardViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void bindItem(final DashboardViewHolder holder, int position) {
        final RealmKiiUser user = items.get(position);
        // A non-null wrapper means BleManager has a connected device for this user; null selects
        // the gray, zero-temperature, disconnected rendering below.
        BluetoothGattWrapper wrapper = connectionManager.findConnectedWrapper(user.getLoginName());
        TempResourceModel resourceModel;
        if (wrapper != null) {
            holder.card.setTemperature(wrapper.getLatestTempInCentigrade(), user.getUserPreferDegree());
            holder.card.setBackgroundImage(R.drawable.tempflow_blue);
            holder.card.setPhotoMask(R.drawable.profilemask_blue_l);
            TemperatureConverter.setBatteryLevel(wrapper.getVoltage(), holder.card.getBatteryImage());
            holder.card.setBluetoothConnected(true);
            holder.card.setConnectionState(true, wrapper.getState());

            // forTemperature gets false here and true in the disconnected branch; the returned
            // model supplies the mask, background and text colour applied after the branches.
            resourceModel = TemperatureConverter.forTemperature(false, wrapper.getLatestTempInCentigrade());
        } else {
            holder.card.setTemperature(0.0, user.getUserPreferDegree());
            holder.card.setBackgroundImage(R.drawable.tempflow_gray);
            TemperatureConverter.setBatteryLevel(1000.0, holder.card.getBatteryImage());
            holder.card.setBluetoothConnected(false);
            holder.card.setConnectionState(false, BluetoothGattWrapper.CONNECTION_STATE.INIT);


            resourceModel = TemperatureConverter.forTemperature(true, 0.0);
        }

        holder.card.setModeImage(user.getScenarioMode());
        holder.card.setCloudImageVisible(user.isCloudComputingFunctionEnable());  // Cloud Image
        holder.card.setUserName(user.getDisplayName());
        holder.card.setUserProfileImage(user);
        holder.card.setAlertTempView(user);

        // Worked cases: outside edit mode the mask always comes from resourceModel; in edit mode
        // with a connected wrapper the blue mask from the connected branch is kept; in edit mode
        // without a wrapper resourceModel's mask is used.
        if (!maskVisible || wrapper == null) holder.card.setPhotoMask(resourceModel.maskResId);

        // This replaces the background set in either branch, so the final background always comes
        // from resourceModel.
        holder.card.setBackgroundImage(resourceModel.tempFlowResId);
        holder.card.setTempTextColor(context.getResources().getColor(resourceModel.tempColorResId));

        Integer count = badgeCounts.get(user.getLoginName());
        // The cached count is shown first; a missing entry shows 0.
        holder.card.setBadgeCount(count != null ? count : 0);

        holder.card.setRemoveButtonListener(new DashboardCardView.RemoveListener() {
            @Override
            public void onRemoveClicked() {
                // The position is read at click time because the one passed to bindItem goes stale
                // after moves or removals.
                int position = holder.getLayoutPosition();
                DashboardAdapter.this.removeItem(position);
            }

            @Override
            public void onReorderTouch(MotionEvent event) {
                // Only ACTION_DOWN starts a drag, so touching the reorder control begins dragging
                // at once.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    dragStartListener.startDrag(holder);
                }
            }
        });

        // Each bind subscribes again, and results may arrive after the holder has been recycled
        // for another user, which updateBadge checks for.
        CacheHelper.INSTANCE.countNotifications(user.getLoginName()).subscribe(new rx.Subscriber() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(final Throwable e) {
                // On error the cache records 0, but the card keeps whatever it already showed.
                badgeCounts.put(user.getLoginName(), 0);
            }

            @Override
            public void onNext(Object o) {
                updateBadge((Integer) o);
            }

            public void updateBadge(Integer badgeCount) {
                badgeCounts.put(user.getLoginName(), badgeCount);
                int current = holder.getAdapterPosition();
                // Example: a holder bound to user A is recycled to show user B; A's late count is
                // still cached under A, but the login names differ, so B's card is left unchanged.
                if (current == RecyclerView.NO_POSITION || current >= items.size()
                        || !user.getLoginName().equals(items.get(current).getLoginName())) return;
                holder.card.setBadgeCount(badgeCount != null ? badgeCount : 0);
            }
        });

        // In edit mode the right-hand layout is collapsed; the rebind after leaving edit mode
        // expands it again.
        if (editMode) {
            holder.card.collapseRightLayout();
        } else {
            holder.card.expandRightLayout();
        }
    }

    public void enterEditMode() {
        editMode = true;
        maskVisible = true;
        // Rebinds every card so the collapsed layout and the mask rule in bindItem take effect.
        notifyDataSetChanged();
    }

    public void exitEditMode() {
        editMode = false;
        notifyDataSetChanged();
        maskVisible = false;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Swapping the backing list keeps items in the same order as the screen, which removal,
        // pairing and the click lookups rely on.
        Collections.swap(items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        // The new order is saved after every single swap, not once per drag.
        listener.saveOrder();
    }

    /**
     * The user is passed to the listener before notifyItemRemoved(position); this method does not remove the
     * entry from items itself.
     */
    public void removeItem(int position) {
        listener.removeUser(items.get(position));
        notifyItemRemoved(position);
    }

    @Override
    public void onFirstSelected() {
        // selectedPosition was set by onBluetoothClicked just before the chooser was shown; only
        // the login name is passed on.
        listener.quickPair(items.get(selectedPosition).getLoginName());
    }

    @Override
    public void onSecondSelected() {
        listener.manualPair(items.get(selectedPosition).getLoginName());
    }

    private void showCutOffDialog(final String macAddress) {
        new android.support.v7.app.AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.CUT_OFF_CONNECTION_MESSAGE))
                .setMessage(context.getString(R.string.CUT_OFF_CONNECTION_CUT_OFF_COMMUNICATION))
                .setPositiveButton(context.getString(R.string.CUT_OFF_CONNECTION_YES), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The positive button disconnects by MAC address; the negative button only
                        // closes the dialog.
                        connectionManager.disconnectWrapper(macAddress);
                    }
                }).setNegativeButton(context.getString(R.string.CUT_OFF_CONNECTION_NO), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {

            }
        }).show();
    }

    private void showCancelReconnectDialog(final String macAddress) {
        new android.support.v7.app.AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.CANCEL_RECONNECTION_MESSAGE))
                .setMessage(context.getString(R.string.CANCEL_RECONNECTION_CONTINUE_RECONNECTING_TO_TEMPPAL))
                .setPositiveButton(context.getString(R.string.CANCEL_RECONNECTION_YES), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).setNegativeButton(context.getString(R.string.CANCEL_RECONNECTION_NO), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                // Here the negative button is the one that acts, removing the device by MAC
                // address; the positive button only closes the dialog.
                connectionManager.removeDevice(macAddress);
            }
        }).show();
    }

    /**
     * Click handlers are attached once per holder, so they look the user up through getAdapterPosition() at click
     * time rather than capturing one.
     */
    class DashboardViewHolder extends RecyclerView.ViewHolder implements DashboardItemTouchCallback.ElevationListener {

        /**
         * Looked up once in the constructor; bindItem refills this same card whenever the holder
         * is rebound.
         */
        DashboardCardView card;

        DashboardViewHolder(View itemView) {
            super(itemView);
            card = (DashboardCardView) itemView.findViewById(R.id.custom_dashboard_card_view);
            card.setCardViewListener(new DashboardCardView.CardListener() {
                @Override
                public void onProfileImageClicked() {
                    // Every handler returns early when getAdapterPosition() is -1, so items is never indexed with
                    // -1.
                    if (DashboardViewHolder.this.getAdapterPosition() == -1) return;

                    // The user is looked up by current adapter position, so the profile opened
                    // matches the card as it stands after any reordering.
                    RealmKiiUser user = items.get(DashboardViewHolder.this.getAdapterPosition());
                    BluetoothGattWrapper wrapper = connectionManager.findConnectedWrapper(user.getLoginName());

                    Intent intent = new Intent(context, ReaderAccountActivity.class);
                    // The boolean extra records whether a connected wrapper was found at click
                    // time.
                    intent.putExtra("INTENT_USER_LOGIN_NAME_KEY", items.get(DashboardViewHolder.this.getAdapterPosition()).getLoginName());
                    if (wrapper != null) {
                        intent.putExtra("INTENT_BLUETOOTH_CONNECTION", true);
                    } else {
                        intent.putExtra("INTENT_BLUETOOTH_CONNECTION", false);
                    }
                    context.startActivity(intent);
                }

                @Override
                public void onBluetoothClicked() {

                    if (DashboardViewHolder.this.getAdapterPosition() == -1) return;

                    RealmKiiUser user = items.get(DashboardViewHolder.this.getAdapterPosition());
                    BleManager.ConnectionState state = connectionManager.getConnectionState(user.getLoginName());
                    // Stored before any dialog opens, so a later onFirstSelected or
                    // onSecondSelected indexes this user.
                    selectedPosition = DashboardViewHolder.this.getAdapterPosition();
                    // CONNECTED offers to cut the link, RECONNECTING offers to cancel
                    // reconnection, and any other state opens the pairing chooser with quick
                    // pairing first and manual selection second.
                    if (state == BleManager.ConnectionState.CONNECTED) {
                        BluetoothGattWrapper wrapper = connectionManager.findConnectedWrapper(user.getLoginName());
                        showCutOffDialog(wrapper.getMacAddress());
                    } else if (state == BleManager.ConnectionState.RECONNECTING) {
                        BluetoothGattWrapper wrapper = connectionManager.findReconnectingWrapper(user.getLoginName());
                        showCancelReconnectDialog(wrapper.getMacAddress());
                    } else {
                        ImageSourceDialog dialog = new ImageSourceDialog(context,
                                context.getString(R.string.DIALOG_SELECT_QUICK_PAIRING),
                                context.getString(R.string.DIALOG_SELECT_DEVICE_MANUALLY));
                        dialog.setListener(DashboardAdapter.this);
                        // Setting the window gravity to BOTTOM places the chooser at the bottom of
                        // the screen.
                        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                        wmlp.gravity = Gravity.BOTTOM;
                        dialog.getWindow().setAttributes(wmlp);
                        dialog.show();
                    }
                }

                @Override
                public void onAlertClicked() {
                    if (DashboardViewHolder.this.getAdapterPosition() == -1) return;

                    RealmKiiUser user = items.get(DashboardViewHolder.this.getAdapterPosition());
                    Intent alert = new Intent(context, AlertActivity.class);
                    alert.putExtra("INTENT_USER_LOGIN_NAME_KEY", user.getLoginName());
                    context.startActivity(alert);
                }

                @Override
                public void onTemperatureClicked() {
                    if (DashboardViewHolder.this.getAdapterPosition() == -1) return;

                    RealmKiiUser user = items.get(DashboardViewHolder.this.getAdapterPosition());
                    // Moves to the next preferred degree value, saves the user, then rebinds all
                    // cards so the change shows.
                    user.setUserPreferDegree(user.getUserPreferDegree().next());
                    RealmDataStore.INSTANCE.saveUser(user);
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public void liftCard() {
            // Lifted: max elevation 30 and elevation 30 / 2.0f = 15.
            card.setMaxCardElevation(30.0f);
            card.setCardElevation(30 / 2.0f);

        }

        @Override
        public void dropCard() {
            card.setMaxCardElevation(6.0f);
            // Dropped back to 6 for both values, undoing liftCard.
            card.setCardElevation(6.0f);
        }
    }

    public interface DashboardListener {
        void saveOrder();

        void removeUser(RealmKiiUser user);

        void quickPair(String loginName);

        void manualPair(String loginName);
    }

    public interface DragStartListener {
        void startDrag(RecyclerView.ViewHolder holder);
    }

    /**
     * Must be set before any drag, removal or pairing choice, since those call listener without a
     * null check.
     */
    public void setListener(DashboardListener listener) {
        this.listener = listener;
    }
}
