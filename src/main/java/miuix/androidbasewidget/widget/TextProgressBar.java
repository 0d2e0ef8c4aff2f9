/*
 * ViewGroup that stacks a progress bar above a text label, both inflated into itself at
 * construction, and centres them with a fixed gap. Measuring clamps the content width between a
 * minimum and a maximum, raises the height to a minimum, and re-measures wide text so that it
 * wraps. Styled attributes set the text, a large shadow and a rounded GradientDrawable background
 * with an optional colour and radius. Material mode hides that background and applies a glass
 * style (elevation, software-layer shadow, background, border) chosen for light or dark mode from
 * GLASS_STYLE_PAIR. It is reapplied on each configuration change.
 */
package miuix.androidbasewidget.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.style.ColorTokens;
import app.style.GlassColor;
import app.style.GlassPair;
import app.style.ShadowStyle;
import app.style.StyleLayer;

import effect.DeviceCheck;
import effect.ElevationHelper;
import effect.GlassConfig;
import effect.ShadowHelper;
import effect.ThemeProvider;
import effect.ViewHelper;

import res.Dimens;
import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Styleables;
import res.Styles;

import util.ScrollUtils;

public class TextProgressBar extends ViewGroup {

	/**
	 * The light and dark variants differ only in their glass colours and colour-matrix tokens;
	 * GLASS_STYLE_PAIR bundles them for ThemeProvider.
	 */
	public static final StyleLayer LIGHT_GLASS_STYLE = new StyleLayer.Builder(30, "text-progressBar-glass", "light")
			.layers(GlassColor.LIGHT)
			.clipBottomLeft(60)
			.matrix(ColorTokens.LIGHT)
			.shadow(ShadowStyle.MEDIUM)
			.build();

	public static final StyleLayer DARK_GLASS_STYLE = new StyleLayer.Builder(30, "text-progressBar-glass", "dark")
			.layers(GlassColor.DARK)
			.clipBottomLeft(60)
			.matrix(ColorTokens.DARK)
			.shadow(ShadowStyle.MEDIUM)
			.build();

	public static final GlassPair GLASS_STYLE_PAIR = new GlassPair(LIGHT_GLASS_STYLE, DARK_GLASS_STYLE);

	private int gap;
	private TextView textView;
	private android.widget.ProgressBar progressBar;
	/**
	 * These start at 0 and are loaded lazily by initDimensions on the first measure.
	 */
	private int maxWidth, minWidth, minHeight;
	private boolean materialEnabled;

