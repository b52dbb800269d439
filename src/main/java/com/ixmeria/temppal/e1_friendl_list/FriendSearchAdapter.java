/*
 * Lists user search results, one row per User in the items list, each with a name, a profile image
 * and an add button. Two membership checks decide how the add button looks and what a click does.
 * A username in friendUsernames dims the button and makes clicks do nothing. A user found among
 * the User entries of friendList marks the button selected and makes clicks show a toast. Only a
 * user in neither set reaches the OnFriendSelectListener, which must be set through setListener
 * before a click.
 */
package com.ixmeria.temppal.e1_friendl_list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.event.CacheHelper;
import com.brivelor.cloud.core.User;

import java.io.File;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Set;

import rx.Subscriber;

public class FriendSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * A single row type, so every position reports ordinal 0 and onCreateViewHolder ignores
	 * viewType.
	 */
	private enum SearchItemType{
    ITEM_TYPE_SEARCH_FRIEND,
	}

  private Context context;
  private LayoutInflater inflater;
  private OnFriendSelectListener listener;
	private ArrayList<Object> items;
	/**
	 * Usernames checked first on bind and on click; a match dims the add button and silences it.
	 */
	private Set<String> friendUsernames;
	/**
	 * Only the User entries of this mixed list count for isInFriendList. Other elements are skipped.
	 */
	private ArrayList<Object> friendList;

  /**
   * Holds references to the caller's collections, so later changes to them show up in the next
   * bind or click.
   */
  FriendSearchAdapter(Context context, ArrayList<Object> items, Set<String> friendUsernames, ArrayList<Object> friendList) {
    inflater = LayoutInflater.from(context);
		this.context = context;
    this.items = items;
		this.friendUsernames = friendUsernames;
		this.friendList = friendList;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new SearchResultViewHolder(inflater.inflate(R.layout.item_friend_search, parent, false));
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Every element of items must be a User; anything else fails this cast.
    final User user = (User) items.get(position);
		final SearchResultViewHolder userHolder = (SearchResultViewHolder) holder;

		userHolder.nameText.setText(user.getDisplayName());
		// Alpha 0.2 marks usernames in friendUsernames, and full opacity marks all others.
		userHolder.addButton.setAlpha(friendUsernames.contains(user.getUsername()) ? 0.2f : 1f);
    // The selected state comes from a separate scan of friendList, so a button can be both dimmed
    // and selected.
    userHolder.addButton.setSelected(isInFriendList(user.getUsername()));

		CacheHelper.INSTANCE.loadResourceImage(context, R.drawable.user_default_image, ((SearchResultViewHolder) holder).imageView);
		// The cached file name is the username plus "_profile.jpg", looked up under that username;
		// the default image set just above stays unless a file arrives.
		CacheHelper.INSTANCE.loadCachedFile(context, user.getUsername(), user.getUsername() + "_profile.jpg").subscribe(new Subscriber() {
			@Override
			public void onCompleted() {

			}

			@Override
			public void onError(Throwable e) {
				// No cached file ends in NoSuchElementException and is ignored; other errors are
				// printed.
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
				CacheHelper.INSTANCE.loadFileImage(context, imageFile, userHolder.imageView);
			}

		});

  }

  @Override
  public int getItemViewType(int position) {
		return SearchItemType.ITEM_TYPE_SEARCH_FRIEND.ordinal();
	}

  @Override
  public int getItemCount() {
		return items.size();
	}

  private class SearchResultViewHolder extends RecyclerView.ViewHolder {
    private ImageView imageView;
    private TextView nameText;
    private ImageButton addButton;


    SearchResultViewHolder(View itemView) {
      super(itemView);
      imageView = (ImageView) itemView.findViewById(R.id.friend_list_search_imageView);
      nameText = (TextView) itemView.findViewById(R.id.friend_list_search_name);
      addButton = (ImageButton) itemView.findViewById(R.id.add_friend_button);

			// The default image is also set at creation, so a new row has a picture even before
			// its first bind.
			CacheHelper.INSTANCE.loadResourceImage(context, R.drawable.user_default_image, imageView);

      addButton.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View v) {

          // NO_POSITION means the row is no longer tied to an item, so the click is dropped.
          int position = getAdapterPosition();
          if (position == RecyclerView.NO_POSITION) {
            return;
          }
          User user = (User)items.get(position);

          // This check comes before the friend-list check, so a username in both collections gives
          // no toast.
          if(friendUsernames.contains(user.getUsername())){
						return;
					}

          else if(isInFriendList(user.getUsername())){
            // The toast text is the display name followed directly by the string resource, with no
            // separator added here.
            Toast.makeText(context, user.getDisplayName() + context.getString(R.string.SEARCH_FRIEND_ADAPTER_IS_IN_YOUR_FRIEND_LIST), Toast.LENGTH_SHORT).show();
						return;
          }

					// Reached only for users in neither collection.
					listener.onFriendSelected(user);
        }
      });

    }


  }

  void setListener(OnFriendSelectListener listener) {
    this.listener = listener;
  }

  /**
   * Linear scan that skips every non-User element. With [ "Friends", User "u1" ], the argument
   * "u1" returns true. It runs once per bind and once per click.
   */
  private boolean isInFriendList(String username){
    for(Object obj : friendList){
      if(obj instanceof User){
        if(((User) obj).getUsername().equals(username)){
          return true;
        }
      }
    }
    return false;
  }


  interface OnFriendSelectListener {
    void onFriendSelected(User user);
  }
}
