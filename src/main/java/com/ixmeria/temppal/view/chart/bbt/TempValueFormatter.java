/*
 * Formats axis values with two decimals and a dot separator, so 36.5 becomes "36.50" and 100.4
 * becomes "100.40".
 */
package com.ixmeria.temppal.view.chart.bbt;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.AxisValueFormatter;

import java.util.Locale;

public class TempValueFormatter implements AxisValueFormatter {
	@Override
	public String getFormattedValue(float value, AxisBase axis) {
		return String.format(Locale.US, "%3.2f", value);
	}

	@Override
	public int getDecimalDigits() {
		return 0;
	}
}
