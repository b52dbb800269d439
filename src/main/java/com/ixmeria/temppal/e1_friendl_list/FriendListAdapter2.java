/*
 * Shows a friends page as one RecyclerView over a shared mixed list, where each element's runtime
 * type picks its row. getItemViewType maps the element to an ItemType ordinal, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills the row. Group and friend rows show a
 * default image first and swap in a cached profile file if the cache delivers one. enterEditMode
 * and exitEditMode flip a shared flag and rebind every row, which trades each image for its delete
 * or unfriend button. Those buttons and the group arrow report to the OnFriendActionListener,
 * which must be set through setListener before any click; delete and unfriend also remove the row
 * from the list.
 */
package com.ixmeria.temppal.e1_friendl_list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.event.CacheHelper;
import com.brivelor.cloud.core.User;
import com.brivelor.cloud.core.KiiObject;

import java.io.File;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import rx.Subscriber;

/**
 * Adapter for friends' page. There are three kind of items(friend, group , title) in the recyclerView
 */
public class FriendListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Used for inflating, for image loading and for looking up the background drawables.
	 */
	private Context context;
	/**
	 * Mixed list: a KiiObject element binds as a group row, a User element as a friend row, and anything
	 * else as a title, cast to String. Removals below change this same list object.
	 */
	private ArrayList<Object> items;
	/**
	 * Read on every bind: true shows the delete or unfriend button in place of the row image.
	 */
	private boolean editMode = false;

	/**
	 * Only the ordinals serve as view types (title 0, group 1, friend 2). Both getItemViewType and
	 * onCreateViewHolder go through ordinal(), so the two sides stay matched.
	 */
	private enum ItemType{
		ITEM_TYPE_TITLE,
		ITEM_TYPE_GROUP,
		ITEM_TYPE_FRIEND
	}

  private LayoutInflater inflater;

  private OnFriendActionListener listener;
	/**
	 * Owner name for group image lookups and the prefix of each group image file name.
	 */
	private String currentUsername;

	/**
	 * Keeps the given list itself rather than a copy, so the caller's list and the removals made
	 * by the click handlers act on one list.
	 */
	FriendListAdapter2(Context context, ArrayList<Object> items, String currentUsername) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.items = items;
		this.currentUsername = currentUsername;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// viewType is the number returned by getItemViewType; any value other than group or friend
		// gets the title layout.
		if(viewType == ItemType.ITEM_TYPE_GROUP.ordinal()){
			return new GroupViewHolder(inflater.inflate(R.layout.item_friend_list_group, parent, false));
		} else if(viewType == ItemType.ITEM_TYPE_FRIEND.ordinal()){
			return new FriendViewHolder(inflater.inflate(R.layout.item_friend_list_friend, parent, false));
		} else {
			return new TitleViewHolder(inflater.inflate(R.layout.item_simple_list_title, parent, false));
		}
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof GroupViewHolder) {
			// The holder class was picked from this element's type, so a GroupViewHolder here
			// means the element is a KiiObject.
			final KiiObject group = (KiiObject) items.get(position);
			final GroupViewHolder groupHolder = (GroupViewHolder) holder;
			groupHolder.nameText.setText(group.getString("groupName"));
			groupHolder.deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
			groupHolder.imageView.setVisibility(editMode ? View.GONE : View.VISIBLE);

			// The default image goes in before the asynchronous load, so a recycled row does not
			// keep another group's picture while the file is looked up.
			CacheHelper.INSTANCE.loadResourceImage(context, R.drawable.user_default_image, ((GroupViewHolder) holder).imageView);
			// The file name joins the current username, the group name and a suffix: user "u1"
			// with group "Team" looks up "u1_Team_groupProfile.jpg" under owner "u1".
			CacheHelper.INSTANCE.loadCachedFile(context, currentUsername, currentUsername + "_" + (group.getString("groupName") + "_groupProfile.jpg")).subscribe(new Subscriber() {
				@Override
				public void onCompleted() {

				}

				@Override
				public void onError(Throwable e) {
					// A NoSuchElementException means no cached file, so the default image stays
					// and nothing is logged; any other error is printed.
					if (e instanceof NoSuchElementException) {
						return;
					}

					e.printStackTrace();
				}

				@Override
				public void onNext(Object o) {
					onProfileLoaded((File) o);
				}

				public void onProfileLoaded(File imageFile) {
					CacheHelper.INSTANCE.loadFileImage(context, imageFile, ((GroupViewHolder) holder).imageView);
				}

			});

			// A group directly followed by a title gets the drawable without a bottom border. With
			// [title, group, group, title], position 2 gets that drawable and position 1 the
			// bottom separator.
			if(position + 1 < getItemCount() && getItemViewType(position + 1) == ItemType.ITEM_TYPE_TITLE.ordinal()) { //No border for bottom separator
				holder.itemView.setBackground(context.getResources().getDrawable(R.drawable.bg_recycleview_no_border_unselected_first));
			} else {
				holder.itemView.setBackground(context.getResources().getDrawable(R.drawable.bg_recycleview_with_bottom_seperator_unselected));
			}
		} else if(holder instanceof FriendViewHolder) {

      final User user = (User) items.get(position);
      final FriendViewHolder friendHolder = (FriendViewHolder) holder;
      friendHolder.nameText.setText(user.getDisplayName());
      friendHolder.unfriendButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
			friendHolder.imageView.setVisibility(editMode ? View.GONE : View.VISIBLE);

			CacheHelper.INSTANCE.loadResourceImage(context, R.drawable.user_default_image, ((FriendViewHolder) holder).imageView);
			// Friend images are keyed by the friend's own username, e.g. "u2_profile.jpg" under
			// owner "u2".
			CacheHelper.INSTANCE.loadCachedFile(context, user.getUsername(), user.getUsername() + "_profile.jpg").subscribe(new Subscriber() {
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
					onProfileLoaded((File) o);
				}

				public void onProfileLoaded(File imageFile) {
					CacheHelper.INSTANCE.loadFileImage(context, imageFile, ((FriendViewHolder) holder).imageView);
				}

			});

			// Only the final row of the whole list gets the closing "last" drawable; every other
			// friend row gets a bottom separator.
			if(position != getItemCount() - 1) {
				holder.itemView.setBackground(context.getResources().getDrawable(R.drawable.bg_recycleview_with_bottom_seperator_unselected));
			} else {
				holder.itemView.setBackground(context.getResources().getDrawable(R.drawable.bg_recycleview_with_seperator_unselected_last));
			}
    }
		else {
			((TitleViewHolder)holder).titleText.setText((String)items.get(position));
		}
	}

	@Override
	public int getItemViewType(int position) {
		// The check order matters: KiiObject gives a group, User gives a friend, and any other
		// element falls through to title and is later cast to String.
		if(items.get(position) instanceof KiiObject){
			return ItemType.ITEM_TYPE_GROUP.ordinal();
		} else if(items.get(position) instanceof User){
			return ItemType.ITEM_TYPE_FRIEND.ordinal();
		} else{
			return ItemType.ITEM_TYPE_TITLE.ordinal();
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	private class TitleViewHolder extends RecyclerView.ViewHolder{
		private TextView titleText;

		TitleViewHolder(View itemView) {
			super(itemView);
			titleText = (TextView)itemView.findViewById(R.id.friend_list_title_textView);
		}
	}

	private class GroupViewHolder extends RecyclerView.ViewHolder {
		private TextView nameText;
		private ImageView imageView;
		private Button deleteButton;
		private ImageButton arrowButton;

		GroupViewHolder(View itemView) {
			super(itemView);
			nameText = (TextView) itemView.findViewById(R.id.friend_list_group_name);
			imageView = (ImageView) itemView.findViewById(R.id.friend_list_group_imageView);
			deleteButton = (Button) itemView.findViewById(R.id.friend_list_group_delete_Button);
			arrowButton = (ImageButton) itemView.findViewById(R.id.friend_list_arrow_imageButton);

			// The arrow opens a group and is wired once per holder; the item is looked up at click
			// time.
			arrowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When getAdapterPosition() returns -1 the click does nothing.
					if (getAdapterPosition() == -1) {
						return;
					}

					// The position is read when the click happens, not when the row was bound, so
					// it still points at the right element after earlier rows were removed.
					listener.onGroupArrowClicked((KiiObject) items.get(getAdapterPosition()));
				}
			});

			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getAdapterPosition() == -1) {
						return;
					}

					// The listener gets the group while it is still in the list; the element is
					// then removed and the row is animated out.
					listener.onGroupDeleted((KiiObject)items.get(getAdapterPosition()));
							items.remove(getAdapterPosition());
							notifyItemRemoved(getAdapterPosition());
				}
			});
		}
	}

	private class FriendViewHolder extends RecyclerView.ViewHolder {
		private TextView nameText;
		private ImageView imageView;
		private Button unfriendButton;


		FriendViewHolder(View itemView) {
			super(itemView);
			nameText = (TextView) itemView.findViewById(R.id.friend_list_friend_name);
			imageView = (ImageView) itemView.findViewById(R.id.friend_list_friend_imageView);
      unfriendButton = (Button) itemView.findViewById(R.id.friend_list_friend_unfriend_Button);

			unfriendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getAdapterPosition() == -1) {
						return;
					}

				  // Same order as group deletion: notify the listener with the user, then remove
				  // it from the list and animate the row out.
				  listener.onFriendUnfriended((User)items.get(getAdapterPosition()));
					items.remove(getAdapterPosition());
					notifyItemRemoved(getAdapterPosition());
				}
			});
		}
	}

	 //Entering EditMode will display delete button
 	void enterEditMode() {
		// Visibility is only set in onBindViewHolder, so every row has to be rebound for the flag
		// to show.
		editMode = true;
		notifyDataSetChanged();
	}

	/**
	 * Rebinds all rows so the images return and the delete and unfriend buttons hide.
	 */
	void exitEditMode() {
		editMode = false;
		notifyDataSetChanged();
	}

	/**
	 * Without a listener, the arrow, delete and unfriend clicks would dereference null.
	 */
	void setListener(OnFriendActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Callbacks for the three row actions. Delete and unfriend are reported before the row leaves
	 * the list.
	 */
	interface OnFriendActionListener {
		void onFriendUnfriended(User user);
		void onGroupArrowClicked(KiiObject group);
		void onGroupDeleted(KiiObject group);
	}



}
