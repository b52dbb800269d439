/* stand-in for MPAndroidChart 3.x Legend, written from the app's callers: only switched off; this stand-in draws no legend. */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
