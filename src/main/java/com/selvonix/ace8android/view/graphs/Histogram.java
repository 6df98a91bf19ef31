/*
 * Draws a bar chart with one bar per data value, the minimum and maximum as labels on the left, a
 * label under each bar and an optional x-axis label after the last bar. The attributes are read
 * before init, because init builds the paints from them. setData stores the values and works out
 * the minimum and maximum; the map overload also takes the labels from the map keys. Each onDraw
 * recomputes the unit, bar width and gap, using the attributes when they are set and dp defaults
 * or fit-to-width values when they are not. In edit mode init fills the chart with random values.
 */
package com.selvonix.ace8android.view.graphs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.selvonix.ace8android.R;
import com.selvonix.ace8android.utilities.UnitLocalization;
import com.selvonix.ace8android.utilities.ViewHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

public class Histogram extends View {

    /**
     * Fields set to -1 count as unset; the used* fields are worked out again on every draw.
     */
    private float usedUnitSize;

    private int   barColor  = 0xFF0000FF;
    private int   textColor = 0xFFFFFFFF;
    private float textSize  = -1;
    private float unitSize  = -1;
    private float usedLineWidth;
    private float barOffset         = -1;
    private float barWidth          = -1;
    /**
     * Gives the fraction of each segment taken by the bar; it is used only when neither barOffset
     * nor barWidth is set.
     */
    private float barOffsetRatio    = -1;
    private float usedLineOffset;
    private UnitLocalization unitLocalizationHelper;
    private List<? extends Number> data   = new ArrayList<>();
    private List<String> labels = null;

    private String  yLabel         = null;
    private String  xLabel         = null;
    private boolean centerBarLabels = false;

    /**
     * Gives the number of random bars shown in the edit-mode preview only.
     */
    private int numberOfBars = 5;
    
    private Paint barPaint, textPaint;

    /**
     * Both stay null until setData runs, after which minValue is always 0.
     */
    private Integer minValue = null;
    private Integer maxValue = null;

    public Histogram(Context context) {
        super(context);
        init();
    }

    public Histogram(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributeSet(attrs);
        init();
    }

    public Histogram(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributeSet(attrs);
        init();
    }

    public Histogram(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributeSet(attrs);
        init();
    }

