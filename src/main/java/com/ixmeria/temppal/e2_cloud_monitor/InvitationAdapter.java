/*
 * Lists pending invitation objects in a RecyclerView with data binding, showing each one's
 * displayName and the cached profile picture for its userName. The accept and decline buttons pass
 * the row's invitation to an InvitationListener that the owner sets through setListener. Tapping a
 * row toggles that invitation in selectedInvitations, and that set, along with whether the row is
 * last, chooses the row's background drawable. The invitation list belongs to the caller, which
 * refills it and then notifies the adapter.
 */
package com.ixmeria.temppal.e2_cloud_monitor;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.binding.CloudInvitationBinding;
import com.ixmeria.temppal.event.CacheHelper;
import com.brivelor.cloud.core.KiiObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import rx.Subscriber;

public class InvitationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;

    /**
     * The caller's list object, kept by reference, so changes the owner makes to it show up after
     * a notify call.
     */
    private List<KiiObject> invitations;

    private InvitationListener listener;

    private Context context;

    private List<Integer> selectedPositions = new ArrayList<>();

    /**
     * Selected rows, held as invitation objects so a reloaded list keeps them on the right rows.
     */
    private List<KiiObject> selectedInvitations = new ArrayList<>();

    /**
     * Package-private; the owning activity sets an implementation through setListener before any
     * button is pressed.
     */
    interface InvitationListener {

        void onAccept(KiiObject invitation);

        void onDecline(KiiObject invitation);

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Holds the generated binding for one row; its handlers resolve the invitation from the
     * current adapter position at click time.
     */
    private class InvitationViewHolder extends RecyclerView.ViewHolder {

        private CloudInvitationBinding binding;

        InvitationViewHolder(CloudInvitationBinding binding) {
            super(binding.layout);
            this.binding = binding;

            binding.checkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION ) {
                        return;
                    }
                    listener.onAccept(invitations.get(getAdapterPosition()));
                }
            });

            binding.uncheckButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (getAdapterPosition() == RecyclerView.NO_POSITION ) {
                        return;
                    }

                    listener.onDecline(invitations.get(getAdapterPosition()));
                }
            });

            binding.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION ) {
                        return;
                    }
                    KiiObject invitation = invitations.get(getAdapterPosition());
                    // contains and remove rely on KiiObject equality, so a second tap on the same
                    // row takes it out of the selection.
                    if (selectedInvitations.contains(invitation)) {
                        selectedInvitations.remove(invitation);
                    } else {
                        selectedInvitations.add(invitation);
                    }
                    // Full refresh is needed because each row's background depends on
                    // selectedInvitations.
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Keeps the given list by reference; nothing is copied.
     */
    InvitationAdapter(Context context, ArrayList<KiiObject> items) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.invitations = items;
    }

    public InvitationViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        CloudInvitationBinding cloudInvitationBinding = DataBindingUtil.inflate(
                LayoutInflater.from(parent.getContext()), R.layout.item_cloud_invitation, parent, false);
        return new InvitationViewHolder(cloudInvitationBinding);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        InvitationViewHolder invitationViewHolder = (InvitationViewHolder) viewHolder;
        final InvitationViewHolder holder = invitationViewHolder;

        KiiObject invitation = invitations.get(position);

        invitationViewHolder.binding.nameText.setText(invitation.getString("displayName"));

        // Shows the default picture first, so a recycled row never keeps the previous invitation's
        // picture while the cached file loads.
        CacheHelper.INSTANCE.loadResourceImage(context, R.drawable.user_default_image, holder.binding.pictureImage);



        // Looks up "<userName>_profile.jpg" in the cache under the sender's userName; a
        // NoSuchElementException leaves the placeholder, and other errors are only printed.
        CacheHelper.INSTANCE.loadCachedFile(context, invitation.getString("userName"),
                invitation.getString("userName") + "_profile.jpg")
                .subscribe(new Subscriber() {
                    void bindProfile(File file) {
                        CacheHelper.INSTANCE.loadFileImage(context, file, holder.binding.pictureImage);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof NoSuchElementException) {
                            return;
                        }
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Object o) {
                        bindProfile((File)o);
                    }
                });

        // The last row, including a lone row, gets the "last" background and every other row gets
        // the bottom-separator one, each in a selected or unselected form; with 3 rows, positions
        // 0 and 1 get the separator and position 2 gets "last".
        if (getItemCount() == 1) {

            viewHolder.itemView.setBackground(selectedInvitations.contains(invitation)
                    ? context.getResources().getDrawable(R.drawable.bg_recycleview_with_seperator_selected_last)
                    : context.getResources().getDrawable(R.drawable.bg_recycleview_with_seperator_unselected_last));

        } else if (position == getItemCount() - 1) {

            viewHolder.itemView.setBackground(selectedInvitations.contains(invitation)
                    ? context.getResources().getDrawable(R.drawable.bg_recycleview_with_seperator_selected_last)
                    : context.getResources().getDrawable(R.drawable.bg_recycleview_with_seperator_unselected_last));

        } else {
            viewHolder.itemView.setBackground(selectedInvitations.contains(invitation)
                    ? context.getResources().getDrawable(R.drawable.bg_recycleview_with_bottom_seperator_selected)
                    : context.getResources().getDrawable(R.drawable.bg_recycleview_with_bottom_seperator_unselected));
        }
    }

    @Override
    public int getItemCount() {
        // Read straight from the shared list, so the owner must notify the adapter after changing
        // that list.
        return invitations.size();
    }

    /**
     * Must be called before any row is shown, since the button handlers call the listener without
     * a null check.
     */
    void setListener(InvitationListener listener) {
        this.listener = listener;
    }
}
