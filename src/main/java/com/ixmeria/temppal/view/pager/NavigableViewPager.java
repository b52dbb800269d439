/*
 * Composite view that combines a row of tab buttons, two switch indicators and a SwipeViewPager,
 * all inflated from one layout. setPagers supplies the page builders: it wires a
 * BuilderPagerAdapter to the pager and adds one equal-width button per builder, and clicking a
 * button jumps to its page. Page changes flow back through a page-change listener. That listener
 * notifies the registered PageSelectedListener and recolours the buttons and indicators.
 */
package com.ixmeria.temppal.view.pager;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixmeria.temppal.R;

import java.util.ArrayList;
import java.util.List;

public class NavigableViewPager extends LinearLayout {

    public interface PageSelectedListener {
        void onPageSelected(int position);
    }


    /**
     * Must be set through setListener before any page change, because the page-change callback
     * calls it without a null check.
     */
    private PageSelectedListener listener;
    private List<PageBuilder> builders;
    /**
     * Button at index i belongs to builder i and page i, so a page position can index this list
     * directly.
     */
    private List<Button> tabButtons = new ArrayList<>();
    private SwipeViewPager viewPager;
    private BuilderPagerAdapter pagerAdapter;
    private LinearLayout buttonContainer;
    private View leftSwitch;
    private View rightSwitch;
    private int selectedColor;

    public NavigableViewPager(Context context) {
        this(context, null);
    }

    public NavigableViewPager(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this with attach set to true places the inflated layout inside this
        // LinearLayout, so the findViewById calls below resolve against it.
        LayoutInflater.from(context).inflate(R.layout.custom_my_pager, this, true);

        buttonContainer = findViewById(R.id.pager_buttons);

        viewPager = findViewById(R.id.viewpager_home);
        leftSwitch = findViewById(R.id.switch_left);
        rightSwitch = findViewById(R.id.switch_right);

        // The getColor overload that takes a Theme exists only from API 23, so older devices use
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            selectedColor = getResources().getColor(R.color.colorPrimary, context.getTheme());
        } else {
            selectedColor = getResources().getColor(R.color.colorPrimary);
        }
    }


    public void setPagers(final List<PageBuilder> builders) {
        this.builders = builders;
        // The weight sum equals the tab count and each button has weight 1, so with 3 builders
        // each button gets a third of the row.
        buttonContainer.setWeightSum(builders.size());

        pagerAdapter = new BuilderPagerAdapter(getContext(), builders);
        viewPager.setAdapter(pagerAdapter);

        // A width of 0 lets the weight alone decide each button's width; this one params object is
        // shared by every button.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // These margins are raw pixels, not density-scaled units.
        layoutParams.setMargins(12, 0, 12, 0);
        layoutParams.weight = 1.0f;

        Resources res = getContext().getResources();
        for (int i = 0; i < builders.size(); i++) {
            // The anonymous click listener can only capture a final local, and the loop variable
            // changes, so its value is copied here.
            final int tabIndex = i;

            Button button = new Button(getContext());

            button.setBackgroundResource(android.R.color.transparent);
            button.setLayoutParams(layoutParams);
            button.setGravity(Gravity.TOP);
            button.setText(builders.get(i).getTitle(res));
            button.setSingleLine(true);
            button.setTextColor(getResources().getColor(R.color.landscape_title_gray));
            button.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(tabIndex);
                }
            });
            buttonContainer.addView(button);
            // Moves the button row to the end of its parent's children so it is drawn above its
            // siblings.
            buttonContainer.bringToFront();
            tabButtons.add(button);
        }

        // A ViewPager fires this only when the current item actually changes. Every button is
        // reset to gray, then the selected one is coloured.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                listener.onPageSelected(position);

                for (Button b : tabButtons) {
                    b.setTextColor(getResources().getColor(R.color.landscape_title_gray));
                }

                tabButtons.get(position).setTextColor(selectedColor);

                // Only two indicators exist: position 0 lights the left one, and any other
                // position lights the right one (position 2 of 3 lights the right).
                if (position == 0) {
                    leftSwitch.setBackgroundColor(selectedColor);
                    rightSwitch.setBackgroundColor(getResources().getColor(R.color.landscape_title_gray));
                } else {
                    leftSwitch.setBackgroundColor(getResources().getColor(R.color.landscape_title_gray));
                    rightSwitch.setBackgroundColor(selectedColor);
                }
            }

        });

    }

    /**
     * The button is coloured directly because ViewPager reports no selection when the index is
     * already current, for example tab 0 on a new pager. The index must be below the tab count.
     */
    public void setCurrentTab(int pageIndex) {
        tabButtons.get(pageIndex).setTextColor(selectedColor);
        viewPager.setCurrentItem(pageIndex);
    }

    /**
     * Returns a new empty list before setPagers is called, and the list passed to setPagers
     * afterwards.
     */
    public List<PageBuilder> getBuilders() {
        if (builders == null) {
            return new ArrayList<>();
        } else {
            return builders;
        }
    }

    public void setViewPagerSwipe(Boolean isPageSwipeable) {
        viewPager.setPagingEnabled(isPageSwipeable);
    }

    public void setListener(PageSelectedListener listener) {
        this.listener = listener;
    }
}