    private void readAttributeSet(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Histogram);
        int count = a.getIndexCount();
        for (int i = 0; i < count; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 0:
                    textSize = a.getDimension(attr, -1);
                    break;
                case 2:
                    barColor = a.getColor(attr, 0xFF0000FF);
                    break;
                case 1:
                    textColor = a.getColor(attr, 0xFFFFFFFF);
                    break;
                case 11:
                    yLabel = a.getString(attr);
                    break;
                case 10:
                    xLabel = a.getString(attr);
                    break;
                case 9:
                    unitSize = a.getDimension(attr, -1);
                    break;
                case 3:
                    barOffset = a.getDimension(attr, -1);
                    break;
                case 4:
                    barOffsetRatio = a.getFloat(attr, -1);
                    break;
                case 5:
                    barWidth = a.getDimension(attr, -1);
                    break;
                case 6:
                    centerBarLabels = a.getBoolean(attr, false);
                    break;
                case 7:
                    // Localization is not applied in edit mode
                    if (isInEditMode()) {
                        break;
                    }
                    int localization = a.getInt(attr, -1);
                    if (localization != -1) {
                        // The attribute's integer is used as an index into
                        // UnitLocalization.values(), and -1 means no localization.
                        unitLocalizationHelper = UnitLocalization.values()[localization];
                    }
                    break;
                case 8:
                    numberOfBars = a.getInteger(attr, 5);
                    break;
            }
        }
        a.recycle();
    }

    private void init() {
        barPaint = new Paint();
        barPaint.setAlpha(1);
        barPaint.setColor(barColor);
        barPaint.setStyle(Paint.Style.FILL);
        textPaint = new Paint();
        textPaint.setAlpha(1);
        textPaint.setColor(textColor);
        if(textSize != -1) {
            textPaint.setTextSize(textSize);
        }
        // The x label is replaced by the localized postfix only when both a localization and a
        // non-empty x label exist.
        if(unitLocalizationHelper != null  && xLabel != null && !xLabel.isEmpty()) {
            xLabel = unitLocalizationHelper.getLocalizedPostFix();
        }
        if (isInEditMode()) {
            List<Integer> values = new ArrayList<>();
            Random rand = new Random();
            for (int i = 0; i < numberOfBars; ++i) {
                values.add(rand.nextInt(101));
            }
            // Random values from 0 to 100 give the preview something to draw; there is no
            // invalidate here because the view is still being built.
            setData(values, false);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec values are used as sizes directly; when one equals either layout-param
        // constant, the parent's current size is used instead, which needs a ViewGroup parent.
        if (heightMeasureSpec == ViewGroup.LayoutParams.MATCH_PARENT || heightMeasureSpec == ViewGroup.LayoutParams.WRAP_CONTENT) {
            heightMeasureSpec = ((ViewGroup) getParent()).getHeight();
        }
        if (widthMeasureSpec == ViewGroup.LayoutParams.MATCH_PARENT || widthMeasureSpec == ViewGroup.LayoutParams.WRAP_CONTENT) {
            widthMeasureSpec = ((ViewGroup) getParent()).getWidth();
        }
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Measures a fixed 12-character sample string, so every row of text gets the same height
     * whatever its content.
     */
    private int getTextHeight() {
        Rect bounds = new Rect();
        textPaint.getTextBounds("ÅÄÖ123456789", 0, 12, bounds);
        return bounds.height();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if ( data.size() == 0 ) {
            return;
        }
        
        // Set attributes win; otherwise the defaults are a 2 dp unit, 8 dp bars and 2 dp gaps.
        if (unitSize != -1) {
            usedUnitSize = unitSize;
        }
        else {
            usedUnitSize = ViewHelper.pixelsFromDP(getContext(), 2);
        }

        if (barWidth != -1) {
            usedLineWidth = barWidth;
        }
        else {
            usedLineWidth = ViewHelper.pixelsFromDP(getContext(), 8);
        }

        if (barOffset != -1) {
            usedLineOffset = barOffset;
        }
        else {
            usedLineOffset = ViewHelper.pixelsFromDP(getContext(), 2);
        }

        // The axis labels read, for example, "80 dB" when yLabel is "dB", or just "80" when it is
        // null.
        String minValueText = getPostFixedLabel(minValue, yLabel);
        Rect minValueTextBounds = new Rect();
        textPaint.getTextBounds(minValueText, 0, minValueText.length(), minValueTextBounds);

        String maxValueText = getPostFixedLabel(maxValue, yLabel);
        Rect maxValueTextBounds = new Rect();
        textPaint.getTextBounds(maxValueText, 0, maxValueText.length(), maxValueTextBounds);

        float textHeight = getTextHeight();
        float bottomLim = getHeight() - 5;
        float maxWidth = Math.max(minValueTextBounds.width(), maxValueTextBounds.width());
        // Leaves room for the label row below and half a row above; for example, height 205 and
        // text height 20 give bottomLim 200 and maxHeight 200 - 20 - 10 = 170.
        float maxHeight = bottomLim - textHeight - textHeight * 0.5f;
        if (unitSize == -1)  {
            // Without a unitSize attribute, the scale makes the largest value fill maxHeight; for
            // example, maxValue 85 with maxHeight 170 gives 2 px per unit.
            usedUnitSize = maxHeight / maxValue;
        }
        // With the numbers above, the minimum label's baseline is at 190 and the maximum label's
        // at 200 - 20 - 170 + 10 = 20.
        canvas.drawText(minValueText, 0, bottomLim - textHeight + textHeight * 0.5f, textPaint);
        canvas.drawText(maxValueText, 0, bottomLim - textHeight - maxHeight + textHeight * 0.5f, textPaint);

        // Bars start 10 px to the right of the wider axis label.
        float topPositionX = maxWidth + 10;

        if (barOffset == -1 && barWidth == -1 && data.size() != 0) {
            // Each bar gets one equal segment, plus one more for the x label; for example, width
            // 610, start 60, 4 bars and an x label give 5 segments of 110, and a ratio of 0.5
            // splits each into a 55 px bar and a 55 px gap.
            int labelQty = data.size() + ((xLabel != null && !xLabel.isEmpty()) ? 1 : 0);
            float segmentWidth = (getWidth() - topPositionX) / labelQty;
            if(barOffsetRatio != -1) {
                usedLineWidth = (int) Math.ceil(segmentWidth * barOffsetRatio);
                usedLineOffset = (int) Math.floor(segmentWidth * (1 - barOffsetRatio));
            }
            else {
                usedLineWidth = segmentWidth;
                usedLineOffset = 0;
            }
        }

        for (int i = 0; i < data.size(); i++) {
            RectF bar = new RectF();
            bar.bottom = bottomLim - textHeight;
            int barHeightValueInt = data.get(i).intValue();
            float barHeightValue = barHeightValueInt * usedUnitSize;
            // Caps the height so a bar never reaches past the top of the view.
            if (barHeightValue > bar.bottom) {
                barHeightValue = bar.bottom;
            }
            bar.top = bar.bottom - barHeightValue;
            bar.left = topPositionX;
            bar.right = topPositionX + usedLineWidth;
            canvas.drawRect(bar, barPaint);

            String label;
            // setData(List) keeps any labels set earlier by the map overload, so that list must be
            // at least as long as the new data; with no labels, bars are numbered from 1.
            if (labels != null) {
                label = labels.get(i);
                if (unitLocalizationHelper != null) {
                    label = unitLocalizationHelper.localize(label, false);
                }
            } else {
                label = String.valueOf(i + 1);
            }
            Rect labelTextBounds = new Rect();
            textPaint.getTextBounds(label, 0, label.length(), labelTextBounds);
            float xPos = topPositionX;
            if (centerBarLabels) {
                // The text bounds are relative to the text origin, so taking away their center
                // lines the label's middle up with the bar's middle.
                xPos = bar.centerX() - labelTextBounds.centerX();
            }
            canvas.drawText(label, xPos, bottomLim, textPaint);

            topPositionX = topPositionX + usedLineWidth + usedLineOffset;
        }
        if( xLabel != null && !xLabel.isEmpty() ) {
            // The x label sits where a next bar would start.
            canvas.drawText(xLabel, topPositionX, bottomLim, textPaint);
        }
    }

    /**
     * A null postfix gives just the number; otherwise the number and postfix are joined with a
     * space.
     */
    private String getPostFixedLabel(Integer value, String postfix) {
        if (postfix != null) {
            return String.format("%d %s", value, postfix);
        }
        return value.toString();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Keys become labels in the map's insertion order, and the values are copied into a new list
     * in the same order.
     */
    public void setData(LinkedHashMap<String, ? extends Number> dataMap) {
        setLabels(new ArrayList<>(dataMap.keySet()));
        setData(new ArrayList<>(dataMap.values()));
    }
    
    private void setLabels(List<String> labels) {
        this.labels = labels;
    }
    
    public void setData(List<? extends Number> data) {
        setData(data, true);
    }
    
    /**
     * Compares by intValue, so fractions are dropped when finding the maximum; for example, 2.9
     * and 2.1 count as equal.
     */
    private Comparator<Number> comparator = new Comparator<Number>() {
        @Override
        public int compare(Number lhs, Number rhs) {
            return Integer.compare(lhs.intValue(), rhs.intValue());
        }
    };

    /**
     * The minimum is fixed at 0 and the maximum comes from the comparator; Collections.max throws
     * NoSuchElementException on an empty list, and the list is stored as given.
     */
    private void setData(List<? extends Number> data, boolean invalidate) {
        this.data = data;
        minValue = 0;
        maxValue = Collections.max(data, comparator).intValue();
        if (invalidate) {
            invalidate();
        }
    }
}
