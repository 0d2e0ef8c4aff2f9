/*
 * A checkbox-based preference shown as a single-choice (radio-style) item that carries a string
 * value and reports to a SingleChoiceListener, which may veto a change. A click sets clickPending
 * and pendingStopCount, callChangeListener may clear clickPending, and notifyChanged counts down
 * and marks pendingAnimation. On the next bind, animateButton then restarts the checked
 * indicator's AnimatedVectorDrawable or starts and stops it without leaving it running. Outside
 * legacy mode the row gets card background and foreground drawables whose layer insets
 * bindViewHolder adjusts by position. For accessibility the row is reported as one RadioButton.
 */
package miuix.preference;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.preference.PreferenceViewHolder;

import com.miui.torrera.R;

import device.SdkLevel;
import util.AttrUtils;

import preference.dialog.DialogBaseCallbacks;
import preference.dialog.ViewHolderBinder;

import miuix.view.HapticCompat;
import miuix.view.HapticFeedbackConstants;

public class SingleChoicePreference extends BaseCheckBoxPreference implements Checkable, DialogBaseCallbacks, ViewHolderBinder {
    /**
     * Set through setListener; callChangeListener asks it first and can veto, and notifyChanged
     * reports every change to it.
     */
    private SingleChoiceListener listener;
    private boolean animationDone = true;
    private boolean pendingAnimation;
    /**
     * onClick sets this to 2, each notifyChanged lowers it by one, and animateButton resets it to
     * 0 once it handles a non-animated pass.
     */
    private int pendingStopCount;
    /**
     * Posted on the checkbox by animateButton and removed in onDetached.
     */
    private Runnable stopRunnable;
    /**
     * Set by onClick, cleared when the change is not handled or when a bind consumes it; it
     * decides whether the next bind animates and whether onClick plays haptic feedback.
     */
    private boolean clickPending;
    private int checkMode;
    private CompoundButton checkBox;
    private View itemView;
    private Context context;
    private boolean legacyMode;
    private String value;

    public SingleChoicePreference(Context context) {
        this(context, null);
    }