	public TextProgressBar(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TextProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, Styles.Widget_TextProgressBar);
	}

	public TextProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		// This inflates the two children, so it must run before any measure or layout, which read
		// progressBar and textView without null checks.
		readAttributes(context, attrs, defStyleAttr, defStyleRes);
	}

	private void applyBackground(GlassConfig glassConfig) {
		if (glassConfig.getBackgroundConfig() != null) {
			ShadowHelper.applyBackground(this, glassConfig.getBackgroundConfig());
		}
	}

	private void applyElevation(GlassConfig glassConfig, float density) {
		if (glassConfig.getElevationConfig() != null) {
			int elevation = glassConfig.getElevationConfig().elevation;
			if (elevation > 0) {
				// Elevation is scaled to pixels and rounded to nearest: 3 at density 1.5 gives 4.5
				// + 0.5 = 5.
				ViewHelper.setElevation(this, (int) (elevation * density + 0.5F));
			}
		}
	}

	private void applyTextShadow(GlassConfig glassConfig) {
		// The software layer is set even when there is no shadow config; clearGlassStyle resets it
		// to none.
		ViewHelper.setLayerType(this, View.LAYER_TYPE_SOFTWARE);
		if (glassConfig.getShadowConfig() != null) {
			ViewHelper.setShadow(this, glassConfig.getShadowConfig().color, glassConfig.getShadowConfig().radius);
		}
	}

	private void applyGlassStyle() {
		Drawable background = getBackground();
		if (background != null) {
			// The rounded background is made invisible rather than removed, so clearGlassStyle can
			// bring it back by restoring alpha 255.
			background.setAlpha(0);
		}

		// Night mode is read on every call, so a configuration change that flips it picks the
		// other variant.
		boolean isLight = !ScrollUtils.isNightMode(getContext());
		ThemeProvider themeProvider = ThemeProvider.from(GLASS_STYLE_PAIR);
		GlassConfig glassConfig = null;
		if (themeProvider != null) {
			glassConfig = themeProvider.getConfig(isLight);
		}

		if (glassConfig != null) {
			float density = getResources().getDisplayMetrics().density;
			// When ThemeProvider yields no config, none of these steps runs and only the
			// background alpha has changed.
			applyElevation(glassConfig, density);
			applyTextShadow(glassConfig);
			applyBackground(glassConfig);
			applyBorder(glassConfig);
		}
	}

	private void applyBorder(GlassConfig glassConfig) {
		if (glassConfig.getBorderConfig() != null) {
			ElevationHelper.applyBorder(this, glassConfig.getBorderConfig());
		}
	}

	private void clearGlassStyle() {
		ViewHelper.clearElevation(this);
		ViewHelper.setLayerType(this, View.LAYER_TYPE_NONE);
		ViewHelper.clearShadow(this);
		ShadowHelper.clearBackground(this);

		Drawable background = getBackground();
		if (background != null) {
			background.setAlpha(255);
		}
	}

	private void initDimensions() {
		// The resources are read only while all three values are still 0, so later measures reuse
		// them.
		if (maxWidth == 0 && minWidth == 0 && minHeight == 0) {
			maxWidth = getResources().getDimensionPixelSize(Dimens.text_progress_bar_max_width);
			minWidth = getResources().getDimensionPixelSize(Dimens.text_progress_bar_min_width);
			minHeight = getResources().getDimensionPixelSize(Dimens.text_progress_bar_min_height);
		}
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		// The progress layout is inflated first, so the bar is the first child and the text the
		// second.
		ViewGroup.inflate(context, Layouts.text_progress_bar_progress, this);
		ViewGroup.inflate(context, Layouts.text_progress_bar_text, this);
		progressBar = findViewById(Ids.progress_bar);
		textView = findViewById(Ids.text);
		gap = getResources().getDimensionPixelSize(Dimens.text_progress_bar_gap);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleables.TextProgressBar, defStyleAttr, defStyleRes);
		String text = typedArray.getString(Styleables.TextProgressBar_text);
		boolean miShadowEnabled = typedArray.getBoolean(Styleables.TextProgressBar_miShadowEnabled, false);
		boolean roundCornerBackgroundEnabled = typedArray.getBoolean(Styleables.TextProgressBar_roundCornerBackgroundEnabled, false);
		// Integer.MIN_VALUE marks an absent attribute, and the setters ignore it.
		int roundCornerBackgroundColor = typedArray.getColor(Styleables.TextProgressBar_roundCornerBackgroundColor, Integer.MIN_VALUE);
		float roundCornerBackgroundRadius = typedArray.getDimension(Styleables.TextProgressBar_roundCornerBackgroundRadius, Integer.MIN_VALUE);
		typedArray.recycle();
		// The background must be set before its colour and radius, because those setters only
		// change a GradientDrawable already installed.
		setText(text);
		setMiShadowEnabled(miShadowEnabled);
		setRoundCornerBackgroundEnabled(roundCornerBackgroundEnabled);
		setRoundCornerBackgroundColor(roundCornerBackgroundColor);
		setRoundCornerBackgroundRadius(roundCornerBackgroundRadius);
	}

	private int measureContentHeight() {
		// Content height is both paddings, the gap and both children's measured heights added
		// together.
		return getPaddingTop() + getPaddingBottom() + gap + progressBar.getMeasuredHeight() + textView.getMeasuredHeight();
	}

	@NonNull
	public android.widget.ProgressBar getProgressBar() {
		return progressBar;
	}

	public CharSequence getText() {
		return getTextView().getText();
	}

	@NonNull
	public TextView getTextView() {
		return textView;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Glass styling is reconsidered here only while material mode is on, either reapplied for
		// the new theme or cleared if the device no longer supports it.
		if (materialEnabled) {
			if (DeviceCheck.isGlassSupported(getContext())) {
				applyGlassStyle();
			} else {
				clearGlassStyle();
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int selfWidth = getMeasuredWidth();
		int selfHeight = getMeasuredHeight();
		int pbWidth = progressBar.getMeasuredWidth();
		int pbHeight = progressBar.getMeasuredHeight();
		int textWidth = textView.getMeasuredWidth();
		int textHeight = textView.getMeasuredHeight();

		// Both children are centred in the measured size: width 200 and bar width 40 put the bar's
		// left at 80; height 120, bar 40, text 20 and gap 10 put the bar's top at 25 and the
		// text's top at 75.
		int pl = (selfWidth - pbWidth) / 2;
		int pt = (selfHeight - pbHeight - textHeight - gap) / 2;
		progressBar.layout(pl, pt, pl + pbWidth, pt + pbHeight);

		int tl = (selfWidth - textWidth) / 2;
		int tt = pt + pbHeight + gap;
		textView.layout(tl, tt, tl + textWidth, tt + textHeight);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int nakedWidth, nakedHeight;

		initDimensions();
		// Children are measured first with the parent's own specs, so their sizes are known before
		// this view's size is derived.
		measureChildren(widthMeasureSpec, heightMeasureSpec);

		int textWidth = textView.getMeasuredWidth();
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		nakedWidth = horizontalPadding +
				Math.max(progressBar.getMeasuredWidth(), textWidth);
		nakedHeight = measureContentHeight();

		// Width is clamped into the min/max range: with min 120 and max 240, a content width of
		// 300 becomes 240 and one of 80 becomes 120.
		nakedWidth = Math.max(Math.min(nakedWidth, maxWidth), minWidth);
		nakedHeight = Math.max(nakedHeight, minHeight);

		widthMeasureSpec = MeasureSpec.makeMeasureSpec(
				nakedWidth, MeasureSpec.EXACTLY);
		int exactHeightSpec = MeasureSpec.makeMeasureSpec(
				nakedHeight, MeasureSpec.EXACTLY);

		// When the text is wider than the space inside the maximum width, it is measured again at
		// exactly maxWidth so it wraps. The height is then recomputed from the taller text, and
		// the minimum height is not applied to that new value.
		if (textWidth > maxWidth - horizontalPadding) {
			measureChild(textView, MeasureSpec.makeMeasureSpec(
					maxWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			exactHeightSpec = MeasureSpec.makeMeasureSpec(
					measureContentHeight(), MeasureSpec.EXACTLY);
		}

		// With both specs set to EXACTLY, the default measurement records exactly these sizes.
		super.onMeasure(widthMeasureSpec, exactHeightSpec);
	}

	public void setMaterialEnabled(boolean enable) {
		// Repeating the current state does nothing, so the shadow and glass style are not
		// reapplied.
		if (materialEnabled == enable) {
			return;
		}

		// On unsupported devices enabling only sets the flag. The large shadow is turned off
		// first, so only the glass elevation and shadow remain.
		if (enable) {
			if (DeviceCheck.isGlassSupported(getContext())) {
				setMiShadowEnabled(false);
				applyGlassStyle();
			}
		} else {
			clearGlassStyle();
		}
		// The flag is stored even when no glass style was applied, so onConfigurationChanged still
		// reconsiders it later.
		materialEnabled = enable;
	}

	public void setMiShadowEnabled(boolean enable) {
		if (enable) {
			ElevationHelper.enableShadow(this, ShadowStyle.LARGE.color,ShadowStyle.LARGE.offsetX,ShadowStyle.LARGE.offsetY,ShadowStyle.LARGE.radius);
		} else {
			ElevationHelper.disableShadow(this);
		}
	}

	public void setRoundCornerBackgroundColor(@ColorInt int color) {
		// Integer.MIN_VALUE is the "not set" value from readAttributes; only a GradientDrawable
		// background is changed, and it is mutated first so the change does not reach other users
		// of the same drawable state.
		if (color != Integer.MIN_VALUE) {
			Drawable background = getBackground();
			if (background instanceof GradientDrawable) {
				((GradientDrawable) background.mutate()).setColor(color);
			}
		}
	}

	public void setRoundCornerBackgroundEnabled(boolean enable) {
		// Enabling replaces any existing background with the rounded drawable; disabling removes
		// the background entirely.
		setBackground(enable ?
				ContextCompat.getDrawable(getContext(), Drawables.text_progress_bar_round_corner_bg) : null);
	}

	public void setRoundCornerBackgroundRadius(float radius) {
		// The int sentinel is widened to float for the comparison, matching the float default
		// passed to getDimension.
		if (radius != Integer.MIN_VALUE) {
			Drawable background = getBackground();
			if (background instanceof GradientDrawable) {
				((GradientDrawable) background.mutate()).setCornerRadius(radius);
			}
		}
	}

	public void setText(CharSequence text) {
		getTextView().setText(text);
	}

}
