// Stand-in for the vendor's miuix animation library: picks the colour for a drawable state
// (disabled, pressed, hovered, focused, checked, activated) and fades to it with a ValueAnimator.
package miuix.animation.styles;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;

public class ColorStateEffect {

    private static final long DURATION = 150L;

    public int normalColor;
    public int pressedColor;
    public int hoveredColor;
    public int focusedColor;
    public int checkedColor;
    public int activatedColor;
    public int hoveredCheckedColor;
    public int disabledColor;

    private final ColorObserver observer;
    private boolean animEnabled = true;
    private int stateColor;
    private int currentColor;
    private ValueAnimator animator;

    public ColorStateEffect(ColorObserver observer) {
        this.observer = observer;
    }

    public void setEnableAnim(boolean enabled) {
        animEnabled = enabled;
    }

    /** Starts from the normal colour; call after the colour fields are set. */
    public void initStates() {
        cancel();
        stateColor = normalColor;
        currentColor = normalColor;
        observer.onColorChanged(currentColor);
    }

    /** The colour is drawn by the observer; nothing extra is drawn here. */
    public void draw(Canvas canvas) {
    }

    public void jumpToCurrentState() {
        cancel();
        if (currentColor != stateColor) {
            currentColor = stateColor;
            observer.onColorChanged(currentColor);
        }
    }

    /** Returns true when the state brings another colour. */
    public boolean onStateChange(int[] state) {
        int color = colorFor(state);
        if (color == stateColor) {
            return false;
        }
        stateColor = color;
        cancel();
        if (!animEnabled) {
            currentColor = color;
            observer.onColorChanged(color);
            return true;
        }
        animator = ValueAnimator.ofObject(new ArgbEvaluator(), currentColor, color);
        animator.setDuration(DURATION);
        animator.addUpdateListener(animation -> {
            currentColor = (Integer) animation.getAnimatedValue();
            observer.onColorChanged(currentColor);
        });
        animator.start();
        return true;
    }

    /** The colour of the current state (the end colour of a running fade). */
    public int getStateColor() {
        return stateColor;
    }

    private int colorFor(int[] state) {
        boolean enabled = false;
        boolean pressed = false;
        boolean hovered = false;
        boolean focused = false;
        boolean checked = false;
        boolean activated = false;
        for (int s : state) {
            if (s == android.R.attr.state_enabled) {
                enabled = true;
            } else if (s == android.R.attr.state_pressed) {
                pressed = true;
            } else if (s == android.R.attr.state_hovered) {
                hovered = true;
            } else if (s == android.R.attr.state_focused) {
                focused = true;
            } else if (s == android.R.attr.state_checked) {
                checked = true;
            } else if (s == android.R.attr.state_activated) {
                activated = true;
            }
        }
        if (!enabled) {
            return disabledColor;
        }
        if (pressed) {
            return pressedColor;
        }
        if (hovered) {
            return checked ? hoveredCheckedColor : hoveredColor;
        }
        if (focused) {
            return focusedColor;
        }
        if (checked) {
            return checkedColor;
        }
        if (activated) {
            return activatedColor;
        }
        return normalColor;
    }

    private void cancel() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    public interface ColorObserver {
        void onColorChanged(int color);
    }
}