    public SingleChoicePreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.checkBoxPreferenceStyle);
    }

    public SingleChoicePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SingleChoicePreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SingleChoicePreference, defStyleAttr, defStyleRes);
        value = array.getString(R.styleable.SingleChoicePreference_value);
        // preferenceUiMode resolves to 1 when the theme does not set it; -1 counts as unset (see
        // isModeUnset).
        checkMode = AttrUtils.resolveInt(context, R.attr.preferenceUiMode, 1);
        // Legacy means mode 2, or mode 1 when SdkLevel.getLevel() > 1. For example, mode 1 at
        // level 1 is not legacy and gets the card drawables in onBindViewHolder.
        legacyMode = checkMode == 2 || (SdkLevel.getLevel() > 1 && checkMode == 1);
        array.recycle();
    }

    private boolean isModeUnset() {
        return -1 == checkMode;
    }

    /**
     * Merges title and summary text into one description, separated by a space, and marks those
     * TextViews not important for accessibility so their text is not announced twice. A checked
     * item is reported as not clickable and loses its click action.
     */
    private void setupAccessibility(View titleView, View summaryView) {
        ViewCompat.setAccessibilityDelegate(itemView, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setCheckable(true);
                info.setChecked(isChecked());
                StringBuilder builder = new StringBuilder();
                if (titleView instanceof TextView) {
                    titleView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    builder.append(((TextView) titleView).getText());
                }
                if (summaryView instanceof TextView) {
                    summaryView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    if (builder.length() > 0) {
                        builder.append(" ");
                    }
                    builder.append(((TextView) summaryView).getText());
                }
                if (builder.length() > 0) {
                    info.setContentDescription(builder.toString());
                }
                info.setClassName(RadioButton.class.getName());
                info.setClickable(!isChecked());
                if (isChecked()) {
                    info.removeAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK);
                }
            }
        });
    }

    /**
     * Acts only when the button drawable is a StateListDrawable whose current drawable is an
     * AnimatedVectorDrawable. With animate set, a running animation is stopped and reset before
     * restarting. Otherwise the method acts only if nothing is running.
     */
    private void animateButton(CompoundButton buttonView, boolean animate) {
        Drawable buttonDrawable = buttonView.getButtonDrawable();
        if (buttonDrawable instanceof StateListDrawable) {
            Drawable drawable = buttonDrawable.getCurrent();
            if (drawable instanceof AnimatedVectorDrawable) {
                AnimatedVectorDrawable animatedDrawable = (AnimatedVectorDrawable) drawable;
                if (animate) {
                    if (animatedDrawable.isRunning()) {
                        animatedDrawable.stop();
                        animatedDrawable.reset();
                    }
                    animatedDrawable.start();
                } else if (!animatedDrawable.isRunning()) {
                    if (pendingStopCount > 0) {
                        animatedDrawable.start();
                        animatedDrawable.stop();
                    } else if (pendingAnimation && !animationDone) {
                        animatedDrawable.start();
                        buttonView.post(stopRunnable = animatedDrawable::stop);
                    } else {
                        animatedDrawable.start();
                        animatedDrawable.stop();
                    }
                    // All animation flags are reset together, so the next pass starts from a clean
                    // state until onClick or notifyChanged sets them again.
                    pendingStopCount = 0;
                    animationDone = false;
                    pendingAnimation = false;
                }
            }
        }
    }

    /**
     * Dividers show only when the mode is unset or legacy; card rows rely on their own drawables.
     */
    @Override
    public boolean isDividerVisible() {
        return isModeUnset() || legacyMode;
    }

    /**
     * Requires itemView from an earlier onBindViewHolder, with a LayerDrawable background. For
     * example, a card inset of 16px at position 2 gives layer 0 an inset of 18px on the left and
     * right.
     */
    @Override
    public void bindViewHolder(PreferenceViewHolder holder, int position) {
        if (!legacyMode) {
            int margin = (int) context.getResources().getDimension(R.dimen.miuix_preference_card_horizontal_inset);
            LayerDrawable layerDrawable = (LayerDrawable) itemView.getBackground();
            layerDrawable.setLayerInset(0, margin + position, 0, margin + position, 0);
            Drawable drawable = itemView.getForeground();
            if (drawable instanceof LayerDrawable) {
                ((LayerDrawable) drawable).setLayerInset(0, margin + position, 0, margin + position, 0);
            }
        }
    }

    @Override
    public boolean callChangeListener(Object newValue) {
        // The SingleChoiceListener is consulted before the base change listener. If it rejects the
        // value, the base listener is never called.
        boolean isValid = listener == null || listener.onChoiceChange(SingleChoicePreference.this, newValue);
        boolean handled = false;
        if (isValid) {
            handled = super.callChangeListener(newValue);
        }
        // An unhandled change clears clickPending, so the next bind does not animate and onClick
        // skips the haptic feedback.
        if (!handled && clickPending) {
            clickPending = false;
        }
        return handled;
    }

    /**
     * Holds the string from the value attribute, or whatever setValue stored last.
     */
    public String getValue() {
        return value;
    }

    void setListener(SingleChoiceListener listener) {
        this.listener = listener;
    }

    @Override
    protected void notifyChanged() {
        super.notifyChanged();
        if (pendingStopCount > 0) {
            pendingStopCount--;
        }
        // Makes the next non-animated animateButton pass post its stop, unless a click countdown
        // is still above zero.
        pendingAnimation = true;
        if (this.listener != null) {
            listener.onItemChanged(SingleChoicePreference.this);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        itemView = holder.itemView;
        if (!isModeUnset() && !legacyMode) {
            final Context context = getContext();
            Resources res = context.getResources();
            // The foreground drawable is chosen by isLightTheme, which defaults to light when
            // unresolved.
            int foregroundId = AttrUtils.resolveBoolean(getContext(), R.attr.isLightTheme, true) ?
                    R.drawable.miuix_preference_single_choice_foreground_light : R.drawable.miuix_preference_single_choice_foreground_dark;
            Drawable bgDrawable = ResourcesCompat.getDrawable(res,
                    R.drawable.miuix_preference_single_choice_background, context.getTheme());
            Drawable fgDrawable = ResourcesCompat.getDrawable(res,
                    foregroundId, context.getTheme());
            itemView.setBackground(bgDrawable);
            itemView.setForeground(fgDrawable);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
            // The top margin is zeroed and the bottom margin is 12dp in pixels; at density 3 that
            // is 36px.
            params.setMargins(params.leftMargin, 0, params.rightMargin,
                    (int) (res.getDisplayMetrics().density * 12));
        }
        // A Checkable title or summary mirrors the checked state, presumably so it can style
        // itself.
        View titleView = itemView.findViewById(android.R.id.title);
        if (titleView instanceof Checkable) {
            ((Checkable)titleView).setChecked(isChecked());
        }
        View summaryView = itemView.findViewById(android.R.id.summary);
        if (summaryView instanceof Checkable) {
            ((Checkable)summaryView).setChecked(isChecked());
        }
        View checkboxView = itemView.findViewById(android.R.id.checkbox);
        // Only the checked item runs animateButton here, and clickPending is consumed so a later
        // bind does not replay the animation.
        if (checkboxView != null && checkboxView instanceof CompoundButton && isChecked()) {
            this.checkBox = (CompoundButton) checkboxView;
            animateButton(this.checkBox, clickPending);
            clickPending = false;
        }
        // In this case the checkbox is hidden from accessibility, and the row itself describes
        // title, summary and checked state.
        if (needsSoftInput()) {
            if (checkboxView != null) {
                checkboxView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
            setupAccessibility(titleView, summaryView);
        }
    }

    /**
     * The flags are set before super.onClick because the change path it triggers reads and may
     * clear them.
     */
    @Override
    protected void onClick() {
        clickPending = true;
        pendingStopCount = 2;
        animationDone = false;
        super.onClick();
        // Haptic feedback plays only if clickPending survived super.onClick, meaning the change
        // was handled and not yet consumed.
        if (clickPending && this.itemView != null) {
            HapticCompat.performHapticFeedbackAsync(this.itemView, HapticFeedbackConstants.MIUI_SWITCH, HapticFeedbackConstants.FALLBACK_CONTEXT_CLICK);
        }
    }

    @Override
    public void onDetached() {
        // Removing the posted stop keeps it from running on a checkbox this preference no longer
        // references.
        super.onDetached();
        if (checkBox != null) {
            checkBox.removeCallbacks(stopRunnable);
            checkBox = null;
        }
        stopRunnable = null;
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
    }

    /**
     * Only stores the string; it neither notifies listeners nor persists anything.
     */
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public void toggle() {
        // Flips the state unconditionally through setChecked, with no listener veto on this path.
        setChecked(!isChecked());
    }
}
