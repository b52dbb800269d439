/*
 * A labelled button that opens a date picker and reports the chosen day. selectedDate is shared
 * state: it starts at the current moment, can be replaced by setDefaultDate, seeds the picker, and
 * is updated on each pick while keeping its time of day. setListener builds the dialog once from
 * selectedDate, so setDefaultDate must come before it for the picker to open on that date.
 */
package com.ixmeria.temppal.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.event.DateFormatCache;

import org.joda.time.DateTime;

public class AccountInfoDateButton extends LinearLayout {

    private OnDateSelectedListener listener;
    private TextView itemNameView;
    private Button button;
    /**
     * Set from DateTime.now() in init and replaced by setDefaultDate.
     */
    private DateTime selectedDate;
    private String selectedValue = "";

    public AccountInfoDateButton(Context context) {
        super(context);
        init(context);
    }

    public AccountInfoDateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AccountInfoDateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.custom_account_info_date_button, this, true);

        itemNameView = (TextView) findViewById(R.id.account_info_date_item_name);
        button = (Button) findViewById(R.id.account_info_date_button);

        selectedDate = DateTime.now();
    }

    /**
     * DatePickerDialog months are zero-based while Joda months start at 1, hence the -1 when
     * seeding and the +1 on return; picking March gives monthOfYear 2, stored as month 3.
     */
    public void setListener(OnDateSelectedListener onDateSelectedListener) {

        listener = onDateSelectedListener;
        final DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // withDate keeps the hour, minute and zone of the previous selectedDate. The
                // listener runs before selectedValue and the button text change, so during the
                // callback getSelectedValue still returns the previous pick.
                selectedDate = selectedDate.withDate(year, monthOfYear + 1, dayOfMonth);
                listener.onDateSelected(selectedDate);
                selectedValue = DateFormatCache.INSTANCE.format("yyyy-MM-dd", selectedDate);
                button.setText(DateFormatCache.INSTANCE.format("yyyy-MM-dd", selectedDate));
            }
        }, selectedDate.getYear(), selectedDate.getMonthOfYear() - 1, selectedDate.getDayOfMonth());

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });
    }

    /**
     * Only replaces selectedDate: the button text and selectedValue stay as they were, and a
     * dialog already built by setListener keeps its earlier start date. The date must be non-null,
     * because setListener and getDateString dereference it.
     */
    public void setDefaultDate(DateTime date) {

        selectedDate = date;
    }

    public void setItemNameTextView(String text) {

        itemNameView.setText(text);
    }

    public void setItemNameHtmlTextView(String text) {

        itemNameView.setText(Html.fromHtml(text));
    }

    public void setButtonText(String text) {

        button.setText(text);
    }

    public void setHint(String hint) {

        button.setHintTextColor(getResources().getColor(R.color.dGray));
        button.setHint(hint);
    }

    public void setButtonEndMargin(int margin) {

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
        params.setMarginEnd(margin);
        button.setLayoutParams(params);
    }

    public String getDateString() {

        // Returns "" when getMillis() is 0. Otherwise the date uses slashes, unlike the dashes in
        // selectedValue and the button text.
        if(selectedDate.getMillis() == 0){
            return "";
        }else {
            return DateFormatCache.INSTANCE.format("yyyy/MM/dd", selectedDate);
        }

    }

    /**
     * Stays "" until a date is picked in the dialog, even after setDefaultDate.
     */
    public String getSelectedValue() {

        return selectedValue;
    }

    public interface OnDateSelectedListener {
        void onDateSelected(DateTime date);
    }
}
