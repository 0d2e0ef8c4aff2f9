/*
 * Draws ten equalizer bands as vertical bars and lets the user drag each one to a gain between -6
 * and 6. onDraw records each bar's bounds, which the touch handlers use to map a finger's x to a
 * band and its y to a gain. setBandGain stores the gain, rebuilds a 20-entry coefficient array for
 * the effect controller and forwards the value to mEqualizerEffect. Lifting the finger snaps the
 * selected band to a half step and saves the gains to preferences and as a preset string. An
 * accessibility helper exposes each band as a virtual item that onDraw refreshes and applyBarInfo
 * reads back.
 */
package com.miui.torrera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import androidx.core.view.ViewCompat;

import app.slider.access.SliderAccessHelper;
import app.slider.access.SliderVirtualItem;

import com.miui.torrera.DiracEqualizer;
import com.miui.torrera.R;

import app.audio.AudioUtils;
import app.audio.DolbyEffectController;
import app.audio.TorreRaPreferences;

import com.miui.player.effect.dirac.DiracUtils;

import headset.SoundIdPrefs;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeqView extends View {
    private int verticalMargin;
    private Paint textPaint;
    /**
     * Scale labels drawn from the top of the bar area to the bottom; the last one is measured to
     * place the whole label column.
     */
    private final String[] scaleLabels = {"100%", "50%", "0", "-50%", "-100%"};
    /**
     * Current gain per band, with band 0 nearest the labels; touch input is clamped to -6..6, and
     * setGains replaces the array reference itself.
     */
    private float[] gains = {0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
    /**
     * Two coefficients per band for the effect controller: the band gain times 16 and the average
     * with a neighbour times 16, laid out as traced in setBandGain.
     */
    private int[] bandCoefficients = new int[20];
    /**
     * Band being dragged, or -1 when none; it is reset to -1 on finger up and on cancel.
     */
    public int selectedIndex = -1;
    private Paint barPaint;
    private int backgroundBarColor;
    private int barColor;
    private int barDisableColor;
    private int gainTextColor;
    private int disableTextColor;
    /**
     * Drawn left and right x of each foreground bar, written by onDraw and read by the touch hit
     * tests, so they stay zero until the first draw.
     */
    private int barLeftBounds[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private int barRightBounds[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Full gain span, 12, used to turn a fraction of the bar height into a gain.
     */
    private static final int RANGE_SPAN = Math.abs(6) + Math.abs(-6);
    private int textBarMargin;
    private int layoutDirection;
    private String talkbackDescription;
    private Paint circlePaint;
    private Paint middleLinePaint;
    private int middleCircleMargin;
    /**
     * When false, bars and labels use the disable colours and touches are consumed without
     * changing anything.
     */
    private boolean enabled = true;
    private DiracUtils mEqualizerEffect;
    private SliderAccessHelper accessibilityHelper;
    AccessibilityManager accessibilityManager;
    boolean pendingFlag = false;

    private boolean touchActive = false;// 是否在触摸，为true时选中条的圆点放大绘制
    private Rect clipRect;
    private float barRadius;
    /**
     * Only the first entry is used, as the key under which savePreset stores the gains.
     */
    private String[] presetNames = {"mi_custom"};
    /**
     * One SliderVirtualItem per band, each with a virtual id equal to its band index, shared with
     * the accessibility helper.
     */
    private List barInfos = new ArrayList();
    private GeqChangeListener changeListener;
    /**
     * The change listener is called from touch handling only when this is nonzero.
     */
    private int notifyMode;
    private Context context;
    /**
     * Whether gains are also pushed to DolbyEffectController; fixed at construction.
     */
    private boolean effectEnabled;

    public GeqView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GeqView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.effectEnabled = AudioUtils.isDolbyDaxSupported();
        initViews();
    }

    /**
     * Reads colours and sizes from resources, links the accessibility helper to one virtual item
     * per band, builds the paints, and creates the initialized mEqualizerEffect that
     * onDetachedFromWindow later releases.
     */
    private void initViews() {
        verticalMargin = getResources().getDimensionPixelSize(R.dimen.geq_border_vertical_margin);
        backgroundBarColor = getResources().getColor(R.color.colorGeqBackgroundBar, context.getTheme());
        barColor = getResources().getColor(R.color.colorGeqBar, context.getTheme());
        barDisableColor = getResources().getColor(R.color.colorGeqBarDisable, context.getTheme());
        gainTextColor = getResources().getColor(R.color.colorGeqGainText, context.getTheme());
        disableTextColor = getResources().getColor(R.color.colorGeqDisableText, context.getTheme());
        this.textBarMargin = getResources().getDimensionPixelSize(R.dimen.geq_text_and_bar_margin);
        this.talkbackDescription = getResources().getString(R.string.dolby_dax_geq_bar_chart_talkback);
        this.layoutDirection = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
        accessibilityHelper = new SliderAccessHelper(this);
        // Value edits made through accessibility on a virtual item come back here and are applied
        // as gains.
        accessibilityHelper.setListener((item) -> {
            applyBarInfo(item);
        });
        this.accessibilityManager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        ViewCompat.setAccessibilityDelegate(this, accessibilityHelper);
        barInfos.clear();
        for (int i = 0; i < gains.length; i++) {
            SliderVirtualItem item = new SliderVirtualItem();
            item.setVirtualId(i);
            barInfos.add(item);
        }
        accessibilityHelper.setItems(barInfos);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.RIGHT);

        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float density = getContext().getResources().getDisplayMetrics().density;

        middleLinePaint = new Paint();
        middleLinePaint.setColor(getResources().getColor(R.color.colorGeqBarMiddleLine, context.getTheme()));
        middleLinePaint.setStrokeWidth(1 * density);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(getResources().getColor(R.color.colorGeqBarCircle, context.getTheme()));
        circlePaint.setStrokeWidth(1 * density);
        middleCircleMargin = getResources().getDimensionPixelSize(R.dimen.geq_middle_circle_margin);
        int gainTextColor = getResources().getColor(R.color.colorGeqGainText, context.getTheme());
        // Knob circles get a glow of half the circle margin, in the gain text colour.
        this.circlePaint.setShadowLayer(middleCircleMargin / 2f, 0, 0, gainTextColor);
        this.clipRect = new Rect();
        this.mEqualizerEffect = DiracUtils.newInstance();
        this.mEqualizerEffect.initialize();
    }

    /**
     * Converts an accessibility percent back to a gain, so a value of 50 gives 50 * 6 / 100 = 3.0,
     * then cuts off speech in progress and announces the new percent.
     */
    private void applyBarInfo(SliderVirtualItem item) {
        int virtualId = item.getVirtualId();
        // 设置真实值
        setBandGain(virtualId, item.getValue() * 6 / 100f);
        // 更新TTS
        accessibilityManager.interrupt();
        announceForAccessibility(item.getValue() + "%");
    }

    /**
     * Stores the whole gain array; called on finger up after snapping, so the saved values are
     * half steps.
     */
    private void persistGains() {
        TorreRaPreferences.getInstance(getContext()).saveCustomGeq(this.gains);
    }

    /**
     * Copies the gains into a fresh ten-element array, turns it into a string with
     * DiracEqualizer.gainsToString and stores it under presetNames[0].
     */
    private void savePreset() {
        float[] presetGains = new float[10];
        for (int i = 0; i < this.gains.length; i++) {
            presetGains[i] = this.gains[i];
        }
        SoundIdPrefs.putDiracString(getContext(),
                this.presetNames[0], DiracEqualizer.gainsToString(presetGains));
    }

    /**
     * Single entry point for changing one band; index must be 0..9. If a different band is still
     * selected, that band is snapped first. The method then rewrites this band's coefficient
     * slots, pushes the full array to the controller when effectEnabled is set, sends the
     * unrounded value to mEqualizerEffect, and schedules a redraw through setGains.
     * mEqualizerEffect is null after a detach until the next attach.
     */
    private void setBandGain(int index, float value) {
        gains[index] = value;
        if (this.selectedIndex != index && this.selectedIndex != -1) {
            snapSelectedGain();
            this.postInvalidate();
        }
        // Band k owns slots 2k-1, 2k and 2k+1, and the outer slots hold the average with the
        // neighbour. Example: gains[2] = 3 and gains[3] = 1 give slot 4 = 48 and slot 5 = (3 + 1)
        // / 2 * 16 = 32. Band 0 has no left neighbour, and band 9 repeats its own gain in slot 19,
        // the last one.
        if (index == 0) {
            bandCoefficients[index] = (int) (gains[index] * 16);
            bandCoefficients[index + 1] = (int) ((gains[index] + gains[index + 1]) / 2 * 16);
        } else if (index == 9) {
            bandCoefficients[2 * index - 1] = (int) ((gains[index - 1] + gains[index]) / 2 * 16);
            bandCoefficients[2 * index] = (int) (gains[index] * 16);
            bandCoefficients[2 * index + 1] = (int) (gains[index] * 16);
        } else if (index < 9) {
            bandCoefficients[2 * index - 1] = (int) ((gains[index - 1] + gains[index]) / 2 * 16);
            bandCoefficients[2 * index] = (int) (gains[index] * 16);
            bandCoefficients[2 * index + 1] = (int) ((gains[index] + gains[index + 1]) / 2 * 16);
        }
        if (this.effectEnabled) {
            DolbyEffectController.getInstance().setGraphicEqualizerBandGains(this.bandCoefficients);
        }
        this.mEqualizerEffect.setBandGain(getContext(), index, value);
        setGains(this.gains);
    }

    /**
     * Rounds the selected band to the nearest half step, clamps it to -6..6, and refreshes its
     * coefficients in the controller; selectedIndex must be a valid band. For example, 2.3 has
     * floor 2 and remainder 0.3, so it becomes 2.5; 2.8 becomes 3; and -1.2 has floor -2 and
     * remainder 0.8, so it becomes -1. It does not update mEqualizerEffect.
     */
    private void snapSelectedGain() {
        float value = gains[this.selectedIndex];
        if (value >= -6.0f && value <= 6.0f) {
            float snapValue = (float) Math.floor(value);
            if (gains[this.selectedIndex] - snapValue < 0.25f) {
                gains[this.selectedIndex] = snapValue;
            } else if (gains[this.selectedIndex] - snapValue >= 0.25f && gains[this.selectedIndex] - snapValue <= 0.75f) {
                gains[this.selectedIndex] = snapValue + 0.5f;
            } else if (gains[this.selectedIndex] - snapValue > 0.75f) {
                gains[this.selectedIndex] = snapValue + 1f;
            }
        }
        if (gains[this.selectedIndex] < -6.0f) {
            gains[this.selectedIndex] = -6.0f;
        } else if (gains[this.selectedIndex] > 6.0f) {
            gains[this.selectedIndex] = 6.0f;
        }
        // Same slot layout as in setBandGain, recomputed from the snapped value.
        if (this.selectedIndex == 0) {
            bandCoefficients[this.selectedIndex] = (int) (gains[this.selectedIndex] * 16);
            bandCoefficients[this.selectedIndex + 1] = (int) ((gains[this.selectedIndex] + gains[this.selectedIndex + 1]) / 2 * 16);
        } else if (this.selectedIndex == 9) {
            bandCoefficients[2 * this.selectedIndex - 1] = (int) ((gains[this.selectedIndex - 1] + gains[this.selectedIndex]) / 2 * 16);
            bandCoefficients[2 * this.selectedIndex] = (int) (gains[this.selectedIndex] * 16);
            bandCoefficients[2 * this.selectedIndex + 1] = (int) (gains[this.selectedIndex] * 16);
        } else {
            bandCoefficients[2 * this.selectedIndex - 1] = (int) ((gains[this.selectedIndex - 1] + gains[this.selectedIndex]) / 2 * 16);
            bandCoefficients[2 * this.selectedIndex] = (int) (gains[this.selectedIndex] * 16);
            bandCoefficients[2 * this.selectedIndex + 1] = (int) ((gains[this.selectedIndex] + gains[this.selectedIndex + 1]) / 2 * 16);
        }
        if (this.effectEnabled) {
            DolbyEffectController.getInstance().setGraphicEqualizerBandGains(this.bandCoefficients);
        }
    }

    /**
     * Hover events go to the accessibility helper first so touch exploration can focus single
     * bars; only events it does not handle reach the default handling.
     */
    protected boolean dispatchHoverEvent(MotionEvent event) {
        return accessibilityHelper.dispatchHoverEvent(event) || super.dispatchHoverEvent(event);
    }

    /**
     * Keeps the given array itself, so later edits by this view write into the caller's array, and
     * schedules a redraw.
     */
    public void setGains(float[] gainValues) {
        this.gains = gainValues;
        this.postInvalidate();
    }

    /**
     * Recreates the effect object that a previous detach released, so a reattached view can keep
     * setting gains.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.mEqualizerEffect == null) {
            this.mEqualizerEffect = DiracUtils.newInstance();
            this.mEqualizerEffect.initialize();
        }
    }

    /**
     * Releases the effect and drops the listener; the gains themselves are kept.
     */
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.mEqualizerEffect != null) {
            this.mEqualizerEffect.release();
            this.mEqualizerEffect = null;
        }
        changeListener = null;
    }

    /**
     * Draws in three passes: the five scale labels; then, for each band, a full-height background
     * track, a zero line to the next bar and its accessibility data; then the coloured gain bar
     * with its knob. In RTL, bars run leftward from the width minus textBarMargin.
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a 1000 x 440 view with verticalMargin 20 gives availableHeight 400 and
        // availableWidth 980, and the label lines are 100 px apart.
        int availableHeight = this.getHeight() - this.verticalMargin * 2;
        int availableWidth = this.getWidth() - this.verticalMargin;
        float scaleLineSize = (float) availableHeight / 4.0f;
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            textPaint.setTextAlign(Paint.Align.LEFT);
        } else {
            textPaint.setTextAlign(Paint.Align.RIGHT);
        }
        int textSizePixel;
        float density = getContext().getResources().getDisplayMetrics().density;
        // Label size is fixed in pixels: 38 on screens with density 2 or more, 25 below that.
        if (density >= 2) {
            textSizePixel = 38;
        } else {
            textSizePixel = 25;
        }

        textPaint.setTextSize(textSizePixel);
        if (enabled) {
            textPaint.setColor(gainTextColor);
        } else {
            textPaint.setColor(disableTextColor);
        }
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        int contentBottom = (int) fontMetrics.descent;
        float contentHeight = fontMetrics.bottom - fontMetrics.top;
        // The width of "-100%" becomes the label x, and with right alignment every label ends
        // there; in RTL the x becomes the width minus this, with left alignment.
        float textRightPosition = textPaint.measureText(this.scaleLabels[4]);
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            textRightPosition = getWidth() - textRightPosition;
        }
        float textPositionY;
        // Label i sits on line i of five lines spaced scaleLineSize apart; the top and bottom
        // labels are pushed inside the area, and the middle three are centred on their lines using
        // the font metrics.
        for (int i = 0; i < this.scaleLabels.length; i++) {
            if (i == 0) {
                textPositionY = contentHeight - contentBottom + verticalMargin;
            } else if (i == 1) {
                textPositionY = contentHeight / 2 + scaleLineSize - contentBottom + verticalMargin;
            } else if (i == 2) {
                textPositionY = 2 * scaleLineSize + contentHeight / 2 - contentBottom + verticalMargin;
            } else if (i == 3) {
                textPositionY = 3 * scaleLineSize + contentHeight / 2 - contentBottom + verticalMargin;
            } else {
                textPositionY = 4 * scaleLineSize - contentBottom + verticalMargin;
            }
            canvas.drawText(this.scaleLabels[i], textRightPosition, textPositionY, textPaint);
        }

        // Each band gets a slot of perWidth, and its bar fills the half of the slot farther from
        // the labels. Example: availableWidth 980 and textBarMargin 100 give perWidth 88, barWidth
        // 44 and barRadius 22, so in LTR bar 0 spans 144..188 and bar 1 spans 232..276.
        int perWidth = (int) ((float) (availableWidth - textBarMargin) / gains.length);
        float barWidth = (float) (perWidth * 0.5);
        barRadius = barWidth / 2;
        int startX = textBarMargin;
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            startX = this.getWidth() - textBarMargin;
        }
        for (int i = 0; i < this.gains.length; i++) {
            barPaint.setColor(this.backgroundBarColor);
            canvas.getClipBounds(clipRect);
            if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                clipRect.left = startX - (i + 1) * perWidth;
                if (i == 0) {
                    clipRect.right = (int) (startX - barWidth);
                } else {
                    clipRect.right = startX - (int) ((i + 1) * perWidth - barWidth);
                }
            } else {
                if (i == 0) {
                    clipRect.left = (int) (startX + barWidth);
                } else {
                    clipRect.left = (int) ((i + 1) * perWidth - barWidth) + startX;
                }
                clipRect.right = (i + 1) * perWidth + startX;
            }
            clipRect.top = verticalMargin;
            clipRect.bottom = verticalMargin + availableHeight;
            canvas.drawRoundRect(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom, barRadius, barRadius, barPaint);
            // The zero line is the vertical middle, 20 + 200 = 220 in the example.
            float zeroLevelY = verticalMargin + availableHeight / 2;
            // The zero line bridges the gap from this bar to the next one, 188..232 after bar 0 in
            // the example, so the last bar gets none.
            if (i != this.gains.length - 1) {
                float lineShift = layoutDirection == View.LAYOUT_DIRECTION_RTL ? -barWidth : barWidth;
                canvas.drawLine(clipRect.left + lineShift, zeroLevelY, clipRect.right + lineShift, zeroLevelY, middleLinePaint);
            }
            SliderVirtualItem barInfo = ((SliderVirtualItem) barInfos.get(i));
            barInfo.getBounds().left = clipRect.left;
            barInfo.getBounds().top = clipRect.top;
            barInfo.getBounds().right = clipRect.right;
            barInfo.getBounds().bottom = clipRect.bottom;
            // The talkback text takes the 1-based band number and the gain as a percent of 6; the
            // item value is the same percent truncated, so a gain of 3 gives 50.
            barInfo.setText(String.format(talkbackDescription, (i + 1), NumberFormat.getPercentInstance().format(gains[i] / 6.0f)));
            barInfo.setValue((int) (gains[i] * 100 / 6.0f));
        }
        for (int i = 0; i < this.gains.length; i++) {
            float value = gains[i];
            canvas.getClipBounds(clipRect);
            if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                if (i == 0) {
                    clipRect.right = (int) (startX - barWidth);
                } else {
                    clipRect.right = startX - (int) ((i + 1) * perWidth - barWidth);
                }
                clipRect.left = startX - (i + 1) * perWidth;
            } else {
                if (i == 0) {
                    clipRect.left = (int) (startX + barWidth);
                } else {
                    clipRect.left = (int) ((i + 1) * perWidth - barWidth) + startX;
                }
                clipRect.right = startX + (i + 1) * perWidth;
            }
            if (this.enabled) {
                barPaint.setColor(this.barColor);
            } else {
                barPaint.setColor(this.barDisableColor);
            }
            // isXInBar and ACTION_DOWN test against these bounds, so touches follow the layout of
            // the latest draw.
            barLeftBounds[i] = clipRect.left;
            barRightBounds[i] = clipRect.right;
            float zeroLevelY = verticalMargin + availableHeight / 2;
            // A positive gain grows the bar up from the zero line and a negative gain grows it
            // down; each bar ends one radius past the line and is never shorter than one radius,
            // so the knob fits. Example: availableHeight 400, radius 22 and gain 3 give 200 * 0.5
            // = 100, so top = 120 and bottom = 242 around a zero line at 220.
            if (value > 0.0f) {
                clipRect.top = (int) zeroLevelY - Math.max((int) (availableHeight / 2f * (value / 6.0f)), (int) barRadius);
                clipRect.bottom = (int) zeroLevelY + (int) barRadius;
            } else if (value < 0.0f) {
                clipRect.top = (int) zeroLevelY - (int) barRadius;
                clipRect.bottom = (int) zeroLevelY - Math.min((int) (availableHeight / 2f * (value / 6.0f)), (int) -barRadius);
            }
            if (value != 0.0f) {
                canvas.drawRoundRect(clipRect.left, clipRect.top,
                        clipRect.right, clipRect.bottom, barRadius, barRadius, barPaint);
            }
            // The knob sits one radius inside the bar's far end, or on the zero line at gain 0,
            // and its x is the bar's centre.
            float centerY = zeroLevelY;
            if (value > 0.0f) {
                centerY = clipRect.top + barRadius;
            } else if (value < 0.0f) {
                centerY = clipRect.bottom - barRadius;
            }
            // A resting knob is one margin smaller than half the bar width; the dragged one grows
            // to three margins larger.
            float radius = barRadius - middleCircleMargin;
            if (touchActive && selectedIndex == i) {
                radius = middleCircleMargin * 3 + barRadius;
            }
            canvas.drawCircle(clipRect.left + barRadius, centerY, (int) radius, circlePaint);
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Consumes every event. Down picks the band, move turns the finger height into a gain, up
     * applies the last position and then snaps and saves, and cancel only clears the selection.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int actionMasked = event.getAction();
        float touchX = event.getX();

        int availableHeight = this.getHeight() - this.verticalMargin * 2;

        if (!enabled) {
            return true;
        }
        int i;
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                touchActive = true;
                // In RTL band 0 sits at the right, so a touch right of its bar picks band 0 and a
                // touch left of the last bar picks band 9; LTR mirrors this. Between those, the
                // first band whose widened zone contains x wins, and if none does, the selection
                // is left as it was.
                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    if (touchX <= barLeftBounds[gains.length - 1]) {
                        selectedIndex = gains.length - 1;
                    } else if (touchX >= barRightBounds[0]) {
                        selectedIndex = 0;
                    } else {
                        for (i = 0; i < this.gains.length; i++) {
                            if (isXInBar(touchX, i)) {
                                selectedIndex = i;
                                break;
                            }
                        }
                    }
                } else {
                    if (touchX <= barLeftBounds[0]) {
                        selectedIndex = 0;
                    } else if (touchX >= barRightBounds[gains.length - 1]) {
                        selectedIndex = gains.length - 1;
                    } else {
                        for (i = 0; i < this.gains.length; i++) {
                            if (isXInBar(touchX, i)) {
                                selectedIndex = i;
                                break;
                            }
                        }
                    }
                }
                this.postInvalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (notifyMode != 0) {
                    if (changeListener != null) {
                        for (int j = 0; j < this.gains.length; j++) {
                            if (isXInBar(touchX, j)) {
                                changeListener.onGeqChanged();
                            }
                        }
                    }
                }
                // Gain from finger height: 6 at the top, -6 at the bottom, clamped. Example:
                // height 400 and y 100 below the top margin give (200 - 100) / 400 * 12 = 3.
                float gainValue = Math.min(6.0f,
                        Math.max(-6.0f,
                                ((float) availableHeight / 2f - (event.getY() - verticalMargin)) / (float) availableHeight * (float) RANGE_SPAN));
                // With touch exploration on, only the band chosen on touch-down changes, and only
                // once the new gain is at least 0.5 away from the current one; for example, from 2
                // a finger at 2.3 changes nothing. Each change is spoken as a percent.
                if (accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled()) {
                    if (this.selectedIndex != -1) {
                        if (Math.abs((gainValue - gains[this.selectedIndex])) < 0.5f) {
                            return true;
                        } else {
                            setBandGain(this.selectedIndex, gainValue);
                            // 如果是开启无障碍时，最后更新TTS值
                            accessibilityManager.interrupt();
                            SliderVirtualItem item = (SliderVirtualItem) (barInfos.get(this.selectedIndex));
                            int percent = (int) (gainValue * 100 / 6.0f);
                            item.setValue(percent);
                            announceForAccessibility(percent + "%");
                        }
                    }
                } else {
                    // Otherwise the finger can slide across bands: the first band under x whose
                    // gain differs by 0.5 or more takes the new gain and becomes selected.
                    for (i = 0; i < this.gains.length; i++) {
                        if (isXInBar(touchX, i)) {
                            if (Math.abs(gainValue - gains[i]) < 0.5f) {
                                continue;
                            } else {
                                setBandGain(i, gainValue);
                                this.selectedIndex = i;
                                break;
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // A touch that never selected a band ends here without saving.
                if (this.selectedIndex == -1) {
                    return true;
                }
                touchActive = false;
                // Without touch exploration the final finger position is applied once more, which
                // can also move the selection to the band under the finger.
                if (!accessibilityManager.isEnabled() || !accessibilityManager.isTouchExplorationEnabled()) {
                    applyTouchValue(availableHeight,touchX,event.getY());
                }
                // Snapping comes before saving, so preferences and the preset hold half-step
                // values.
                snapSelectedGain();
                persistGains();
                savePreset();
                selectedIndex = -1;
                this.postInvalidate();
                break;
            // Cancel drops the selection without snapping or saving.
            case MotionEvent.ACTION_CANCEL:
                touchActive = false;
                selectedIndex = -1;
                this.postInvalidate();
                break;
        }
        return true;
    }
    /**
     * Same mapping as ACTION_MOVE outside touch exploration, using the coordinates of the
     * finger-up event; when notifyMode is nonzero it calls the listener for each band under the
     * finger.
     */
    private void applyTouchValue(int availableHeight,float touchX,float touchY) {
        if (notifyMode != 0) {
            if (changeListener != null) {
                for (int j = 0; j < this.gains.length; j++) {
                    if (isXInBar(touchX, j)) {
                        changeListener.onGeqChanged();
                    }
                }
            }
        }
        float gainValue = Math.min(6.0f,
                Math.max(-6.0f,
                        ((float) availableHeight / 2f - (touchY - verticalMargin)) / (float) availableHeight * (float) RANGE_SPAN));

        for (int i = 0; i < this.gains.length; i++) {
            if (isXInBar(touchX, i)) {
                if (Math.abs(gainValue - gains[i]) < 0.5f) {
                    continue;
                } else {
                    setBandGain(i, gainValue);
                    this.selectedIndex = i;
                    break;
                }
            }
        }
    }
    // 边缘的条的触摸范围延伸到视图边缘
    private boolean isXInBar(float touchX, int barIndex) {
        // A band's zone is its drawn bar widened by barRadius on each side, with both ends
        // excluded. Example: bar 1 at 232..276 with radius 22 accepts 210 < x < 298. An offset
        // left at 0 lets the start-side band reach x = 0.
        float leftOffset = 0;
        float rightOffset = 0;
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            if (barIndex == 0) {
                leftOffset = this.barLeftBounds[barIndex] - barRadius;
                rightOffset = getWidth();
            } else if (barIndex == gains.length - 1) {
                rightOffset = barRadius + this.barRightBounds[barIndex];
            } else {
                leftOffset = this.barLeftBounds[barIndex] - barRadius;
                rightOffset = barRadius + this.barRightBounds[barIndex];
            }
        } else {
            if (barIndex == 0) {
                rightOffset = barRadius + this.barRightBounds[barIndex];
            } else if (barIndex == gains.length - 1) {
                leftOffset = this.barLeftBounds[barIndex] - barRadius;
                rightOffset = getWidth();
            } else {
                leftOffset = this.barLeftBounds[barIndex] - barRadius;
                rightOffset = barRadius + this.barRightBounds[barIndex];
            }
        }
        if (touchX > leftOffset && touchX < rightOffset) {
            return true;
        }
        return false;
    }

    /**
     * The listener is cleared when the view detaches, so it must be set again after reattaching.
     */
    public void setGeqChangeListener(GeqChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Called during a drag and on finger up, once for each band under the finger, and only when
     * notifyMode is nonzero.
     */
    public interface GeqChangeListener {
        void onGeqChanged();
    }
}
