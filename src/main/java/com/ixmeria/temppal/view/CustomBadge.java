/*
 * Badge view that shows a count in a text view, hidden for counts of zero or less and shown as the
 * text "N" above 99.
 */
package com.ixmeria.temppal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmeria.temppal.R;

public class CustomBadge extends LinearLayout {

    private TextView countText;

    public CustomBadge(Context context) {
        super(context);
        init(context);
    }

    public CustomBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomBadge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.custom_badge, this, true);
        countText = (TextView) findViewById(R.id.badge_count_textview);
        countText.setVisibility(View.INVISIBLE);
    }

    /**
     * Example: 0 sets the text "0" but keeps it invisible; 150 shows "N". Negative counts are
     * hidden as well.
     */
    public void setBadgeCount(int count){

        if(count > 0) countText.setVisibility(View.VISIBLE);
        else countText.setVisibility(View.INVISIBLE);

        if(count > 99) countText.setText("N");
        else countText.setText(String.valueOf(count));
    }

    public int getBadgeCount(){
        // Reads the count back from the displayed text. "N" maps to 100, so any count above 99
        // reads back as 100.
        return countText.getText().toString().equals("N")?
                100 : Integer.parseInt(countText.getText().toString());
    }

}
