/*
 * A labelled button that opens a dialog listing string-array choices and reports the picked entry
 * to a listener. init inflates the layout and finds the label and button. setChoices or
 * setChoicesWithValues must then be called to set the label, store the listener and attach the
 * click handler, and calling either again replaces all three. In single-choice mode selectedIndex
 * is shared state: it pre-checks a dialog row, changes on each pick and can be preset with
 * selectByValue. The picked text goes onto the button, while selectedValue holds either that text
 * or, with setChoicesWithValues, the entry at the same position in a separate values array.
 */
package com.ixmeria.temppal.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmeria.temppal.R;

public class AccountInfoButtonView extends LinearLayout {

    /**
     * Replaced by each setChoices call; the dialog handlers call it directly, so it must be
     * non-null by the time a choice is picked.
     */
    private OnSelectionListener listener;
    private TextView itemNameView;
    private Button button;
    /**
     * Stays "" until a dialog pick, even after setButtonText or selectByValue.
     */
    private String selectedValue = "";
    /**
     * Row pre-checked in the single-choice dialog, starting at the first row; only single-choice
     * picks and selectByValue change it.
     */
    private int selectedIndex = 0;

    public AccountInfoButtonView(Context context) {
        super(context);
        init(context);
    }

    public AccountInfoButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AccountInfoButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * All three constructors call this, so the label and button exist before any setter runs;
     * inflating with attachToRoot true adds the layout's views as children of this view.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.custom_account_info_button, this, true);

        itemNameView = (TextView) findViewById(R.id.account_info_item_name);
        button = (Button) findViewById(R.id.account_info_button);
    }

    public void setHint(String hint) {
        button.setHintTextColor(getResources().getColor(R.color.dGray));
        button.setHint(hint);
    }

    /**
     * The cast requires the button's LayoutParams to be LinearLayout.LayoutParams; the margin is
     * given in pixels.
     */
    public void setButtonEndMargin(int buttonEndMargin) {
        LinearLayout.LayoutParams params = (LayoutParams) button.getLayoutParams();
        params.setMarginEnd(buttonEndMargin);
        button.setLayoutParams(params);
    }

    /**
     * choicesId is a string-array resource used both for the dialog rows and for the button text.
     * With singleChoice the dialog shows radio rows checked at selectedIndex and is closed by the
     * handler; otherwise it shows a plain list, which Android dismisses on click by itself.
     */
    public void setChoices(final String title, final int choicesId, final boolean singleChoice, OnSelectionListener onSelectionListener) {

        listener = onSelectionListener;
        itemNameView.setText(title);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                if (singleChoice) {
                    dialogBuilder.setTitle(title).setSingleChoiceItems(choicesId, selectedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reloads the array on each pick to map the row position to its text,
                            // for example which 2 gives choices[2].
                            String[] choices = getResources().getStringArray(choicesId);
                            selectedIndex = which;
                            button.setText(choices[which]);
                            selectedValue = choices[which];
                            listener.onValueSelected(selectedValue);
                            // A single-choice dialog stays open after a radio click, so the
                            // handler closes it here.
                            dialog.cancel();
                        }
                    });
                } else {
                    dialogBuilder.setTitle(title).setItems(choicesId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String[] choices = getResources().getStringArray(choicesId);
                            button.setText(choices[which]);
                            selectedValue = choices[which];
                            listener.onValueSelected(selectedValue);
                        }
                    });
                }
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            }
        });
    }

    /**
     * displayId and valuesId must be parallel arrays in the same order, with values at least as
     * long as displays. For example, with displays {"Male","Female"} and values {"M","F"}, picking
     * row 1 shows "Female" on the button but reports and stores "F". singleChoice is a boxed
     * Boolean and must not be null when the button is clicked.
     */
    public void setChoicesWithValues(final String title, final int valuesId, final int displayId, final Boolean singleChoice, OnSelectionListener onSelectionListener) {

        listener = onSelectionListener;
        itemNameView.setText(title);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                if (singleChoice) {
                    dialogBuilder.setTitle(title).setSingleChoiceItems(displayId, selectedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String[] displays = getResources().getStringArray(displayId);
                            selectedIndex = which;
                            button.setText(displays[which]);
                            String[] values = getResources().getStringArray(valuesId);
                            selectedValue = values[which];
                            listener.onValueSelected(selectedValue);
                            dialog.cancel();
                        }
                    });
                } else {
                    dialogBuilder.setTitle(title).setItems(displayId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String[] displays = getResources().getStringArray(displayId);
                            button.setText(displays[which]);
                            String[] values = getResources().getStringArray(valuesId);
                            selectedValue = values[which];
                            listener.onValueSelected(selectedValue);
                        }
                    });
                }
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            }
        });
    }

    public void setItemNameHtmlTextView(String text) {

        itemNameView.setText(Html.fromHtml(text));
    }

    public void setButtonText(String text) {

        button.setText(text);
    }

    /**
     * Finds the first entry equal to searchValue and moves only selectedIndex; the button text and
     * selectedValue are left alone, and a null or unmatched value leaves the index unchanged. Pass
     * valuesId when presetting a setChoicesWithValues button, so the index matches the display
     * row.
     */
    public void selectByValue(int choicesId, String searchValue) {

        String[] values = getResources().getStringArray(choicesId);
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(searchValue)) {
                selectedIndex = i;
                return;
            }
        }
    }

    /**
     * Returns whatever the button currently shows, which may come from setButtonText rather than a
     * pick.
     */
    public String getButtonText() {

        return button.getText().toString();
    }

    public String getSelectedValue() {

        return selectedValue;
    }

    public interface OnSelectionListener {
        void onValueSelected(String value);
    }
}
