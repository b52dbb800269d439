/*
 * Shows a line chart of temperature records together with a large reading, its time, and a min/max
 * or average summary, and switches between live, initializing and normal display states. Callers
 * pass in the record list with setRealmTemperatureDatas, choose a spacing with setDrawScaleMode,
 * and set a user with one of the setKiiUser overloads. They then call reloadData or
 * addLatestEntry, which turn records into TemperatureEntry points through addEntry. The user
 * fields decide the display unit, and chart taps arrive through the ReaderAccountLineChart marker
 * listener and are forwarded to a ChartViewListener. lastHighlighted and highlightedX remember
 * which point the reading and the highlight refer to.
 */
package com.ixmeria.temppal.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.e4_monitor_account.TemperatureUnitStore;
import com.ixmeria.temppal.event.TemperatureConverter;
import com.ixmeria.temppal.model.MonitorKiiUser;
import com.ixmeria.temppal.model.TempResourceModel;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;
import com.ixmeria.temppal.service.AppPreferences.TemperatureUnit;
import com.ixmeria.temppal.view.chart.reader_account.ReaderAccountLineChart;
import com.ixmeria.temppal.view.chart.reader_account.TemperatureEntry;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReaderAccountChartView extends RelativeLayout {
    private Context context;
    private ReaderAccountLineChart chart;
    private ProgressBar progressBar;
    private TextView timeTextView;
    private TemperatureView temperatureView;
    private ImageView circleImage;
    private ImageView backgroundImage;
    private RelativeLayout minMaxLayout;
    private TextView statsTitleView;
    private TextView statsValueView;
    private ImageButton switchButton;
    /**
     * Built for Locale.US with pattern 00.00, so the decimal separator is a dot and values are
     * padded, for example 36.5 becomes 36.50 and 5.2 becomes 05.20.
     */
    private DecimalFormat decimalFormat;
    /**
     * Read once in init; every orientation branch below uses this snapshot rather than re-reading
     * the configuration.
     */
    private Configuration configuration;
    private List<RealmTemperatureData> temperatureDatas;
    private RealmKiiUser kiiUser;
    private ImageButton liveButton;
    private TextView liveTextView;
    /**
     * True shows min/max in the stats area and false shows the average; tapping that area toggles
     * it.
     */
    private boolean minMaxMode = true;
    /**
     * Only stored and returned here; nothing in this class reads it while drawing.
     */
    private boolean inLiveMode = true;
    private boolean compactScale = false;
    /**
     * The entry whose reading is on display; chart selection or a highlighting addEntry sets it,
     * and the unit toggle and marker taps read it.
     */
    private TemperatureEntry lastHighlighted = null;
    /**
     * x of the most recently added entry, which highlightCurrentEntry returns to.
     */
    private float highlightedX;
    private ChartViewListener chartListener;
    /**
     * Controls how reloadData spaces points along x; LIVE places them at consecutive indexes.
     */
    private ReaderAccountChartScaleView.ScaleMode drawScaleMode = ReaderAccountChartScaleView.ScaleMode.LIVE;
    private MonitorKiiUser monitorKiiUser;

    public ReaderAccountChartView(Context context) {
        super(context);
        init(context);
    }

    public ReaderAccountChartView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public ReaderAccountChartView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init(context);
    }

    protected void init(Context context) {
        this.context = context;
        // The cast relies on the Locale.US number instance being a DecimalFormat, so a pattern can
        // be applied to it.
        decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        decimalFormat.applyPattern("00.00");
        LayoutInflater.from(context).inflate(R.layout.custom_reader_account_chart, this, true);
        configuration = getResources().getConfiguration();

        chart = (ReaderAccountLineChart) findViewById(R.id.chart);
        progressBar = (ProgressBar) findViewById(R.id.chart_progress_bar);
        timeTextView = (TextView) findViewById(R.id.temp_time_textView);
        temperatureView = (TemperatureView) findViewById(R.id.temp_number_textView);
        liveTextView = (TextView) findViewById(R.id.temp_live_textview);
        minMaxLayout = (RelativeLayout) findViewById(R.id.temp_min_max_layout);
        statsTitleView = (TextView) findViewById(R.id.temp_min_max_title_textView);
        statsValueView = (TextView) findViewById(R.id.temp_min_max_value_textView);
        switchButton = (ImageButton) findViewById(R.id.temp_switch_imageButton);
        liveButton = (ImageButton) findViewById(R.id.temp_live_imageButton);
        backgroundImage = (ImageView) findViewById(R.id.account_background_image);
        circleImage = (ImageView) findViewById(R.id.account_temperature_circle_image);

        chart.setDescription("");
        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawAxisLine(false);
        xAxis.setGridColor(getResources().getColor(R.color.chartGrayLine));
        xAxis.enableGridDashedLine(15f, 15f, 0);
        xAxis.setGridLineWidth(1);

        YAxis yAxisRight = chart.getAxisRight();
        yAxisRight.setEnabled(false);
        yAxisRight.setDrawGridLines(false);
        final YAxis yAxis = chart.getAxisLeft();
        yAxis.setDrawGridLines(false);
        yAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        yAxis.setLabelCount(21);
        // Leaves 60 pixels free above and below the plot and none at the sides.
        chart.setViewPortOffsets(0, 60, 0, 60);
        chart.getLegend().setEnabled(false);
        // Both orientations start the left axis at 25 to 45, the full Celsius range;
        // applyAxisRange later replaces this according to the unit and scale.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            xAxis.setLabelCount(5, false);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            YAxis leftAxis = chart.getAxisLeft();
            leftAxis.setDrawAxisLine(false);
            leftAxis.setAxisMaxValue(45f);
            leftAxis.setAxisMinValue(25f);
        } else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape hides the background image, although showTemperature still sets its
            // resource.
            backgroundImage.setVisibility(INVISIBLE);
            xAxis.setLabelCount(7, false);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            YAxis leftAxis = chart.getAxisLeft();
            leftAxis.setAxisMaxValue(45f);
            leftAxis.setAxisMinValue(25f);
        }
        // Starts with empty LineData so addEntry can always fetch it and add the single data set
        // on first use.
        chart.setData(new LineData());
        chart.invalidate();
        chart.setMarkerViewListener(new ReaderAccountLineChart.MarkerViewListener() {
            @Override
            public void onMarkerTapped() {
                // Tapping the marker reports the entry currently on display as deselected.
                RealmTemperatureData temperatureData = lastHighlighted.getTemperatureData();
                chartListener.onEntryDeselected(temperatureData);
            }

            @Override
            public void onEntrySelected(TemperatureEntry entry) {
                lastHighlighted = entry;
                RealmTemperatureData temperatureData = entry.getTemperatureData();
                showTemperature(false, temperatureData.getTempInCentigrade());
                // Date.toString has a fixed layout that starts with the day name, month and day,
                // so characters 11 to 19 are the HH:mm:ss time followed by a space.
                timeTextView.setText(temperatureData.getRecordTime().toString().substring(11, 20));
                chartListener.onEntrySelected(entry.getTemperatureData());
            }

            @Override
            public void onRedAlertTapped() {
                chartListener.onMarkerVisibilityChanged(true);
            }

            @Override
            public void onBlueAlertTapped() {
                chartListener.onMarkerVisibilityChanged(false);
            }

            @Override
            public void onBeforeRange() {
                chartListener.onMarkerLeft();
            }

            @Override
            public void onAfterRange() {
                chartListener.onMarkerRight();
            }
        });

        minMaxLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                minMaxMode = !minMaxMode;
                updateStatsLayout();
            }
        });
        liveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                chartListener.onLiveToggle();
            }
        });
        circleImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives the unit that follows the current one. The redraw below
                // reads the preferred unit again, so the new unit appears only once the listener
                // has stored it.
                chartListener.onDegreeChanged(getUserPreferDegree().next());
                // With nothing highlighted or no records, the initializing look with 0 is shown
                // instead of a reading.
                if(lastHighlighted == null || temperatureDatas.size() == 0) {
                    showTemperature(true, 0);
                } else {
                    RealmTemperatureData temperatureData = lastHighlighted.getTemperatureData();
                    showTemperature(false, temperatureData.getTempInCentigrade());
                }
            }
        });
    }

    /**
     * A RealmKiiUser takes precedence. Otherwise the unit comes from the store, keyed by the
     * monitor user's login name, so one of the two users must be set before any temperature is
     * shown.
     */
    private TemperatureUnit getUserPreferDegree() {
        if(kiiUser != null) {
            return kiiUser.getUserPreferDegree();
        } else {
            return TemperatureUnitStore.INSTANCE.getUnit(monitorKiiUser.getLoginName());
        }
    }

    /**
     * Needs temperatureDatas to be set; both branches convert the centigrade results into the
     * preferred unit before formatting.
     */
    public void updateStatsLayout() {
        if (minMaxMode) {
            setMinMaxLayout(TemperatureConverter.getMinMax(temperatureDatas));
        } else {
            setAverageLayout(TemperatureConverter.getAverage(temperatureDatas));
        }
    }

    private void setAverageLayout(double average) {
        String averageString = decimalFormat.format(TemperatureConverter.convert(average, getUserPreferDegree(), true));
        statsTitleView.setText(R.string.READER_ACCOUNT_CHART_VIEW_AVERAGE);
        statsValueView.setText(averageString);
        switchButton.setImageResource(R.drawable.switch_stats_bottom);
    }

    /**
     * Index 0 is shown first and index 1 second, under the min/max title, for example 36.10 /
     * 37.80.
     */
    private void setMinMaxLayout(double[] minMax) {
        String minString = decimalFormat.format(TemperatureConverter.convert(minMax[0], getUserPreferDegree(), true));
        String maxString = decimalFormat.format(TemperatureConverter.convert(minMax[1], getUserPreferDegree(), true));
        statsTitleView.setText(R.string.READER_ACCOUNT_CHART_VIEW_MIN_MAX);
        statsValueView.setText(String.format("%s / %s", minString, maxString));
        switchButton.setImageResource(R.drawable.switch_stats_top);
    }

    /**
     * Every point added goes into this one data set: dark green line and points with white rings,
     * and no value labels or highlight lines.
     */
    private ILineDataSet createDataSet() {
        LineDataSet dataSet = new LineDataSet(null, "");
        dataSet.setDrawHighlightIndicators(false);
        dataSet.setDrawCircleHole(true);
        dataSet.setCircleRadius(6f);
        dataSet.setCircleColor(getResources().getColor(R.color.white));
        dataSet.setCircleHoleRadius(5f);
        dataSet.setCircleColorHole(getResources().getColor(R.color.darkGreen));
        dataSet.setLineWidth(3f);
        dataSet.setDrawValues(false);
        dataSet.setColor(getResources().getColor(R.color.darkGreen));
        return dataSet;
    }

    /**
     * Gestures are blocked while loading; isChartInitialized reports the same gesture flag.
     */
    public void setLoading(boolean isLoading) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
        chart.setGestureActive(!isLoading);
    }

    /**
     * Clears the chart's own point list, its values and any highlight. reloadData only appends, so
     * points from an earlier load remain unless this runs first.
     */
    public void clearChart() {
        chart.clearDataPoints();
        chart.clearValues();
        chart.highlightValues(null);
    }

    /**
     * Adds one point both to the chart's own point list and to data set 0, creating that set on
     * first use, and highlightedX always takes this x. With setHighlight, the chart redraws, shows
     * a window of 9 to 11 x units, displays this entry's reading and time, and highlights and
     * scrolls to it.
     */
    private void addEntry(TemperatureEntry entry, boolean setHighlight, float x) {
        configureXAxis(entry, x);
        chart.addDataPoint(entry);
        LineData lineData = chart.getData();
        ILineDataSet dataSet = lineData.getDataSetByIndex(0);
        if (dataSet == null) {
            dataSet = createDataSet();
            lineData.addDataSet(dataSet);
        }
        highlightedX = x;
        lineData.addEntry(entry, 0);
        // Recalculates the data bounds; the chart itself is told of the change only on the
        // highlighted path below.
        lineData.notifyDataChanged();
        if (setHighlight) {
            chart.notifyDataSetChanged();
            chart.setVisibleXRange(9, 11);
            lastHighlighted = entry;
            showTemperature(false, entry.getTemperatureData().getTempInCentigrade());
            timeTextView.setText(entry.getTemperatureData().getRecordTime().toString().substring(11, 20));
            chart.highlightValue(x, 0);
            chart.animateToHighlight(entry.getX());
        }
    }

    /**
     * While there are few points, the label count is forced to half of entry.getX(), for example x
     * 6 gives 3 labels, and x 0 or 1 gives a single label. From x 11 in portrait or x 20 in
     * landscape, the count is a fixed 5 or 11 and is not forced. The x argument picks the branch.
     */
    private void configureXAxis(TemperatureEntry entry, float x) {
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            XAxis xAxis = chart.getXAxis();
            if (x < 11) {
                xAxis.enableGridDashedLine(20f, 20f, 0);
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                if ((int) x == 0 || (int) x == 1) {
                    xAxis.setLabelCount(1, true);
                } else {
                    xAxis.setLabelCount((int) entry.getX() / 2, true);
                }
            } else {
                xAxis.setLabelCount(5, false);
            }
        } else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            XAxis xAxis = chart.getXAxis();
            if (x < 20) {
                xAxis.enableGridDashedLine(20f, 20f, 0);
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                if ((int) x == 0 || (int) x == 1) {
                    xAxis.setLabelCount(1, true);
                } else {
                    xAxis.setLabelCount((int) entry.getX() / 2, true);
                }
            } else {
                xAxis.setLabelCount(11, false);
            }
        }
    }

    public void setMarkerViewEnable(boolean enable) {
        chart.setDrawMarkerViews(enable);
    }

    /**
     * liveTextView serves both as the LIVE badge here and as the blinking initializing label, and
     * clearAnimation stops that blink. The badge background differs by orientation.
     */
    public void showLiveMode() {
        timeTextView.setVisibility(INVISIBLE);
        liveButton.setVisibility(INVISIBLE);
        liveTextView.setVisibility(VISIBLE);
        liveTextView.setText(R.string.SCALE_LIVE);
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            liveTextView.setBackgroundResource(R.drawable.rectangle);
        } else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            liveTextView.setBackgroundResource(R.drawable.rectangle_s);
        }
        liveTextView.clearAnimation();
    }

    /**
     * The live button, whose click calls onLiveToggle, is shown only when inLive is true.
     */
    public void setNormalModeView(boolean inLive) {
        liveButton.setVisibility(inLive ? VISIBLE : INVISIBLE);
        timeTextView.setVisibility(VISIBLE);
        liveTextView.setVisibility(INVISIBLE);
        liveTextView.clearAnimation();
    }

    /**
     * Blinks the initializing text with the alphaanim animation and removes the badge background
     * that showLiveMode sets.
     */
    public void showInitializing() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.alphaanim);
        liveButton.setVisibility(INVISIBLE);
        timeTextView.setVisibility(INVISIBLE);
        liveTextView.setVisibility(VISIBLE);
        liveTextView.startAnimation(animation);
        liveTextView.setText(R.string.READER_ACCOUNT_CHART_VIEW_INITIALIZING);
        liveTextView.setBackground(null);
    }

    public boolean isInLiveMode() {
        return inLiveMode;
    }

    public void setInLiveMode(Boolean inLive) {
        this.inLiveMode = inLive;
    }

    public boolean isCompactScale() {
        return compactScale;
    }

    /**
     * Compact ranges are 32 to 42 °C or 90 to 110 °F with 10 labels. Full ranges are 25 to 45 °C
     * with 21 forced labels, one per degree, or 75 to 115 °F with one label every 2 degrees. Any
     * unit other than Celsius gets the Fahrenheit range, and the flag is kept for isCompactScale.
     */
    public void applyAxisRange(boolean compact, TemperatureUnit unit) {
        YAxis yAxis = chart.getAxisLeft();
        yAxis.setDrawAxisLine(false);
        this.compactScale = compact;
        if(compact) {
            yAxis.setLabelCount(10);
            if(unit == TemperatureUnit.Celsius) {
                yAxis.setAxisMaxValue(42f);
                yAxis.setAxisMinValue(32f);
            } else {
                yAxis.setAxisMaxValue(110f);
                yAxis.setAxisMinValue(90f);
            }
        } else {
            yAxis.setLabelCount(21, true);
            if(unit == TemperatureUnit.Celsius) {
                yAxis.setAxisMaxValue(45f);
                yAxis.setAxisMinValue(25f);
            } else {
                yAxis.setAxisMaxValue(115f);
                yAxis.setAxisMinValue(75f);
            }
        }
        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    /**
     * The number uses the preferred unit, while the background and circle images come from the
     * centigrade value, with isInitializing passed on to TemperatureConverter.forTemperature. Text
     * sizes and the sign margin are fixed per orientation.
     */
    public void showTemperature(boolean isInitializing, double tempInCentigrade) {
        temperatureView.setTemperature(tempInCentigrade, getUserPreferDegree());
        TempResourceModel tempResModel = TemperatureConverter.forTemperature(isInitializing, tempInCentigrade);
        backgroundImage.setImageResource(tempResModel.tempFlowResId);
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            circleImage.setImageResource(tempResModel.tempCircleResId);
            temperatureView.setTemperatureTextSize(20);
            temperatureView.setUnitTextSize(13);
            temperatureView.setTempSignTopMargin(50);
        } else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            circleImage.setImageResource(tempResModel.tempCircleLResId);
            temperatureView.setTemperatureTextSize(12);
            temperatureView.setUnitTextSize(13);
            temperatureView.setTempSignTopMargin(14);
        }
    }

    /**
     * Sets only the number, in an explicit unit, and leaves the images and sizes as they are.
     */
    public void displayTemperature(double tempInCentigrade, TemperatureUnit unit) {
        temperatureView.setTemperature(tempInCentigrade, unit);
    }

    public String getTempTextViewString() {
        return temperatureView.getTemp();
    }

    /**
     * Existing limit lines are removed first so repeated calls replace them rather than stack
     * them. The high line is red and the low line blue, and each is labelled with its raw float,
     * for example 38.5.
     */
    public void setLimitLines(boolean greaterThan, float highValue, boolean lessThan, float lowValue) {
        YAxis yAxis = chart.getAxisLeft();
        yAxis.removeAllLimitLines();
        if (greaterThan) {
            LimitLine highLine = new LimitLine(highValue);
            highLine.setLabel("" + highValue);
            highLine.setTextSize(12);
            highLine.setTextColor(Color.WHITE);
            highLine.setLineColor(ContextCompat.getColor(context, R.color.alert_red));
            yAxis.addLimitLine(highLine);
        }
        if (lessThan) {
            LimitLine lowLine = new LimitLine(lowValue);
            lowLine.setLabel("" + lowValue);
            lowLine.setTextSize(12);
            lowLine.setTextColor(Color.WHITE);
            lowLine.setLineColor(ContextCompat.getColor(context, R.color.alert_blue));
            yAxis.addLimitLine(lowLine);
        }
        chart.invalidate();
    }

    /**
     * Stored by reference and read by reloadData, addLatestEntry, the stats and highlight methods,
     * and the unit toggle.
     */
    public void setRealmTemperatureDatas(List<RealmTemperatureData> temperatureDatas) {
        this.temperatureDatas = temperatureDatas;
    }

    /**
     * With no records, it shows the zero time and the initializing look, resets highlightedX, and
     * still refreshes the stats.
     */
    public void reloadData() {
        if (temperatureDatas.size() == 0) {
            timeTextView.setText(R.string.TIME_ZERO);
            showTemperature(true, 0);
            highlightedX = 0;
            updateStatsLayout();
            return;
        }

        // Minutes per x step for each scale; LIVE leaves 0, which the division below never sees
        // because LIVE skips it.
        int minuteStep = 0;
        if (drawScaleMode == ReaderAccountChartScaleView.ScaleMode.HR24) {
            minuteStep = 120;
        } else if (drawScaleMode == ReaderAccountChartScaleView.ScaleMode.HR12) {
            minuteStep = 60;
        } else if (drawScaleMode == ReaderAccountChartScaleView.ScaleMode.HR8) {
            minuteStep = 40;
        } else if (drawScaleMode == ReaderAccountChartScaleView.ScaleMode.HR4) {
            minuteStep = 20;
        } else if (drawScaleMode == ReaderAccountChartScaleView.ScaleMode.HR2) {
            minuteStep = 10;
        }

        Date previousTime = temperatureDatas.get(0).getRecordTime();
        int xValue = 0;
        // Every entry is passed its own x, so axis setup and highlightedX follow the newest
        // point once the loop ends.
        int n = temperatureDatas.size() - 1; //(x value in the chart)
        for (int i = 0; i < temperatureDatas.size(); i++) {
            if (drawScaleMode != ReaderAccountChartScaleView.ScaleMode.LIVE) {
                // The gap to the previous record is measured in whole steps. A gap of exactly one
                // step counts as 0 so evenly spaced records stay adjacent, while a longer gap adds
                // empty x slots. For HR2 with records at 0, 5 and 35 minutes, x is 0, then 1, then
                // the 30 minute gap adds 3, giving 5. A 15 minute gap also adds 1.
                long millis = temperatureDatas.get(i).getRecordTime().getTime() - previousTime.getTime();
                int minutes = (int) (millis / 1000 / 60);
                int quotient = minutes / minuteStep;
                int remain = minutes % minuteStep;
                if (quotient == 1 && remain == 0) {
                    quotient = 0;
                }
                xValue += quotient;
                previousTime = temperatureDatas.get(i).getRecordTime();
            }
            TemperatureEntry temperatureEntry = new TemperatureEntry(i + xValue, temperatureDatas.get(i), getSuitableKiiUser());
            // Only the last record is highlighted, which also sets the displayed reading and time.
            addEntry(temperatureEntry, (i == temperatureDatas.size() - 1), temperatureEntry.getX());
        }
        updateStatsLayout();
    }

    /**
     * Returns the RealmKiiUser when one is set, otherwise the monitor user, matching the
     * precedence in getUserPreferDegree.
     */
    private Object getSuitableKiiUser() {
        if(kiiUser == null) {
            return monitorKiiUser;
        } else {
            return kiiUser;
        }
    }

    /**
     * Appends only the newest record, with its list index as x. This is the same x that reloadData
     * gives in LIVE mode, where no gap slots are added.
     */
    public void addLatestEntry(boolean setHighlight) {
        if (temperatureDatas.size() > 0) {
            int n = temperatureDatas.size() - 1;//(x value in the chart)
            TemperatureEntry temperatureEntry = new TemperatureEntry(n, temperatureDatas.get(temperatureDatas.size() - 1), getSuitableKiiUser());
            addEntry(temperatureEntry, setHighlight, n);
            updateStatsLayout();
        }
    }

    public void setDrawScaleMode(ReaderAccountChartScaleView.ScaleMode scaleMode) {
        this.drawScaleMode = scaleMode;
    }

    public void setKiiUser(RealmKiiUser user) {
        this.kiiUser = user;
    }

    public void setKiiUser(MonitorKiiUser user) {
        this.monitorKiiUser = user;
    }

    /**
     * Returns to the x of the last added entry; with no records, nothing happens.
     */
    public void highlightCurrentEntry() {
        if (temperatureDatas.size() == 0) {
            return;
        }
        chart.highlightValue(highlightedX, 0);
        chart.animateToHighlight(highlightedX);
    }

    /**
     * x 0 is where reloadData places the first record in every scale.
     */
    public void highlightFirstEntry() {
        if (temperatureDatas.size() == 0) {
            return;
        }
        chart.highlightValue(0f, 0);
        chart.animateToHighlight(0f);
    }

    public void setCharViewListener(ChartViewListener chartViewListener) {
        this.chartListener = chartViewListener;
    }

    public TemperatureEntry getLastHighlightedEntry() {
        return lastHighlighted;
    }

    public boolean isChartInitialized() {
        return chart.isGestureActive();
    }

    /**
     * Receives what this view forwards from marker and alert taps, range edges, the live button
     * and the unit circle.
     */
    public interface ChartViewListener {
        void onMarkerLeft();

        void onMarkerRight();

        void onEntrySelected(RealmTemperatureData temperatureData);

        void onEntryDeselected(RealmTemperatureData temperatureData);

        void onMarkerVisibilityChanged(boolean red);

        void onLiveToggle();

        void onDegreeChanged(TemperatureUnit nextDegree);
    }
}
