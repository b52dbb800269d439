/*
 * Feeds a RecyclerView from the caller's own list of mixed elements. It picks a title, group or
 * friend row by each element's runtime class and reuses that class's ordinal as the view type. A
 * tap on a group or friend toggle first calls the OnToggleListener, then adds or removes the
 * element in selectedGroups or selectedFriends, then rebinds every row so each toggle redraws from
 * those maps. markSelectedFriends preselects friends by username, and the owner reads both maps
 * back through the getters. Each group and friend row shows a default picture first and swaps in a
 * cached profile file when the cache lookup emits one.
 */
package com.ixmeria.temppal.e3_sharing_authorization;

import android.content.Context;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.event.CacheHelper;
import com.brivelor.cloud.core.KiiObject;
import com.brivelor.cloud.core.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.NoSuchElementException;

import rx.Subscriber;

/**
 * Flat list of headings (String), groups (KiiObject) and friends (User), with a toggle on each
 * group and friend row. Toggle selections are stored by item index.
 */
public class AuthorizationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemViewType returns these ordinals and onCreateViewHolder compares against the same
     * ordinals, so the two stay in step if the constants are reordered. A new constant needs a
     * branch in both.
     */
    private enum ItemType {
        ITEM_TYPE_TITLE,
        ITEM_TYPE_GROUP,
        ITEM_TYPE_FRIEND,
    };

    /**
     * Keys stay meaningful only while items keeps the same order; this map is not cleared or
     * shifted when the owner rebuilds items.
     */
    private SparseArrayCompat<KiiObject> selectedGroups = new SparseArrayCompat<>();
    private SparseArrayCompat<User> selectedFriends = new SparseArrayCompat<>();

    private LayoutInflater inflater;
    private Context context;
    /**
     * The very list the constructor received, not a copy, so the owner can rebuild it in place and
     * then call notifyDataSetChanged.
     */
    private ArrayList<Object> items;
    /**
     * Must be set through setListener before a toggle can be tapped, because both click handlers
     * call it with no null check.
     */
    private OnToggleListener listener;

    /**
     * Used as the cache owner for every group picture and as the prefix of its file name.
     */
    private String currentLoginName;

    AuthorizationListAdapter(Context context, ArrayList<Object> items, String currentLoginName) {
        inflater = LayoutInflater.from(context);
        this.context= context;
        this.items = items;
        this.currentLoginName = currentLoginName;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than the group and friend ordinals, including the title ordinal,
        // gets a title row.
        if (viewType == ItemType.ITEM_TYPE_GROUP.ordinal()) {
            return new GroupViewHolder(inflater.inflate(R.layout.item_auth_list_group, parent, false));
        } else if (viewType == ItemType.ITEM_TYPE_FRIEND.ordinal()) {
            return new FriendViewHolder(inflater.inflate(R.layout.item_auth_list_friend, parent, false));
        } else {
            return new TitleViewHolder(inflater.inflate(R.layout.item_simple_list_title, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof GroupViewHolder) {
            final KiiObject group = (KiiObject)items.get(position);
            final GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
            groupViewHolder.nameView.setText(group.getString("groupName"));
            // Read from the map on every bind because holders are recycled, and the button would
            // otherwise keep a previous row's state.
            groupViewHolder.toggleButton.setSelected(selectedGroups.get(position) != null);

            // Set before the lookup so a recycled holder never shows another row's picture, and
            // left in place when no cached file exists.
            CacheHelper.INSTANCE.loadResourceImage(context, R.drawable.user_default_image, groupViewHolder.imageView);
            // For login "amy" and group name "Family", the file looked up is
            // "amy_Family_groupProfile.jpg".
            CacheHelper.INSTANCE.loadCachedFile(context, currentLoginName, currentLoginName + "_" + group.getString("groupName") + "_groupProfile.jpg")
                    .subscribe(new Subscriber<File>() {
                        @Override
                        public void onNext(File file) {
                            showImage(file);
                        }

                        @Override
                        public void onCompleted() {}

                        @Override
                        public void onError(Throwable e) {
                            // no cached image for this group
                            if (e instanceof NoSuchElementException) {
                                return;
                            }

                            e.printStackTrace();
                        }

                        public void showImage(File file){
                            CacheHelper.INSTANCE.loadFileImage(context, file, ((GroupViewHolder)holder).imageView);
                        }
                    });

            // A group row followed by a title is the last group and gets the closing background.
            // With items [heading, g1, g2, heading], g2 at 2 sees a title at 3, while g1 at 1 sees
            // a group and gets the separator. This reads position + 1, so every group needs an
            // element after it; the activity always puts the friend heading after its groups.
            if (getItemViewType(position + 1) == ItemType.ITEM_TYPE_TITLE.ordinal()) {
                holder.itemView.setBackground(context.getResources().getDrawable(R.drawable.bg_recycleview_no_border_unselected_first));
            } else {
                holder.itemView.setBackground(context.getResources().getDrawable(R.drawable.bg_recycleview_with_bottom_seperator_unselected));
            }
        } else if (holder instanceof FriendViewHolder) {
            User user = (User)items.get(position);
            FriendViewHolder friendViewHolder = (FriendViewHolder) holder;
            friendViewHolder.nameView.setText(user.getDisplayName());
            friendViewHolder.toggleButton.setSelected(selectedFriends.get(position) != null);

            CacheHelper.INSTANCE.loadResourceImage(context, R.drawable.user_default_image, friendViewHolder.imageView);
            // Friend pictures are cached under the friend's own username, so "bob" looks up
            // "bob_profile.jpg".
            CacheHelper.INSTANCE.loadCachedFile(context, user.getUsername(), user.getUsername() + "_profile.jpg")
                    .subscribe(new Subscriber<File>() {
                        @Override
                        public void onNext(File file) {
                            showImage(file);
                        }

                        @Override
                        public void onCompleted() {}

                        @Override
                        public void onError(Throwable e) {
                            // no cached image for this friend
                            if (e instanceof NoSuchElementException) {
                                return;
                            }

                            e.printStackTrace();
                        }

                        public void showImage(File file){
                            CacheHelper.INSTANCE.loadFileImage(context, file, ((FriendViewHolder)holder).imageView);
                        }
                    });

            // Only the final element of items gets the closing background, which in the activity's
            // layout is the last friend.
            if (position != getItemCount() - 1) {
                holder.itemView.setBackground(context.getResources().getDrawable(R.drawable.bg_recycleview_with_bottom_seperator_unselected));
            } else {
                holder.itemView.setBackground(context.getResources().getDrawable(R.drawable.bg_recycleview_with_seperator_unselected_last));
            }
        } else {
            TitleViewHolder titleViewHolder = (TitleViewHolder)holder;
            // Anything that is not a KiiObject or a User is cast to String, so items must hold
            // only these three types.
            titleViewHolder.titleView.setText((String)items.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Checked in this order, so an element that is neither KiiObject nor User gets the title
        // type whatever its class.
        if (items.get(position) instanceof KiiObject) {
            return ItemType.ITEM_TYPE_GROUP.ordinal();
        } else if (items.get(position) instanceof User) {
            return ItemType.ITEM_TYPE_FRIEND.ordinal();
        } else {
            return ItemType.ITEM_TYPE_TITLE.ordinal();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the live map, so it reflects taps made after the call; the activity reads it with
     * size and valueAt when Done is pressed.
     */
    public SparseArrayCompat<KiiObject> getSelectedGroups() {
        return selectedGroups;
    }

    public SparseArrayCompat<User> getSelectedFriends() {
        return selectedFriends;
    }

    /**
     * Only adds entries: a friend already selected stays selected even if absent from the map, and
     * any key mapped to a non-null Boolean, even false, selects. Example: map {"bob": true} with
     * items [heading, heading, bob] stores bob under key 2. Callers must call notifyDataSetChanged
     * afterwards to redraw the toggles.
     */
    public void markSelectedFriends(Map<String, Boolean> friendNameMap) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof User && friendNameMap.get(((User)items.get(i)).getUsername()) != null) {
                selectedFriends.put(i, ((User) items.get(i)));
            }
        }
    }

    private class TitleViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        TitleViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView)itemView.findViewById(R.id.friend_list_title_textView);
        }
    }

    private class GroupViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private ImageView imageView;
        private ImageButton toggleButton;

        GroupViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView)itemView.findViewById(R.id.auth_list_group_name);
            imageView = (ImageView) itemView.findViewById(R.id.auth_list_group_imageView);
            toggleButton = (ImageButton) itemView.findViewById(R.id.toggle_cloud_button);

            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is NO_POSITION while the holder is being removed or a
                    // layout change is pending, and the tap is ignored then.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }

                    KiiObject group = (KiiObject)items.get(getAdapterPosition());

                    // Called before the map changes, so through the getters the listener sees the
                    // state from before this tap.
                    listener.onGroupToggled(group);

                    // A second tap on the same index removes the entry, which makes the button a
                    // toggle.
                    if (selectedGroups.get(getAdapterPosition()) == null) {
                        selectedGroups.put(getAdapterPosition(), group);
                    } else {
                        selectedGroups.remove(getAdapterPosition());
                    }

                    // Rebinding lets onBindViewHolder redraw this toggle from the updated map.
                    notifyDataSetChanged();
                }
            });
        }
    }

    private class FriendViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private ImageView imageView;
        private ImageButton toggleButton;

        FriendViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView)itemView.findViewById(R.id.auth_list_friend_name);
            imageView = (ImageView)itemView.findViewById(R.id.auth_list_friend_imageView);
            toggleButton = (ImageButton)itemView.findViewById(R.id.toggle_cloud_button);

            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }

                    User user = (User)items.get(getAdapterPosition());

                    listener.onFriendToggled(user);

                    if (selectedFriends.get(getAdapterPosition()) == null) {
                        selectedFriends.put(getAdapterPosition(), user);
                    } else {
                        selectedFriends.remove(getAdapterPosition());
                    }

                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Fired on every tap in either direction; the argument alone does not tell whether the item
     * was added or removed.
     */
    interface OnToggleListener {
        void onGroupToggled(KiiObject group);
        void onFriendToggled(User friend);
    }

    void setListener(OnToggleListener listener) {
        this.listener = listener;
    }
}
