/*
 * Shows a fixed 3×3 menu of icons and labels and reports taps to an optional listener.
 * Construction inflates the layout, sizes the grid as a square from DisplayUtils.getMenuSize,
 * builds one MenuItem per entry of the parallel name and icon arrays, and binds them through
 * MenuAdapter. The adapter and the view share the same MenuItem list, so setItemEnabled and
 * setItemBadgeCount change an item and then call notifyDataSetChanged to redraw. The ninth entry
 * has an empty name, is drawn blank and is ignored when tapped.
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

public class CustomMenuGridView extends LinearLayout {

    private GridView menuGridView;
    private MenuAdapter menuAdapter;
    /**
     * Shared by reference with MenuAdapter.items and holds one MenuItem per menuNames entry in the
     * same order, so a list index equals a grid position.
     */
    private List<MenuItem> menuItems = new ArrayList<>();
    private OnMenuItemClickListener itemClickListener;
    private Context context;


    /**
     * Built during field initialization, which runs after the super constructor and before init,
     * so getContext() is already usable and init sees the filled array. The last, empty entry is
     * the cell that is hidden and not clickable.
     */
    private String[] menuNames = { getContext().getString(R.string.CUSTOM_MENU_GRID_VIEW_FRIEND_LIST),
                                getContext().getString(R.string.CUSTOM_MENU_GRID_VIEW_CLOUD_MONITOR),
                                getContext().getString(R.string.CUSTOM_MENU_GRID_VIEW_SHARING_AUTHORIZATION),
                                getContext().getString(R.string.CUSTOM_MENU_GRID_VIEW_BBT),
                                getContext().getString(R.string.CUSTOM_MENU_GRID_VIEW_ALERT),
                                getContext().getString(R.string.CUSTOM_MENU_GRID_VIEW_MEDICATION_REMINDER),
                                getContext().getString(R.string.CUSTOM_MENU_GRID_VIEW_SETTINGS),
                                getContext().getString(R.string.CUSTOM_MENU_GRID_VIEW_TEMP_PAL_INFO),
                                ""};

    /**
     * Parallel to menuNames: init reads menuIcons[i] for each name index, so this array needs at
     * least as many entries as menuNames. The last icon belongs to the hidden empty cell.
     */
    private int[] menuIcons = { R.drawable.ic_friend_gray_l,
                                R.drawable.ic_cloudmonitor_gray_l,
                                R.drawable.ic_authorization_gray_l,
                                R.drawable.ic_bbt_gray_l,
                                R.drawable.ic_alert_gray_l,
                                R.drawable.ic_pill_gray_l,
                                R.drawable.ic_setting_gray_l,
                                R.drawable.ic_weetag_gray_l,
                                R.drawable.ic_weetag_gray_l};

    /**
     * Per-cell state read by MenuAdapter.getView; badgeCount starts at 0 and enabled starts at
     * true until the outer view's setters change them.
     */
    public class MenuItem {
        private String name;
        private int iconRes;
        private int badgeCount = 0;
        private boolean enabled = true;
        private boolean highlighted;

        MenuItem(String name, int iconRes, boolean highlighted) {
            this.name = name;
            this.iconRes = iconRes;
            this.highlighted = highlighted;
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

        int getBadgeCount() {
            return badgeCount;
        }

        boolean isEnabled() {
            return enabled;
        }

        void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    public CustomMenuGridView(Context context) {
        super(context);
        init(context);
    }

    public CustomMenuGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomMenuGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.custom_menu_gridview, this, true);
        menuGridView = (GridView) findViewById(R.id.menu_gridview);
        // Nine items in three columns give three rows. Each cell is later sized to a third of the
        // same menu size, so a menu size of 900 gives 300 by 300 cells.
        menuGridView.setNumColumns(3);
        menuGridView.getLayoutParams().height = DisplayUtils.getMenuSize(context);
        menuGridView.getLayoutParams().width = DisplayUtils.getMenuSize(context);

        // Cleared before filling so the list holds exactly one item per menuNames entry.
        menuItems.clear();
        for (int i = 0; i < menuNames.length; i++)
            menuItems.add(new MenuItem(menuNames[i], menuIcons[i], false));

        menuAdapter = new MenuAdapter(context, menuItems);

        menuGridView.setAdapter(menuAdapter);

        // Forwards a tap only when a listener is set, the position is not the last (empty) cell
        // and the item is enabled; a tap on position 8 or on a disabled item is dropped.
        menuGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // no empty button
                if (itemClickListener != null &&
                        position != (menuItems.size()-1) &&
                        menuItems.get(position).isEnabled()) {
                    itemClickListener.onMenuItemSelected(position);
                }
            }
        });
    }

    public void setCustomEventListener(OnMenuItemClickListener custom) {
        this.itemClickListener = custom;
    }

    /**
     * index must be 0 to 8, or ArrayList.get throws IndexOutOfBoundsException. A disabled item
     * stores 0 instead of the given count, so it shows no badge number.
     */
    public void setItemBadgeCount(int index, int source) {
        // if item disable, no need to show count
        source = menuItems.get(index).isEnabled() ? source : 0;
        menuItems.get(index).setBadgeCount(source);
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Disabling dims the icon to 0.2 alpha in getView and makes the click handler ignore taps on
     * the item. The stored badge count stays as it is.
     */
    public void setItemEnabled(int index, boolean enabled) {
        menuItems.get(index).setEnabled(enabled);
        menuAdapter.notifyDataSetChanged();
    }

    public interface OnMenuItemClickListener {
        void onMenuItemSelected(int position);
    }

    /**
     * Renders the shared MenuItem list; getCount and getItem read the outer menuNames array, which
     * has the same length as the list.
     */
    public class MenuAdapter extends BaseAdapter {
        private List<MenuItem> items = new ArrayList<>();
        private Context context;

        public MenuAdapter(Context context, List<MenuItem> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return menuNames.length;
        }

        @Override
        public Object getItem(int position) {
            return menuNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vg = convertView;
            // Reuses a recycled cell when the GridView supplies one; otherwise it inflates
            // item_menu without attaching it to the parent.
            if (vg == null) {
                vg = LayoutInflater.from(context).inflate(R.layout.item_menu, parent, false);
            }
            ViewGroup.LayoutParams lp = vg.getLayoutParams();
            // Integer division: a menu size of 1000 gives 333-pixel cells, leaving one pixel
            // unused per row.
            lp.width = DisplayUtils.getMenuSize(context) / 3;
            lp.height = DisplayUtils.getMenuSize(context) / 3;
            vg.setLayoutParams(lp);

            ImageView iconImg = (ImageView) vg.findViewById(R.id.menu_icon_image_view);
            TextView nameText = (TextView) vg.findViewById(R.id.menu_name_text);
            CustomBadge badge = (CustomBadge) vg.findViewById(R.id.menu_icon_badge);
            iconImg.setImageResource(items.get(position).getIconRes());
            nameText.setText(items.get(position).getName());
            badge.setBadgeCount(items.get(position).getBadgeCount());
            // Disabled items are drawn at 20 percent opacity and enabled ones at full opacity.
            iconImg.setAlpha(items.get(position).isEnabled() ? 1f : 0.2f);
            // invisible for empty button
            if (position == (items.size()-1)) {
                iconImg.setVisibility(INVISIBLE);
                nameText.setVisibility(INVISIBLE);
            } else {
                // Visibility is reset for every other position because a recycled view may have
                // been the hidden last cell and would otherwise stay invisible.
                iconImg.setVisibility(VISIBLE);
                nameText.setVisibility(VISIBLE);
            }

            return vg;
        }
    }
}
