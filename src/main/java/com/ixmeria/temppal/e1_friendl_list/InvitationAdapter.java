/*
 * Lists invitation KiiObjects as rows showing the displayName field and a profile picture looked
 * up from a cached <userName>_profile.jpg file. Accept and reject buttons pass the row's KiiObject
 * to the InvitationListener given to setListener. Tapping the row itself toggles its position in
 * selectedPositions and redraws, which only changes the row background. Each holder keeps its
 * picture subscription so a rebind cancels the previous lookup before starting a new one.
 */
package com.ixmeria.temppal.e1_friendl_list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.event.CacheHelper;
import com.brivelor.cloud.core.KiiObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import rx.Subscriber;
import rx.Subscription;

public class InvitationAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private List<KiiObject> invitations;
    private Context context;
    private InvitationListener listener;
    /**
     * Adapter positions of tapped rows; used only to choose between selected and unselected
     * backgrounds.
     */
    private List<Integer> selectedPositions = new ArrayList<>();

    InvitationAdapter(Context context, ArrayList<KiiObject> invitations) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.invitations = invitations;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast is needed because the adapter is declared without a holder type; every holder
        // comes from createInvitationHolder, so it always succeeds.
        bindInvitation(((InvitationViewHolder) holder), position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createInvitationHolder(parent, viewType);
    }

    public InvitationViewHolder createInvitationHolder(ViewGroup parent, int viewType) {
        return new InvitationViewHolder(inflater.inflate(R.layout.item_friend_invitation, parent, false));
    }

    public void bindInvitation(final InvitationViewHolder holder, int position) {
        KiiObject item = invitations.get(position);
        holder.nameTextView.setText(item.getString("displayName"));

        // Cancels the lookup from the holder's previous binding, so a late result cannot paint
        // another user's picture on a recycled row.
        if (holder.pictureSubscription != null) {
            holder.pictureSubscription.unsubscribe();
        }
        // Resets to the default before the new lookup, so the row does not show the prior user's
        // photo while waiting.
        CacheHelper.INSTANCE.loadResourceImage(context, R.drawable.user_default_image, holder.pictureImageView);
        holder.pictureSubscription = CacheHelper.INSTANCE.loadCachedFile(context, item.getString("userName"), item.getString("userName") + "_profile.jpg")
                .subscribe(new Subscriber<File>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A missing cached file raises NoSuchElementException; the default picture
                        // stays.
                        if (e instanceof NoSuchElementException) {
                            return;
                        }
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(final File file) {
                        showPicture(file);
                    }

                    public void showPicture(File file) {
                        CacheHelper.INSTANCE.loadFileImage(context, file, holder.pictureImageView);
                    }
                });

        // The last row uses the "last" backgrounds and every other row the bottom-separator ones;
        // a single row is also the last. For example, with 3 items positions 0 and 1 get the
        // separator backgrounds and position 2 the "last" ones.
        if (getItemCount() == 1) {
            holder.layout.setBackground(selectedPositions.contains(position) ? context.getResources().getDrawable(R.drawable.bg_recycleview_with_seperator_selected_last) : context.getResources().getDrawable(R.drawable.bg_recycleview_with_seperator_unselected_last));
        } else {
            if (position == getItemCount() - 1) {
                holder.layout.setBackground(selectedPositions.contains(position) ? context.getResources().getDrawable(R.drawable.bg_recycleview_with_seperator_selected_last) : context.getResources().getDrawable(R.drawable.bg_recycleview_with_seperator_unselected_last));
            } else {
                holder.layout.setBackground(selectedPositions.contains(position) ? context.getResources().getDrawable(R.drawable.bg_recycleview_with_bottom_seperator_selected) : context.getResources().getDrawable(R.drawable.bg_recycleview_with_bottom_seperator_unselected));
            }
        }
    }

    @Override
    public int getItemCount() {
        return invitations.size();
    }

    /**
     * Must be set before any accept or reject tap, since the button handlers call listener
     * directly.
     */
    void setListener(InvitationListener listener) {
        this.listener = listener;
    }

    interface InvitationListener {
        void onAccept(KiiObject task);
        void onReject(KiiObject task);
    }

    class InvitationViewHolder extends RecyclerView.ViewHolder {
        private ImageButton acceptButton, rejectButton;
        private LinearLayout layout;
        private ImageView pictureImageView;
        private TextView nameTextView;
        /**
         * Subscription of the current picture lookup, kept so bindInvitation can cancel it when
         * the holder is rebound.
         */
        private Subscription pictureSubscription;

        InvitationViewHolder(View itemView) {
            super(itemView);
            this.acceptButton = (ImageButton) itemView.findViewById(R.id.friend_invitation_check_imageButton);
            this.rejectButton = (ImageButton) itemView.findViewById(R.id.friend_invitation_uncheck_imageButton);
            this.nameTextView = (TextView) itemView.findViewById(R.id.friend_invitation_name);
            this.pictureImageView = (ImageView) itemView.findViewById(R.id.friend_invitation_picture);
            this.layout = (LinearLayout) itemView.findViewById(R.id.friend_invitation_layout);

            // Default picture. bindInvitation resets it on each bind and replaces it when a cached profile file is found.
            CacheHelper.INSTANCE.loadResourceImage(context, R.drawable.user_default_image, pictureImageView);

            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() == -1) {
                        return;
                    }
                    // Reads the invitation at the adapter position current at click time, so it
                    // follows any shifts since binding.
                    listener.onAccept(invitations.get(getAdapterPosition()));
                }
            });

            rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() == -1) {
                        return;
                    }
                    listener.onReject(invitations.get(getAdapterPosition()));
                }
            });

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == -1) {
                        return;
                    }

                    if (selectedPositions.contains(getAdapterPosition())) {
                        // The Integer cast selects remove(Object), so the position value is
                        // removed rather than the element at that index.
                        selectedPositions.remove((Integer) getAdapterPosition());
                    } else {
                        selectedPositions.add(getAdapterPosition());
                    }

                    // Rebinds every row so the tapped row's background reflects the new selection.
                    notifyDataSetChanged();
                }
            });


        }


    }
}
