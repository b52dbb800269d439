/*
 * Shows a mixed list in which String entries become section titles and GroupMember entries become
 * selectable friend rows, each with a name, a check mark and a profile picture. getItemViewType
 * picks the row kind from the runtime type of each entry, onCreateViewHolder inflates the matching
 * layout and onBindViewHolder fills it. Tapping a friend row toggles its adapter position in
 * selectedPositions and redraws the list. getSelectedMembers turns those positions back into
 * GroupMember objects read from the same items list.
 */
package com.ixmeria.temppal.e1_friendl_list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.event.CacheHelper;
import com.ixmeria.temppal.model.GroupMember;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import rx.Subscriber;

public class FriendListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    /**
     * Caller-supplied list of String titles and GroupMember rows; an entry of any other type is
     * treated as a friend row and fails the GroupMember cast when it is bound.
     */
    private ArrayList<Object> items;
    private Context context;
    /**
     * Adapter positions of checked friend rows, in tap order. Only FriendViewHolder rows add to
     * it, so title positions never appear here and getSelectedMembers can cast every entry.
     */
    private List<Integer> selectedPositions;

    private enum ViewType {
        ITEM_TYPE_TITLE,
        ITEM_TYPE_FRIEND
    }

    FriendListAdapter(Context context, ArrayList<Object> myDataset) {
        this.selectedPositions = new ArrayList<>();
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = myDataset;
    }

    private class TitleViewHolder extends RecyclerView.ViewHolder {
        private TextView titleTextView; // title

        TitleViewHolder(View itemView) {
            super(itemView);
            this.titleTextView = (TextView) itemView.findViewById(R.id.friend_list_title_textView);
        }
    }

    private class FriendViewHolder extends RecyclerView.ViewHolder {
        private ImageView pictureImageView;
        private LinearLayout layout;
        private TextView nameTextView;
        private ImageView checkImageView; // check
        /**
         * Member last bound to this holder, compared in the async picture callback to drop a
         * result that belongs to an earlier binding after the view was recycled.
         */
        private GroupMember boundMember;

        FriendViewHolder(View itemView) {
            super(itemView);
            this.nameTextView = (TextView) itemView.findViewById(R.id.add_group_member_name);
            this.checkImageView = (ImageView) itemView.findViewById(R.id.add_group_member_check_imageView);
            this.pictureImageView = (ImageView) itemView.findViewById(R.id.add_group_member_picture_imageView);
            this.layout = (LinearLayout) itemView.findViewById(R.id.add_group_member_layout);

            CacheHelper.INSTANCE.loadResourceImage(context, R.drawable.user_default_image, pictureImageView);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1: the holder is not bound to a position
                    if (getAdapterPosition() == -1) {
                        return;
                    }

                    if (selectedPositions.contains(getAdapterPosition())) {
                        // The cast to Integer selects List.remove(Object), which removes the
                        // position value; without it remove(int) would delete by index.
                        selectedPositions.remove((Integer) getAdapterPosition());
                    } else {
                        selectedPositions.add(getAdapterPosition());
                    }

                    // Redraws all rows so onBindViewHolder shows or hides each check mark from the
                    // updated selection.
                    notifyDataSetChanged();
                }
            });
        }


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Compares against ordinals because getItemViewType returns ITEM_TYPE_TITLE.ordinal() or
        // ITEM_TYPE_FRIEND.ordinal(); any value other than the title ordinal produces a friend
        // row.
        if (viewType == ViewType.ITEM_TYPE_TITLE.ordinal()) {
            return new TitleViewHolder(inflater.inflate(R.layout.item_simple_list_title, parent, false));
        }

        return new FriendViewHolder(inflater.inflate(R.layout.item_add_group_member, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TitleViewHolder) {
            ((TitleViewHolder) holder).titleTextView.setText((String) items.get(position));
        } else {
            final GroupMember item = (GroupMember) items.get(position);
            final FriendViewHolder friendHolder = ((FriendViewHolder) holder);
            friendHolder.boundMember = item;
            // Resets to the default picture first, so a recycled holder does not keep the previous
            // member's photo while the cached file is looked up.
            CacheHelper.INSTANCE.loadResourceImage(context, R.drawable.user_default_image, friendHolder.pictureImageView);
            friendHolder.nameTextView.setText(item.getDisplayName());
            friendHolder.checkImageView.setVisibility(selectedPositions.contains(position) ? View.VISIBLE : View.INVISIBLE);

            // Looks for "<name>_profile.jpg". NoSuchElementException means no cached file, so the
            // default image is kept.
            CacheHelper.INSTANCE.loadCachedFile(context, item.getName(), item.getName() + "_profile.jpg")
                    .subscribe(new Subscriber<File>() {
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
                        public void onNext(final File file) {
                            // Identity check: if the holder was rebound to another member before
                            // the file arrived, the stale picture is skipped.
                            if (friendHolder.boundMember == item) {
                                showPicture(file);
                            }
                        }

                        public void showPicture(File file) {
                            CacheHelper.INSTANCE.loadFileImage(context, file, ((FriendViewHolder) holder).pictureImageView);
                        }
                    });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only String entries are titles; for example items ["Friends", memberA] give a title at 0
        // and a friend row at 1.
        if (items.get(position) instanceof String) {
            return ViewType.ITEM_TYPE_TITLE.ordinal();
        }
        return ViewType.ITEM_TYPE_FRIEND.ordinal();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<GroupMember> getSelectedMembers() {
        List<GroupMember> groups = new ArrayList<>();

        // Each stored position is read from items at call time, so the result follows tap order:
        // taps on 3 then 1 give [items[3], items[1]].
        for (Integer position : selectedPositions) {
            groups.add((GroupMember) items.get(position));
        }

        return groups;
    }

}
