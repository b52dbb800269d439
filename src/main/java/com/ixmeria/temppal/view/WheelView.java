package com.ixmeria.temppal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.List;

/**
 * A scroll wheel of text items with one selected item, on the platform NumberPicker.
 */
public class WheelView extends NumberPicker {
    private List<String> items;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Items shown above and below the selection. The platform wheel always shows one on each
     * side, so larger offsets change nothing.
     */
    public void setOffset(int offset) {
    }

    public void setItems(List<String> items) {
        this.items = items;
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(items.size() - 1);
        setDisplayedValues(items.toArray(new String[items.size()]));
        setWrapSelectorWheel(false);
    }

    public void setSeletion(int index) {
        setValue(index);
    }

    public String getSeletedItem() {
        return items.get(getValue());
    }

    public int getSeletedIndex() {
        return getValue();
    }
}
