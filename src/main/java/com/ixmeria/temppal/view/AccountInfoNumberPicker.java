/*
 * Compound view for entering a height or weight: an item label, a unit button and a value button
 * that opens a dialog with a NumberPicker. buildValueRange fills the picker with entries that step
 * down from a maximum to a minimum, formatted in the current unit. Pressing Done writes the chosen
 * entry onto the value button and reports the unit and value to the listener. Choosing a unit from
 * the unit button's list converts the held value, reports it, relabels the button and rebuilds the
 * range. The current unit is not stored anywhere: getUnitText derives it from the unit button's
 * text each time it is needed.
 */
package com.ixmeria.temppal.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.event.DisplayUtils;
import com.ixmeria.temppal.event.TemperatureConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AccountInfoNumberPicker extends LinearLayout {

    /**
     * Receives the unit name and value string when the user confirms a value with Done or switches
     * unit.
     */
    public interface UnitValueListener {
        void onValueSelected(String unit, String value);
    }

    private Context context;

    // == < Views > ==
    private TextView itemNameView;
    private Button unitButton;
    private Button valueButton;
    /**
     * Built once in init and holds both the picker and the Done button, so the same picker
     * instance is reused across every range rebuild.
     */
    private Dialog valueDialog;
    private NumberPicker numberPicker;
    private Button doneButton;
    // == </ Views > ==

    private boolean isDefault = false;

    /**
     * Picker entries in unit-formatted form, index-aligned with NumberPicker positions.
     * displayValues holds matching labels only while the unit is ft/in.
     */
    private List<String> values = new ArrayList<>();
    private List<String> displayValues = new ArrayList<>();

    /**
     * Value in the current unit's format, shared by the picker listener, the Done handler, unit
     * switching and buildValueRange, which uses it to position the wheel. It starts empty.
     */
    private String selectedValue = "";
    /**
     * Either "Height" or "Weight"; it selects which unit arrays getUnitText reads.
     */
    private String unitType = "";

    private UnitValueListener unitListener;

    public AccountInfoNumberPicker(Context context) {
        super(context);
        init(context);
    }

    public AccountInfoNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AccountInfoNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        this.context = context;

        LayoutInflater.from(context).inflate(R.layout.custom_account_info_number_picker, this, true);

        itemNameView = (TextView) findViewById(R.id.account_info_number_item_name);
        unitButton = (Button) findViewById(R.id.account_info_number_unit_button);
        valueButton = (Button) findViewById(R.id.account_info_number_value_button);

        valueDialog = new Dialog(context);
        valueDialog.setContentView(R.layout.dialog_quick_alert_temp);

        numberPicker = (NumberPicker) valueDialog.findViewById(R.id.temp_number_picker);
        doneButton = (Button) valueDialog.findViewById(R.id.done_button);

        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Picker positions index straight into values, so values must always be rebuilt
                // together with the picker range.
                selectedValue = values.get(newVal);
            }
        });

        valueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                valueDialog.show();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // selectedValue changes from the picker only when the wheel moves, so pressing
                // Done without scrolling commits the value held before. An empty value is ignored
                // by updateValueDisplay but is still passed to the listener.
                updateValueDisplay(getUnitText(), selectedValue);

                unitListener.onValueSelected(getUnitText(), selectedValue);

                // Once a value has been committed, later unit changes rewrite the value button
                // instead of only converting selectedValue.
                isDefault = false;

                valueDialog.dismiss();
            }
        });
    }

    public void setItemAndHint(String itemName, String hint){
        itemNameView.setText(itemName);

        valueDialog.setTitle(itemName);

        valueButton.setHintTextColor(getResources().getColor(R.color.dGray));
        valueButton.setHint(hint);
    }

    public void setupUnitSelection(final int unitArrayRes, final int labelArrayRes,
                                   final float maxValue, final float minValue, final float step){

        // Any array other than height_list is treated as weight.
        if(unitArrayRes == R.array.height_list) unitType = "Height";
        else unitType = "Weight";

        // == setup value range ==
        buildValueRange(maxValue, minValue, step);
        // ===

        unitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder selectUnitDialog = new AlertDialog.Builder(context);

                selectUnitDialog.setTitle(itemNameView.getText().toString())
                        .setItems(labelArrayRes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // getUnitText is read here, before the button is relabeled further
                                // down, so it still returns the old unit and the conversion goes
                                // from the old unit to the new one.
                                String value = convertValue(selectedValue, getUnitText(),
                                        getResources().getStringArray(unitArrayRes)[which]);

                                unitListener.onValueSelected(
                                        getResources().getStringArray(unitArrayRes)[which], value);

                                // The button shows the label entry. getUnitText later maps this
                                // text back through the *_list_value arrays, and text that matches
                                // no entry there falls back to the first unit.
                                unitButton.setText(getResources().getStringArray(labelArrayRes)[which]);

                                // A default that is not yet shown is only converted. A displayed
                                // value is redrawn, and updateValueDisplay also stores it as
                                // selectedValue.
                                if(isDefault) selectedValue = value;
                                else {
                                    updateValueDisplay(
                                            getResources().getStringArray(unitArrayRes)[which], value);
                                }

                                // Rebuilt after relabeling so the entries are formatted in the new
                                // unit and the wheel lands on the converted value.
                                buildValueRange(maxValue, minValue, step);
                            }
                        });

                selectUnitDialog.create().show();
            }
        });
    }

    public void setListener(UnitValueListener listener) {
        this.unitListener = listener;
    }

    /**
     * Example: max 200, min 100, step 0.5 in cm gives "200.0", "199.5" down to "100.0", which is
     * 201 entries. Converted units can format different floats to the same string, so repeated
     * strings are skipped. %.1f follows the default locale and may give a decimal comma, which
     * convertValue accounts for.
     */
    private void buildValueRange(float maxValue, float minValue, float step){

        values.clear();
        displayValues.clear();

        for(float i = maxValue; i >= minValue; i-=step){

            String value = formatValue(i, getUnitText());

            // For ft/in the label is built from the first and third whitespace-separated tokens of
            // the formatted value.
            String valueSplit[] = value.trim().split("\\s+");

            if(!values.contains(value)){
                values.add(value);
                if(getUnitText().equals("ft/in")){
                    displayValues.add(getResources().getString(
                            R.string.ACCOUNT_INFO_FEET_AND_INCH, valueSplit[0], valueSplit[2]));
                }
            }
        }

        // Cleared before the range changes so the picker never pairs the new range with the old,
        // possibly shorter, label array.
        numberPicker.setDisplayedValues(null);

        numberPicker.setMaxValue(values.size() - 1);
        numberPicker.setMinValue(0);

        numberPicker.setOnLongPressUpdateInterval(100);

        // ft/in shows the formatted labels; the other units show the raw entries.
        if(getUnitText().equals("ft/in")) {

            numberPicker.setDisplayedValues(displayValues.toArray(
                    new String[displayValues.size()]));
        }
        else {
            numberPicker.setDisplayedValues(values.toArray(new String[values.size()]));
        }

        // Puts the wheel on the held value, or on index 0 (the largest entry) when the value is
        // not in the list.
        numberPicker.setValue(indexOfValue(selectedValue));
        numberPicker.setWrapSelectorWheel(false);

        // The picker is sized to 85% of the screen width and 35% of the screen height, centered.
        LayoutParams params = new LayoutParams(
                (int) (DisplayUtils.getScreenWidth(context) * 0.85),
                (int) (DisplayUtils.getScreenHeight(context) * 0.35));
        params.gravity = Gravity.CENTER;

        numberPicker.setLayoutParams(params);
    }

    /**
     * Linear search by string equality. An empty or unmatched value returns 0.
     */
    private int indexOfValue(String selectedValue){

        for(int i = 0; i < values.size(); i++){
            if(values.get(i).equals(selectedValue)) return i;
        }

        return 0;
    }

    /**
     * cm and kg use one decimal place in the default locale. A unit not listed here yields an
     * empty string.
     */
    private String formatValue(float value, String toUnit){

        String valueString = "";

        switch(toUnit){

            case "cm":
            case "kg":
                valueString = String.format(Locale.getDefault(), "%.1f", value);
                break;

            case "ft/in":
                valueString = TemperatureConverter.toFeetInch(value);
                break;

            case "pound":
                valueString = TemperatureConverter.toPound(value);
                break;
        }

        return valueString;
    }

    /**
     * Returns the input unchanged when it is empty or when both units are the same. An unknown
     * target unit yields an empty string. The kg and pound targets replace a decimal comma with a
     * point before parsing; the cm target passes the string to toCm as is.
     */
    private String convertValue(String value, String fromUnit, String toUnit){

        String result = value;

        if(result.equals("")) return result;

        if(!fromUnit.equals(toUnit)){

            switch(toUnit){

                case "cm":
                    result = TemperatureConverter.toCm(value);
                    break;

                case "kg":
                    result = TemperatureConverter.toKg(Float.valueOf(value.replace(',', '.')));
                    break;

                case "pound":
                    result = TemperatureConverter.toPound(Float.valueOf(value.replace(',', '.')));
                    break;

                case "ft/in":
                    result = TemperatureConverter.toFeetInch(Float.valueOf(value));
                    break;

                default:
                    result = "";
                    break;
            }
        }

        return result;
    }

    /**
     * Finds the unit button text in the *_list_value array and returns the entry at the same index
     * of the *_list array. Text that matches nothing returns index 0.
     */
    public String getUnitText(){

        String[] unitText;
        String[] unitTextValue;

        if(unitType.equals("Height")){
            unitText = getResources().getStringArray(R.array.height_list);
            unitTextValue = getResources().getStringArray(R.array.height_list_value);
        }
        else {
            unitText = getResources().getStringArray(R.array.weight_list);
            unitTextValue = getResources().getStringArray(R.array.weight_list_value);
        }

        int result = 0;

        for(int i = 0; i < unitTextValue.length; i++){
            if(unitTextValue[i].equals(unitButton.getText().toString())){
                result = i;
                break;
            }
        }

        return unitText[result];
    }

    public String getValueText(){
        return valueButton.getText().toString();
    }

    public void setUnitButtonText(String unitText){
        unitButton.setText(unitText);
    }

    /**
     * The reverse of getUnitText: it finds the unit name in unitList and shows the entry at the
     * same index of unitListValue, using index 0 if nothing matches. The parameter shadows the
     * unitType field, which stays unchanged.
     */
    public void setUnitFromArray(String unitType, int unitList, int unitListValue){
        String[] unitText = getResources().getStringArray(unitList);
        String[] unitTextValue = getResources().getStringArray(unitListValue);

        int result = 0;

        for(int i = 0; i < unitText.length; i++){
            if(unitText[i].equals(unitType)){
                result = i;
                break;
            }
        }

        unitButton.setText(unitTextValue[result]);
    }

    /**
     * Empty values are ignored. Any other value becomes selectedValue, even when the unit is not
     * one of the four cases and the button text stays as it was.
     */
    public void updateValueDisplay(String unit, String value){

        if(value.equals("")) return;

        selectedValue = value;

        switch(unit){
            case "cm":
                valueButton.setText(getResources().getString(R.string.ACCOUNT_INFO_CM, value));
                break;

            case "ft/in":

                String valueSplit[] = value.trim().split("\\s+");

                valueButton.setText(getResources().getString(
                        R.string.ACCOUNT_INFO_FEET_AND_INCH, valueSplit[0], valueSplit[2]));
                break;

            case "kg":
                valueButton.setText(getResources().getString(R.string.ACCOUNT_INFO_KG, value));
                break;

            case "pound":
                valueButton.setText(getResources().getString(R.string.ACCOUNT_INFO_POUND, value));
                break;
        }
    }

    /**
     * Stores the value without showing it: the value button keeps its hint until Done is pressed.
     * The picker opens on this value only after the next buildValueRange, such as the one in
     * setupUnitSelection.
     */
    public void setDefaultValue(String defaultWeight){
        selectedValue = defaultWeight;
        isDefault = true;
    }

}
