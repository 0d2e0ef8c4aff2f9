/*
 * Draws a ten-band equalizer as vertical bars and lets the user drag each bar's gain between -6
 * and +6. Touch events choose a band from the bar edges that onDraw records, turn the touch height
 * into a gain, and send it through setBandGain. setBandGain pushes the gains to the Dirac
 * controller and, when Dolby DAX is supported, to the Dolby controller. Releasing a drag snaps the
 * gain to a half step and saves it to preferences and the custom preset. Accessibility users
 * adjust the same bands as percent sliders through one virtual item per band.
 */
package com.miui.torrera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.slider.access.SliderAccessHelper;
import app.slider.access.SliderVirtualItem;

import app.audio.AudioUtils;
import app.audio.DolbyEffectController;
import app.audio.GraphicEqualizerMath;
import app.audio.TorreRaPreferences;

import com.miui.torrera.DiracEqualizer;
import com.miui.torrera.R;

import com.miui.player.effect.dirac.DiracUtils;

import headset.SoundIdPrefs;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SPEffectGeqView extends View implements GeqPreference.GeqBandListener {
    private static final boolean isHighPrecision = AudioUtils.isSuperEffectEnabled();

    /**
     * When set, each band is sent to the Dirac controller as its own gain plus a weighted gain
     * computed over all ten bands, rather than one band at a time.
     */
    private static final boolean isLinkedBands = AudioUtils.isEqFeatureMaskEnabled();

    /**
     * Evaluates to 12: the full span from -6 to +6, spread over the 224dp chart height.
     */
    private static final int RANGE_SPAN = Math.abs(6) + Math.abs(-6);
    private final String[] percentLabels = {"100%", "50%", "0", "-50%", "-100%"};

    private Context context;
    private int layoutDirection;
    /**
     * Holds exactly ten gains; setGains keeps the array it is given rather than a copy, so later
     * snapping writes into the caller's array.
     */
    private float[] gains = {0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
    /**
     * Scratch levels filled by GraphicEqualizerMath from the gains and handed to the Dolby
     * controller.
     */
    private int[] levelBuffer = new int[20];
    /**
     * -1 means no band is being dragged; touch-down sets it and touch-up or cancel resets it.
     */
    public int selectedBand = -1;
    private Paint circlePaint;
    private Paint middleLinePaint;
    private Paint textPaint;
    private Paint barPaint;
    private Rect barRect;
    /**
     * Written by each onDraw pass and read by the touch hit tests, so they stay zero until the
     * first draw.
     */
    private int[] barLeftEdges = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private int[] barRightEdges = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private float barRadius;
    private boolean enabled = true;
    private int middleCircleMargin;
    private int borderVerticalMargin;
    private int verticalMargin;
    private int gainTextColor;
    private int disabledTextColor;
    private int barBackgroundColor;
    private int barColor;
    private int disabledBarColor;
    private DiracUtils equalizerController;
    /**
     * Fixed at construction from Dolby DAX support; when false, no gains are sent to the Dolby
     * controller.
     */
    private boolean deviceSyncEnabled;
    private String talkbackText;
    /**
     * Stays 0 until setBandGains or setBandGainsForView accepts an array; a non-zero value makes
     * drags report a gain-change start.
     */
    private int sourceId;
    private OnGainChangeStartListener changeListener;

    boolean dirty = false;


    AccessibilityManager accessibilityManager;

    private SliderAccessHelper accessibilityDelegate;
    /**
     * One slider item per band, with the virtual id equal to the band index, so item index and
     * band index match.
     */
    private List virtualViews = new ArrayList<>();

    /**
     * True between touch-down and touch-up; while true, onDraw enlarges the selected band's knob.
     */
    private boolean touchActive = false;

    public interface OnGainChangeStartListener {
        void onGainChangeStart();
    }


    /**
     * Only the first key is used: it names the preference string that savePreset writes.
     */
    private String[] presetKeys = {"mi_custom"};
    private Paint positiveCirclePaint;
    private Paint negativeCirclePaint;

    public SPEffectGeqView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Runs only with touch exploration on; converts the gain to a percent of the 6 limit, e.g. 3
     * becomes 50, then speaks it.
     */
    private void announceGain(int selectedBand) {
        if (isTouchExplorationOn() && selectedBand >= 0 && selectedBand < gains.length) {
            int gain = (int) (gains[selectedBand] * 100 / 6);

            ((SliderVirtualItem) virtualViews.get(selectedBand)).setValue(gain);
            accessibilityManager.interrupt();
            announceForAccessibility(gain + "%");
        }
    }

    /**
     * Applies the final touch height on release, using the same mapping and half-step threshold as
     * ACTION_MOVE.
     */
    private void updateBandFromTouch(int height, int bandPosition, float y) {
        if (bandPosition < 0 || bandPosition >= gains.length) {
            return;
        }
        if (sourceId != 0 && changeListener != null) {
            changeListener.onGainChangeStart();
        }

        // Measured from the chart's centre: with height 224 and y 56, (112 - 56) / 224 * 12 gives
        // a gain of 3.
        float dpRaito = (float) height / 2f;
        float newGain = (dpRaito - y) / height * RANGE_SPAN;
        newGain = Math.min(6, Math.max(-6, newGain));

        // A value clamped to a limit skips the 0.5 threshold, so a fast drag past the edge still
        // reaches exactly ±6.
        boolean limitChange = newGain == 6 || newGain == -6;

        float gainDelta = Math.abs(newGain - gains[bandPosition]);
        final float MIN_GAIN_DELTA = limitChange ? 0 : .5f;
        if (gainDelta != 0 && gainDelta >= MIN_GAIN_DELTA) {
            setBandGain(bandPosition, newGain);
        }
    }

    /**
     * Widens each bar by its radius on both sides; the outermost bars reach the view edge, so
     * touches beside the chart still select a band.
     */
    private boolean isTouchInBand(float x, int i) {
        float edgeRadius = 0;
        float touchLeftEdge = 0;
        float touchRightEdge = 0;

        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            if (i == 0) {
                touchRightEdge = getWidth();
                touchLeftEdge = barLeftEdges[i] - barRadius;
            } else if (i == gains.length - 1) {
                touchRightEdge = barRightEdges[i] + barRadius;
                touchLeftEdge = edgeRadius;
            } else {
                touchRightEdge = barRightEdges[i] + barRadius;
                touchLeftEdge = barLeftEdges[i] - barRadius;
            }
        } else {
            if (i == 0) {
                touchLeftEdge = edgeRadius;
                touchRightEdge = barRightEdges[i] + barRadius;
            } else if (i == gains.length - 1) {
                touchLeftEdge = barLeftEdges[i] - barRadius;
                touchRightEdge = getWidth();
            } else {
                touchLeftEdge = barLeftEdges[i] - barRadius;
                touchRightEdge = barRightEdges[i] + barRadius;
            }
        }
        return x > touchLeftEdge && x < touchRightEdge;
    }

    /**
     * Must run after the context field is set, because every colour lookup here uses that
     * context's theme.
     */
    private void initViews() {
        verticalMargin = getResources().getDimensionPixelSize(R.dimen.geq_border_vertical_margin);
        barBackgroundColor = getResources().getColor(R.color.super_effect_eq_bar_background, context.getTheme());
        barColor = getResources().getColor(R.color.super_effect_eq_bar, context.getTheme());
        disabledBarColor = getResources().getColor(R.color.colorGeqBarDisable, context.getTheme());
        gainTextColor = getResources().getColor(R.color.colorGeqGainText, context.getTheme());
        disabledTextColor = getResources().getColor(R.color.colorGeqDisableText, context.getTheme());
        talkbackText = getResources().getString(R.string.dolby_dax_geq_bar_chart_talkback);
        this.layoutDirection = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
        this.accessibilityDelegate = new SliderAccessHelper(this);
        // Slider changes made through accessibility come back through onVirtualBandChanged as gain
        // updates.
        this.accessibilityDelegate.setListener((virtualView) -> onVirtualBandChanged(virtualView));
        this.accessibilityManager = (AccessibilityManager) getContext().getSystemService("accessibility");

        ViewCompat.setAccessibilityDelegate(this, accessibilityDelegate);

        // Builds one item per band so that the ids match the indexes used in onDraw and
        // announceGain.
        virtualViews.clear();
        for (int i = 0; i < gains.length; i++) {
            SliderVirtualItem item = new SliderVirtualItem();
            item.setVirtualId(i);
            virtualViews.add(item);
        }
        this.accessibilityDelegate.setItems(virtualViews);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.RIGHT);

        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        float density = getContext().getResources().getDisplayMetrics().density;

        middleLinePaint = new Paint();
        middleLinePaint.setColor(getResources().getColor(R.color.colorGeqBarMiddleLine, context.getTheme()));
        middleLinePaint.setStrokeWidth(density * 1);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(getResources().getColor(R.color.colorGeqBarCircle, context.getTheme()));
        circlePaint.setStrokeWidth(density * 1);
        middleCircleMargin = getResources().getDimensionPixelSize(R.dimen.geq_middle_circle_margin);

        int gainTextColor = getResources().getColor(R.color.colorGeqGainText, context.getTheme());
        // Gives every knob a soft glow in the gain-text colour, half the middle-circle margin
        // wide.
        circlePaint.setShadowLayer(middleCircleMargin / 2f, 0, 0, gainTextColor);
        barRect = new Rect();

        // The Dirac controller receives every gain update, both from this view and from
        // setBandGainsForView.
        equalizerController = DiracUtils.newInstance();
        equalizerController.initialize();

        borderVerticalMargin = getResources().getDimensionPixelSize(R.dimen.speffect_geq_border_vertical_margin);

        positiveCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        positiveCirclePaint.setColor(getResources().getColor(R.color.colorGeqMidBarPosCircle, context.getTheme()));

        negativeCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        negativeCirclePaint.setColor( getResources().getColor(R.color.colorGeqMidBarNegCircle, context.getTheme()));

        // Frequency and gain labels share a weight-500 face at 10dp, centred under each bar.
        Typeface freqTypeface = Typeface.create(Typeface.DEFAULT, 500, false);
        float freqTextSize = getResources().getDisplayMetrics().density * 10f;
        frequencyPaint = new Paint();
        frequencyPaint.setColor(ContextCompat.getColor(context, R.color.super_effect_eq_freq));
        frequencyPaint.setTextSize(freqTextSize);
        frequencyPaint.setTextAlign(Paint.Align.CENTER);
        frequencyPaint.setTypeface(freqTypeface);

        gainValuePaint = new Paint();
        gainValuePaint.setColor(ContextCompat.getColor(context, R.color.super_effect_eq_gain));
        gainValuePaint.setTextSize(freqTextSize);
        gainValuePaint.setTextAlign(Paint.Align.CENTER);
        gainValuePaint.setTypeface(freqTypeface);

    }

    private boolean isTouchExplorationOn() {
        return accessibilityManager != null && accessibilityManager.isEnabled() && accessibilityManager
                .isTouchExplorationEnabled();
    }

    /**
     * Converts the slider percent back to a gain, e.g. 50 becomes 50 * 6 / 100 = 3.0, then
     * announces the new percent.
     */
    private void onVirtualBandChanged(SliderVirtualItem item) {
        setBandGain(item.getVirtualId(), item.getValue() * 6 / 100f);
        accessibilityManager.interrupt();
        announceForAccessibility(item.getValue() + "%");
    }

    /**
     * Walks every ancestor so that no scrolling container takes over the vertical drag; release
     * and cancel undo this.
     */
    private void setParentDisallowIntercept(boolean disallowIntercept) {
        ViewParent vp = (ViewParent) getParent();
        while (vp != null) {
            vp.requestDisallowInterceptTouchEvent(disallowIntercept);
            vp = vp.getParent();
        }
    }

    private void saveGains() {
        TorreRaPreferences.getInstance(getContext()).setCustomGeq(gains);
    }

    /**
     * Copies the ten gains into a new array before encoding them under the custom preset key.
     */
    private void savePreset() {
        float[] geqParameters = new float[10];
        for (int i = 0; i < gains.length; i++) {
            geqParameters[i] = gains[i];
        }

        SoundIdPrefs.putDiracString(getContext(), presetKeys[0], DiracEqualizer.gainsToString(geqParameters));
    }

    /**
     * Central write path for touch and accessibility changes: stores the gain, updates the Dolby
     * levels and the Dirac bands, then redraws.
     */
    private void setBandGain(int prevBand, float value) {
        gains[prevBand] = value;

        // If another band is still selected, snaps that band's gain to a half step before this
        // band changes.
        if (selectedBand != prevBand && selectedBand != -1) {
            snapSelectedBand();
            postInvalidate();
        }


        // The levels are rebuilt from the band that changed before they are sent to Dolby.
        GraphicEqualizerMath.fillEqualizerBands(prevBand, levelBuffer, gains);

        // 只有device才更新GEQ， profile不用调用
        if (deviceSyncEnabled) {
            DolbyEffectController.getInstance().setGraphicEqualizerBandGains(levelBuffer);
        }
        // In linked mode all ten bands are sent again, because the shared weighted gain changes
        // whenever any one band changes.
        if (isLinkedBands) {
            float totalGain = (float) GraphicEqualizerMath.computeWeightedGain(gains);
            for (int i = 0; i < gains.length; i++) {
                equalizerController.setBandGain(getContext(), i, gains[i] + totalGain);
            }
        } else {
            equalizerController.setBandGain(getContext(), prevBand, value);
        }

        // Passes the same array back only to request a redraw.
        setGains(gains);
    }

    /**
     * Rounds to the nearest half step: 2.3 becomes 2.5, 2.8 becomes 3, and -1.2 (floor -2,
     * remainder 0.8) becomes -1.
     */
    private void snapSelectedBand() {
        float gain = gains[selectedBand];
        if (gain >= -6 && gain <= 6) {
            float step = (float) Math.floor(gain);
            if (gains[selectedBand] - step < .25f)
                gains[selectedBand] = step;
            else if (gains[selectedBand] - step >= .25f && gains[selectedBand] - step <= .75f)
                gains[selectedBand] = step + .5f;
            else if (gains[selectedBand] - step > .75f)
                gains[selectedBand] = step + 1.0f;
        }

        // Values outside ±6 skip the rounding above and are only clamped here.
        if (gains[selectedBand] < -6) {
            gains[selectedBand] = -6;
        } else if (gains[selectedBand] > 6) {
            gains[selectedBand] = 6;
        }

        GraphicEqualizerMath.fillEqualizerBands(selectedBand, levelBuffer, gains);

        // 只有device才更新GEQ， profile不用调用
        if (deviceSyncEnabled) {
            DolbyEffectController.getInstance().setGraphicEqualizerBandGains(levelBuffer);
        }
    }

    /**
     * Accepts gains from outside the view, snapping and clamping each band in place and updating
     * the Dolby levels, but it does not send them to the Dirac controller.
     */
    @Override
    public void setBandGains(int src, float[] gainsValue) {
        if (setGains(gainsValue)) {
            sourceId = src;
            for (int i = 0; i < gainsValue.length; i++) {
                float gain = gains[i];

                if (gain >= -6 && gain <= 6) {
                    float step = (float) Math.floor(gain);
                    if (gains[i] - step < .25f)
                        gains[i] = step;
                    else if (gains[i] - step >= .25f && gains[i] - step <= .75f)
                        gains[i] = step + .5f;
                    else if (gains[i] - step > .75f)
                        gains[i] = step + 1.0f;
                }
                if (gains[i] < -6) {
                    gains[i] = -6;
                } else if (gains[i] > 6) {
                    gains[i] = 6;
                }
                GraphicEqualizerMath.fillEqualizerBands(i, levelBuffer, gains);
            }
            // 只有device才更新GEQ， profile不用调用
            if (deviceSyncEnabled) {
                // The Dolby controller gets one update after all ten bands have been rebuilt.
                DolbyEffectController.getInstance().setGraphicEqualizerBandGains(levelBuffer);
            }
        }
    }

    /**
     * Sends new gains to the Dirac controller only, with no snapping and no Dolby update; in
     * linked mode the weighted gain is added and the result is not clamped.
     */
    @Override
    public void setBandGainsForView(int src, float[] gainsValue) {
        if (setGains(gainsValue)) {
            sourceId = src;
            float meanOfGain = 0f;
            if (isLinkedBands) {
                meanOfGain = (float) GraphicEqualizerMath.computeWeightedGain(gains);
            }

            for (int i = 0; i < gains.length; i++) {
                float gain = 0f;
                if (isLinkedBands) {
                    gain = gains[i] + meanOfGain;
                } else {
                    gain = Math.min(6, Math.max(-6, gains[i]));
                }

                equalizerController.setBandGain(getContext(), i, gain);
            }
        }

    }


    /**
     * Lets the accessibility helper map hover positions to band sliders before the default
     * handling.
     */
    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        if (accessibilityDelegate.dispatchHoverEvent(event)) {
            return true;
        }
        return super.dispatchHoverEvent(event);
    }

    /**
     * Rejects null and any array whose length is not ten, returning false so callers leave
     * sourceId unchanged.
     */
    public boolean setGains(float[] gains) {
        if (gains != null && gains.length == 10) {
            this.gains = gains;
            postInvalidate();
            return true;
        } else {
            return false;
        }
    }

    private Paint frequencyPaint = null;
    /**
     * One label per band, in bar order from the starting edge.
     */
    private final String[] frequencyLabels = {"141", "234", "469", "844", "1.3K", "2.2K", "3.7K", "5.8K", "9k", "13.8k"};
    private Paint gainValuePaint = null;

    /**
     * Draws in two passes: full-height tracks with accessibility bounds first, then gain bars,
     * knobs and labels, which also record each bar's edges for hit testing.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getContext().getResources().getDisplayMetrics().density;

        // The chart is always 224dp tall, whatever height was measured; the labels sit below it.
        int height = (int) (density * 224);

        int width = getWidth();
        float dpRatio = (float) height;

        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            textPaint.setTextAlign(Paint.Align.LEFT);
        } else {
            textPaint.setTextAlign(Paint.Align.RIGHT);
        }
        textPaint.setTextSize(38);
        if (enabled) {
            textPaint.setColor(gainTextColor);
        } else {
            textPaint.setColor(disabledTextColor);
        }


        Paint.FontMetrics metrics = textPaint.getFontMetrics();

        float textOffset = metrics.descent;

        float textWidth = textPaint.measureText(percentLabels[4]);

        float rightStart = verticalMargin;

        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            rightStart = getWidth() - verticalMargin;
        }


        for (int i = 0; i < percentLabels.length; i++) {
            String percentText = percentLabels[i];

        }

        float barWidth = density * 18;

        barRadius = barWidth / 2;
        // Spreads the bars so the first and last touch the edges: with a width of 360 and bars 18
        // wide, (360 - 180) / 9 + 18 = 38, so the last bar runs from 342 to 360.
        float barSpace = (width - barWidth * 10) / 9 + barWidth;

        float barStart = 0;
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            barStart = getWidth();
        }

        // The tracks span the full chart height, and their rectangles double as the virtual bounds
        // that accessibility hit tests use.
        for (int i = 0; i < gains.length; i++) {
            float barPosition = i;

            barPaint.setColor(barBackgroundColor);
            // 在RTL模式下，需要对bar做mrror水平翻转
            canvas.getClipBounds(barRect);

            if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                barRect.right = Math.round(barStart - barPosition * barSpace);
                barRect.left = Math.round(barStart - barPosition * barSpace - barWidth);
            } else {
                barRect.left = Math.round(barStart + barPosition * barSpace);
                barRect.right = Math.round(barStart + barPosition * barSpace + barWidth);
            }

            barRect.top = 0;
            barRect.bottom = height;
            canvas.drawRoundRect((float) barRect.left, (float) barRect.top, (float) barRect.right, (float) barRect.bottom, barRadius, barRadius, barPaint);

            SliderVirtualItem item = (SliderVirtualItem) virtualViews.get(i);
            Rect bounds = item.getBounds();
            if (bounds == null) {
                item.setBounds(new Rect(barRect.left, barRect.top, barRect.right, barRect.bottom));
            } else {
                bounds.left = barRect.left;
                bounds.top = barRect.top;
                bounds.right = barRect.right;
                bounds.bottom = barRect.bottom;
            }

            String talkbackText = this.talkbackText;
            Object[] objArr = new Object[2];
            objArr[0] = Integer.valueOf(i + 1);
            // Speaks the gain as a fraction of the limit, e.g. a gain of -3 is formatted as -50%.
            objArr[1] = NumberFormat.getPercentInstance().format(gains[i] / 6);
            item.setText(String.format(talkbackText, objArr));
            item.setValue((int) (gains[i] * 100 / 6));
        }

        float freqTopMargin = density * 4;
        float freqHeight = density * 13;
        float gainTopMargin = density * 6;
        float gainHeight = density * 13;

        // barRect.bottom still holds the chart height from the last track, so the labels begin 4dp
        // below the chart.
        float freqTop = barRect.bottom + freqTopMargin;
        Paint.FontMetrics freqMetrics = frequencyPaint.getFontMetrics();
        // Centres the font's top-to-bottom box within a 13dp row and converts that to a baseline
        // by subtracting the negative top.
        float freqTextTop = (freqHeight - (freqMetrics.bottom - freqMetrics.top)) / 2f + freqTop - freqMetrics.top;
        Paint.FontMetrics gainMetrics = gainValuePaint.getFontMetrics();
        float gainTextTop = freqTop + freqHeight + gainTopMargin + (gainHeight - (gainMetrics.bottom - gainMetrics.top)) / 2f - gainMetrics.top;

        for (int i = 0; i < gains.length; i++) {
            float gain = gains[i];

            float barPosition = i;
            canvas.getClipBounds(barRect);
            if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                barRect.right = Math.round(barStart - barPosition * barSpace);
                barRect.left = Math.round(barStart - barPosition * barSpace - barWidth);
            } else {
                barRect.left = Math.round(barStart + barPosition * barSpace);
                barRect.right = Math.round(barStart + barPosition * barSpace + barWidth);
            }
            if (enabled) {
                barPaint.setColor(barColor);
            } else {
                barPaint.setColor(disabledBarColor);
            }

            // These edges are what ACTION_DOWN and isTouchInBand test against, so hit testing
            // follows the most recent draw.
            barLeftEdges[i] = barRect.left;
            barRightEdges[i] = barRect.right;

            int barCenterY = height / 2;
            // With height 224, radius 9 and gain 3, the top is 112 - max(56, 18) = 56; gain -3
            // gives a bottom of 112 - min(-56, 9) = 168; zero draws a centred pill 18 tall.
            if (gain > 0) {
                barRect.top = barCenterY - Math.max((int) (dpRatio / 2 * (gain / 6)), (int) (barRadius * 2));
                barRect.bottom = (int) barRadius + barCenterY;
            } else if (gain < 0) {
                barRect.top = barCenterY - (int) barRadius;
                barRect.bottom = barCenterY - Math.min((int) (dpRatio / 2 * (gain / 6)), (int) barRadius);
            } else {
                barRect.top = barCenterY - (int) barRadius;
                barRect.bottom = (int) barRadius + barCenterY;
            }

            canvas.drawRoundRect(barRect.left, barRect.top, barRect.right, barRect.bottom, barRadius, barRadius, barPaint);

            int radius = (int) (density * 2);

            float circleRadius = (7) * density;
            // The dragged band's knob grows to three middle-circle margins plus the bar radius.
            if (touchActive && selectedBand == i) {
                circleRadius = middleCircleMargin * 3 + barRadius;
            }
            // Places the knob at the rounded end of the bar farthest from the centre line.
            float marginHeight = gain > 0 ? barRect.top + barRadius : gain < 0 ? barRect.bottom - barRadius : barCenterY;
            canvas.drawCircle((float) barRect.left + barRadius, marginHeight, (int) circleRadius, circlePaint);

            // A small dot marks the centre line in a colour that shows the sign of the gain.
            if (gain > 0) {
                canvas.drawCircle((float) barRect.left + barRadius, barCenterY, radius, positiveCirclePaint);
            } else if (gain < 0) {
                canvas.drawCircle((float) barRect.left + barRadius, barCenterY, radius, negativeCirclePaint);
            }

            // The label rounds to a whole number and prefixes positive values with a plus sign,
            // e.g. 2.5 shows as +3.
            int gainInt = Math.round(gain);
            String gainString = String.valueOf(gainInt);
            if (gainInt > 0) {
                gainString = "+" + gainString;
            }
            float xCenter = barRect.left + barRadius;
            String freqText = frequencyLabels[i];
            canvas.drawText(freqText, xCenter, freqTextTop, frequencyPaint);

            canvas.drawText(gainString, xCenter, gainTextTop, gainValuePaint);

        }


    }

    /**
     * Width is always the spec size; height depends on the spec mode.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        float density = getContext().getResources().getDisplayMetrics().density;

        int freqHeight = (int) (13 * density);
        int freqTopMargin = (int) (4 * density);
        int chartHeight = (int) (224 * density);
        int gainTopMargin = (int) (6 * density);
        int gainTextHeight = (int) (13 * density);
        int bottomMargin = (int) (12 * density);

        // The layout needs 13 + 4 + 224 + 6 + 13 + 12 = 272dp; EXACTLY overrides this, and AT_MOST
        // caps it.
        int desiredHeight = freqHeight + freqTopMargin + chartHeight + gainTopMargin + gainTextHeight + bottomMargin;

        int widthSize = desiredWidth;

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int height;

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(desiredHeight, heightSize);
        } else {
            height = desiredHeight;
        }
        setMeasuredDimension(widthSize, height);

    }

    /**
     * Consumes every event, and while disabled it swallows them without changing any state.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float touchX = event.getX();
        float density = getContext().getResources().getDisplayMetrics().density;
        int verticalRegionHeight = (int) (density * 224);

        if (!enabled) {
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // On touch-down, claims the gesture from all ancestors before choosing a band.
                setParentDisallowIntercept(true);
                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    if (touchX <= barLeftEdges[gains.length - 1]) {
                        selectedBand = gains.length - 1;
                    } else if (touchX >= barRightEdges[0]) {
                        selectedBand = 0;
                    } else {
                        for (int i = 0; i < gains.length; ++i) {
                            if (isTouchInBand(touchX, i)) {
                                selectedBand = i;
                                break;
                            }
                        }

                    }
                    touchActive = true;
                    postInvalidate();
                    return true;
                } else {
                    // Touches beyond the outer bars select the end bands; otherwise the lowest
                    // index whose widened range holds x wins, and a touch in no range leaves
                    // selectedBand as it was.
                    if (touchX <= barLeftEdges[0]) {
                        selectedBand = 0;
                    } else if (touchX >= barRightEdges[gains.length - 1]) {
                        selectedBand = gains.length - 1;
                    } else {
                        for (int i = 0; i < gains.length; ++i) {
                            if (isTouchInBand(touchX, i)) {
                                selectedBand = i;
                                break;
                            }
                        }
                    }
                    touchActive = true;
                    postInvalidate();
                    return true;
                }
            case MotionEvent.ACTION_MOVE: {

                // Each move that may change a gain tells the listener first, but only once a
                // source has been set through setBandGains or setBandGainsForView.
                if (sourceId != 0 && changeListener != null && selectedBand != -1) {
                    changeListener.onGainChangeStart();
                }


                float dpRatio = (float) verticalRegionHeight;
                // Uses the same height-to-gain mapping as updateBandFromTouch, measured from the
                // chart's vertical centre.
                float newGain = (dpRatio / 2 - event.getY()) / verticalRegionHeight * RANGE_SPAN;
                newGain = Math.min(6, Math.max(-6, newGain));
                if (selectedBand >= 0 && selectedBand < gains.length) {
                    boolean limitChange = newGain == 6 || newGain == -6;
                    float gainDelta = Math.abs(newGain - gains[selectedBand]);
                    // Ignores moves smaller than half a step unless the value is clamped to a
                    // limit, so small jitters do not reach the engines.
                    if (limitChange || gainDelta >= 0.5) {
                        if (gainDelta != 0) {
                            setBandGain(selectedBand, newGain);
                            announceGain(selectedBand);
                        }
                    }
                }
                return true;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                setParentDisallowIntercept(false);
                // A cancel drops the selection without saving, while a release commits it.
                if (action == MotionEvent.ACTION_CANCEL) {
                    touchActive = false;
                    selectedBand = -1;
                    postInvalidate();
                } else if (selectedBand != -1) {
                    // With touch exploration on, the release height is skipped and the last value
                    // set during the drag is kept.
                    if (!isTouchExplorationOn()) {
                        updateBandFromTouch(verticalRegionHeight, selectedBand, event.getY());
                    }
                    touchActive = false;
                    // Snapping must come before saving so that the stored and preset gains are the
                    // half-step values.
                    snapSelectedBand();
                    saveGains();
                    savePreset();
                    selectedBand = -1;
                    postInvalidate();
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Both listener setters write the same field, so whichever is called last is the only listener
     * notified.
     */
    @Override
    public void setGeqChangeListener(GeqView.GeqChangeListener geqViewListener) {
        // The Dolby screen's "switch to custom" listener fires where a gain change starts.
        this.changeListener = geqViewListener == null ? null : geqViewListener::onGeqChanged;
    }

    @Override
    public void setSPEffectGeqChangeListener(OnGainChangeStartListener geqSuperEffectViewListener) {
        this.changeListener = geqSuperEffectViewListener;
    }

    /**
     * deviceSyncEnabled is set before initViews; that method runs last because it needs the stored
     * context.
     */
    public SPEffectGeqView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        deviceSyncEnabled = AudioUtils.isDolbyDaxSupported();

        initViews();
    }
}
