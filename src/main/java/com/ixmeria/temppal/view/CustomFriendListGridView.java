/*
 * Compound view with a two-column grid of menu tiles, built from two fixed entries whose names and
 * icons come from resources. Each tile shows an icon, a name and a CustomBadge count, and is sized
 * from the screen width. A tap is forwarded by index to the listener only when the item is
 * clickable. updateBadge stores a new count on an item and redraws the grid.
 */
package com.ixmeria.temppal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.event.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomFriendListGridView extends LinearLayout {

    public interface MenuItemClickListener {
        void onMenuItemClick(int index);
    }

    /**
     * Items start with a badge count of 0 and clickable set to true; this class has no setter that
     * changes clickable.
     */
    public class MenuItem {

        private String name;
        private int iconRes;
        private int badgeCount;
        private boolean showBadge;
        private boolean clickable;

        MenuItem(String name, int iconRes, boolean showBadge){

            this.badgeCount = 0;
            this.clickable = true;

            this.name = name;
            this.iconRes = iconRes;
            this.showBadge = showBadge;
        }

        String getName() {
            return name;
        }

        int getIconRes() {
            return iconRes;
        }

        void setBadgeCount(int badgeCount) {
            this.badgeCount = badgeCount;
        }

        int getBadgeCount(){
            return badgeCount;
        }

        boolean isClickable(){
            return clickable;
        }
    }

    public class MenuAdapter extends BaseAdapter {

        private Context context;
        private List<MenuItem> items = new ArrayList<>();

        public MenuAdapter(Context context, List<MenuItem> items){
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            // The count comes from menuNames rather than items. The two have the same length
            // because init builds exactly one item per name.
            return menuNames.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the name string for the tile, not the MenuItem.
            return menuNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates only when there is no view to recycle; recycled views are resized and
            // refilled below like new ones.
            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.item_menu, parent, false);
            }

            ViewGroup.LayoutParams params;

            // == resize menu item ==
            params = convertView.getLayoutParams();
            // Each tile is half the screen width wide and a quarter of it tall, so two columns
            // fill a row. Example: a 1080 px wide screen gives 540 by 270 tiles.
            params.width = DisplayUtils.getScreenWidth(context) / 2;
            params.height = DisplayUtils.getScreenWidth(context) / 4;
            convertView.setLayoutParams(params);

            // == retrieve views ==
            ImageView menuIcon = (ImageView) convertView.findViewById(R.id.menu_icon_image_view);
            TextView menuName = (TextView) convertView.findViewById(R.id.menu_name_text);
            CustomBadge menuIconBadge = (CustomBadge) convertView.findViewById(R.id.menu_icon_badge);

            // == set views values ==
            menuIcon.setImageResource(items.get(position).getIconRes());
            menuName.setText(items.get(position).getName());
            // CustomBadge hides counts of zero or less, so items with no count show no badge.
            menuIconBadge.setBadgeCount(items.get(position).getBadgeCount());

            // Items that are not clickable are drawn at 20% opacity.
            menuIcon.setAlpha(items.get(position).isClickable() ? 1F : 0.2F);

            return convertView;
        }
    }

    private Context context;

    private List<MenuItem> menuItems = new ArrayList<>();

    /**
     * Index-aligned with menuIcons; the two arrays together define the tiles.
     */
    private String[] menuNames;

    private int[] menuIcons;

    // == < Views > ==
    private MenuAdapter menuAdapter;
    // == </ Views > ==

    private MenuItemClickListener eventListener;

    public CustomFriendListGridView(Context context) {
        super(context);
        init(context);
    }

    public CustomFriendListGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomFriendListGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        this.menuNames = new String[]{ getContext().getString(R.string.CUSTOM_FRIEND_LIST_GRID_VIEW_INVITATION),
                getContext().getString(R.string.CUSTOM_FRIEND_LIST_GRID_VIEW_ADD_GROUP)};

        this.menuIcons = new int[]{ R.drawable.ic_invitation_gray,
                R.drawable.ic_addgroup_gray};

        this.context = context;

        LayoutInflater.from(context).inflate(R.layout.custom_menu_gridview, this, true);

        GridView menuGridView = (GridView) findViewById(R.id.menu_gridview);

        menuGridView.setNumColumns(2);
        // The grid is stretched to the full screen width to match the half-width tiles.
        menuGridView.getLayoutParams().width = DisplayUtils.getScreenWidth(context);

        // == setup grid view ==
        menuItems.clear();

        // One item per name, taking its icon from the same index of menuIcons.
        for (int i = 0; i < menuNames.length; i++) {
            // == false showBadge ==
            menuItems.add(new MenuItem(menuNames[i], menuIcons[i], false));
        }

        menuAdapter = new MenuAdapter(context, menuItems);

        menuGridView.setAdapter(menuAdapter);

        menuGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are dropped when no listener is set or when the item is not clickable.
                if(eventListener != null && menuItems.get(position).isClickable()){
                    eventListener.onMenuItemClick(position);
                }
            }
        });
    }

    public void setCustomEventListener(MenuItemClickListener listener) {
        this.eventListener = listener;
    }

    public void updateBadge(int index, int total){
        // Items that are not clickable always get 0, which keeps their badge hidden. The index
        // must refer to one of the two items built in init.
        menuItems.get(index).setBadgeCount(!menuItems.get(index).isClickable()? 0 : total);
        menuAdapter.notifyDataSetChanged();
    }
}
