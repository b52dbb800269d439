/*
 * Shows a group's members, one row per GroupMember, with the member's display name, a profile
 * image loaded from the cache by member name, and a delete button. Each holder keeps the
 * Subscription of its current image load and cancels it on rebind, so only the load for the row's
 * present member can set its image. toggleEditMode flips whether delete buttons show. A delete
 * click only reports the member to the OnGroupActionListener; this adapter does not remove the
 * member from the list itself.
 */
package com.ixmeria.temppal.e1_friendl_list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.event.CacheHelper;
import com.ixmeria.temppal.model.GroupMember;

import java.io.File;
import java.util.List;
import java.util.NoSuchElementException;

import rx.Subscriber;
import rx.Subscription;

public class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.GroupMemberViewHolder> {
  private Context context;
  private List<GroupMember> members;
  /**
   * Read in onBindViewHolder only, so a change shows on a row the next time that row is bound.
   */
  private boolean editMode = false;
  private OnGroupActionListener listener;

    private LayoutInflater inflater;

    GroupListAdapter(Context context, List<GroupMember> members) {
    inflater = LayoutInflater.from(context);
    this.context = context;
    this.members = members;
  }

  @Override
  public GroupMemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new GroupMemberViewHolder(inflater.inflate(R.layout.item_group_list, parent, false));
  }

  @Override
  public void onBindViewHolder(GroupMemberViewHolder holder, int position) {
    GroupMember member = members.get(position);
    holder.nameText.setText(member.getDisplayName());

    // INVISIBLE rather than GONE keeps the button's space, so the name does not shift when edit
    // mode changes.
    holder.deleteButton.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);

    // A recycled holder may still have a load running for the member it showed before. Cancelling
    // it stops that stale file from landing in this row's image after the new member is bound.
    if (holder.profileSubscription != null) {
      holder.profileSubscription.unsubscribe();
    }
    CacheHelper.INSTANCE.loadResourceImage(context, R.drawable.user_default_image, holder.imageView);

    // The file is keyed by getName, not the display name: member "m1" looks up "m1_profile.jpg"
    // under "m1".
    holder.profileSubscription = CacheHelper.INSTANCE.loadCachedFile(context, member.getName(), member.getName() + "_profile.jpg").subscribe(new Subscriber() {
      @Override
      public void onCompleted() {

      }

      @Override
      public void onError(Throwable e) {
        // NoSuchElementException means no cached file, so the default image stays; other errors
        // are printed.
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
        CacheHelper.INSTANCE.loadFileImage(context, imageFile, holder.imageView);
      }

    });

    //Setting appropriate background for item
    if(getItemCount() == 1){
      holder.itemView.setBackground(context.getResources().getDrawable(R.drawable.bg_recycleview_with_seperator_unselected_oneobj));
    } else if(position == 0){
      holder.itemView.setBackground(context.getResources().getDrawable(R.drawable.bg_recycleview_with_seperator_unselected_first));
    } else if(position == getItemCount() - 1){
      holder.itemView.setBackground(context.getResources().getDrawable(R.drawable.bg_recycleview_with_seperator_unselected_last));
    } else {
      holder.itemView.setBackground(context.getResources().getDrawable(R.drawable.bg_recycleview_with_bottom_seperator_unselected));
    }

  }

  @Override
  public int getItemCount() {
    return members.size();
  }

  class GroupMemberViewHolder extends RecyclerView.ViewHolder {
    private TextView nameText;
    private ImageView imageView;
    private Button deleteButton;
    /**
     * The load started by the latest bind of this holder; null until the first bind.
     */
    private Subscription profileSubscription;



    GroupMemberViewHolder(View itemView) {
      super(itemView);
      nameText = (TextView) itemView.findViewById(R.id.group_list_name);
      imageView = (ImageView)itemView.findViewById(R.id.group_list_imageView);
      deleteButton = (Button)itemView.findViewById(R.id.group_list_delete_button);

      // The default image is set when the holder is created and again on each bind. Binding replaces
      // it only when a cached file is delivered.
      CacheHelper.INSTANCE.loadResourceImage(context, R.drawable.user_default_image, imageView);

      deleteButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (getAdapterPosition() == -1) {
            return;
          }

          // Only the listener is told, and the list and the rows are left unchanged here.
          listener.onGroupMemberDeleteRequested(members.get(getAdapterPosition()));
        }
      });
    }

  }

  /**
   * Flips the flag without notifying the RecyclerView, so visible rows show the change only when
   * they are rebound.
   */
  void toggleEditMode(){
    editMode = !editMode;
  }

  /**
   * Must be set before any delete click, which dereferences the listener.
   */
  public void setListener(OnGroupActionListener listener){
    this.listener = listener;
  }

  interface OnGroupActionListener {
    void onGroupMemberDeleteRequested(GroupMember member);
  }
}
