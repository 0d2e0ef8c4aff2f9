// Stand-in for the vendor's miuix animation library: entry point of its view and value
// animations. The work is done by android.animation (ObjectAnimator, ValueAnimator) and by
// touch and hover listeners drawing into the view's overlay.
package miuix.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.property.FloatProperty;
import miuix.animation.property.IIntValueProperty;
import miuix.animation.utils.EaseManager;

public class Folme {

    /**
     * Each run in this stub is an android.animation Animator with a fixed duration and
     * interpolator taken from the ease, so even this spring ease plays for a set time; miuix
     * drives its springs with its own physics-based engine.
     */
    private static final EaseManager.EaseStyle DEFAULT_EASE =
            EaseManager.getStyle(EaseManager.SPRING, 1f, 0.3f);

    private static final Map<View, ViewFolme> VIEWS = new WeakHashMap<>();
    // Values are weak too: a style keeps its tag, which may be the key itself.
    private static final Map<Object, WeakReference<StateStyle>> VALUES = new WeakHashMap<>();

    /** The styles of a view; the same view always gets the same styles until clean. */
    public static IFolme useAt(View view) {
        synchronized (VIEWS) {
            ViewFolme folme = VIEWS.get(view);
            if (folme == null) {
                folme = new ViewFolme(view);
                VIEWS.put(view, folme);
            }
            return folme;
        }
    }

    /** A style animating values of any object (or, with setup, a plain int value). */
    public static IStateStyle useValue(Object target) {
        synchronized (VALUES) {
            WeakReference<StateStyle> ref = VALUES.get(target);
            StateStyle style = ref != null ? ref.get() : null;
            if (style == null) {
                style = new StateStyle(target);
                VALUES.put(target, new WeakReference<>(style));
            }
            return style;
        }
    }

    public static ObjectFolmeImpl use(FolmeObject object) {
        ObjectFolmeImpl impl = object.folme();
        if (impl == null) {
            impl = new ObjectFolmeImpl(object);
            object.setFolmeImpl(impl);
        }
        return impl;
    }

    /** Stops the targets' animations and removes their touch and hover looks. */
    public static void clean(Object... targets) {
        for (Object target : targets) {
            ViewFolme folme;
            synchronized (VIEWS) {
                folme = target instanceof View ? VIEWS.remove(target) : null;
            }
            if (folme != null) {
                folme.clean();
            }
            WeakReference<StateStyle> ref;
            synchronized (VALUES) {
                ref = VALUES.remove(target);
            }
            StateStyle style = ref != null ? ref.get() : null;
            if (style != null) {
                style.cancel();
            }
        }
    }

    /** True while a finger handled by the view's touch style has moved past the touch slop. */
    public static boolean isInDraggingState(View view) {
        ViewFolme folme;
        synchronized (VIEWS) {
            folme = VIEWS.get(view);
        }
        return folme != null && folme.touch != null && folme.touch.dragging;
    }

    /** The animator of a FolmeObject. */
    public static final class ObjectFolmeImpl {
        private final StateStyle style;

        ObjectFolmeImpl(Object target) {
            style = new StateStyle(target);
        }

        public void to(AnimState state, AnimConfig... configs) {
            style.to(state, configs);
        }
    }

    static final class ViewFolme implements IFolme {
        private final WeakReference<View> view;
        private StateStyle state;
        private TouchStyle touch;
        private HoverStyle hover;

        ViewFolme(View view) {
            this.view = new WeakReference<>(view);
        }

        @Override
        public IStateStyle state() {
            if (state == null) {
                state = new StateStyle(view.get());
            }
            return state;
        }

        @Override
        public ITouchStyle touch() {
            if (touch == null) {
                touch = new TouchStyle(view.get());
            }
            return touch;
        }

        @Override
        public IHoverStyle hover() {
            if (hover == null) {
                hover = new HoverStyle(view.get());
            }
            return hover;
        }

        void clean() {
            if (state != null) {
                state.cancel();
            }
            if (touch != null) {
                touch.clear();
            }
            if (hover != null) {
                hover.clear();
            }
        }
    }

    static final class StateStyle implements IStateStyle {
        private final WeakReference<Object> target;
        private final List<TransitionListener> listeners = new CopyOnWriteArrayList<>();
        private Object tag;
        private long flags;
        private Animator running;
        private int intValue;
        private final IIntValueProperty<Object> intProperty = new IIntValueProperty<Object>() {
            @Override
            public int getIntValue(Object object) {
                return intValue;
            }

            @Override
            public void setIntValue(Object object, int value) {
                intValue = value;
            }
        };

        StateStyle(Object target) {
            this.target = new WeakReference<>(target);
        }

        @Override
        public IStateStyle setFlags(long flags) {
            this.flags = flags;
            return this;
        }

        @Override
        public IStateStyle setup(Object tag) {
            this.tag = tag;
            return this;
        }

        @Override
        public IStateStyle addListener(TransitionListener listener) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
            return this;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public IStateStyle setTo(FloatProperty<?> property, float value) {
            cancel();
            Object object = target.get();
            if (object != null) {
                ((FloatProperty) property).setValue(object, value);
            }
            return this;
        }

        @Override
        public IStateStyle setTo(int value) {
            cancel();
            intValue = value;
            for (TransitionListener listener : listeners) {
                listener.onUpdate(callbackTag(), intProperty, value, 0f, false);
            }
            return this;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public IStateStyle to(AnimState state, AnimConfig... configs) {
            Object object = target.get();
            if (object == null) {
                return this;
            }
            cancel();
            List<Animator> animators = new ArrayList<>();
            for (Map.Entry<FloatProperty<?>, Double> entry : state.getValues().entrySet()) {
                animators.add(ObjectAnimator.ofFloat(object, (Property) entry.getKey(),
                        entry.getValue().floatValue()));
            }
            AnimatorSet set = new AnimatorSet();
            set.playTogether(animators);
            start(set, state.getTag(), configs);
            return this;
        }

        @Override
        public IStateStyle to(int value, AnimConfig... configs) {
            cancel();
            ValueAnimator animator = ValueAnimator.ofInt(intValue, value);
            final long[] lastTime = {SystemClock.uptimeMillis()};
            animator.addUpdateListener(animation -> {
                int current = (Integer) animation.getAnimatedValue();
                long now = SystemClock.uptimeMillis();
                float velocity = now > lastTime[0]
                        ? (current - intValue) * 1000f / (now - lastTime[0]) : 0f;
                lastTime[0] = now;
                intValue = current;
                for (TransitionListener listener : listeners) {
                    listener.onUpdate(callbackTag(), intProperty, current, velocity, true);
                }
                for (AnimConfig config : configs) {
                    if (config != null) {
                        for (TransitionListener listener : config.getListeners()) {
                            listener.onUpdate(callbackTag(), intProperty, current, velocity, true);
                        }
                    }
                }
            });
            start(animator, null, configs);
            return this;
        }

        @Override
        public IStateStyle to(String property, float value, AnimConfig... configs) {
            Object object = target.get();
            if (object == null) {
                return this;
            }
            cancel();
            start(ObjectAnimator.ofFloat(object, property, value), null, configs);
            return this;
        }

        void cancel() {
            Animator animator = running;
            running = null;
            if (animator != null) {
                animator.cancel();
            }
        }

        private Object callbackTag() {
            return tag != null ? tag : target.get();
        }

        private void start(final Animator animator, Object stateTag, AnimConfig[] configs) {
            final Object callbackTag = stateTag != null ? stateTag : callbackTag();
            final List<TransitionListener> notified = new ArrayList<>(listeners);
            EaseManager.EaseStyle ease = DEFAULT_EASE;
            for (AnimConfig config : configs) {
                if (config == null) {
                    continue;
                }
                if (config.getEase() != null) {
                    ease = config.getEase();
                }
                notified.addAll(config.getListeners());
            }
            animator.setDuration(ease.getDuration());
            animator.setInterpolator(ease.getInterpolator());
            animator.addListener(new AnimatorListenerAdapter() {
                private boolean cancelled;

                @Override
                public void onAnimationStart(Animator animation) {
                    for (TransitionListener listener : notified) {
                        listener.onBegin(callbackTag);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                    for (TransitionListener listener : notified) {
                        listener.onCancel(callbackTag);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (running == animator) {
                        running = null;
                    }
                    if (!cancelled) {
                        for (TransitionListener listener : notified) {
                            listener.onComplete(callbackTag);
                        }
                    }
                }
            });
            running = animator;
            animator.start();
        }
    }

    static final class TouchStyle implements ITouchStyle {
        private static final long PRESS_DURATION = 150L;
        private static final int DEFAULT_TINT = 0x14000000;

        private final WeakReference<View> target;
        private int tintColor = DEFAULT_TINT;
        private float pressedAlpha = -1f;
        private float restAlpha = 1f;
        private float pressFraction;
        private ColorDrawable tint;
        private ValueAnimator pressAnimator;
        private WeakReference<View> source;
        private boolean dragging;
        private float downX;
        private float downY;

        TouchStyle(View target) {
            this.target = new WeakReference<>(target);
        }

        @Override
        public ITouchStyle setTint(float a, float r, float g, float b) {
            // Components up to 1 are fractions; larger ones are 0..255 values.
            float scale = a <= 1f && r <= 1f && g <= 1f && b <= 1f ? 255f : 1f;
            tintColor = Color.argb(channel(a * scale), channel(r * scale), channel(g * scale),
                    channel(b * scale));
            return this;
        }

        @Override
        public ITouchStyle setAlpha(float alpha, TouchType... types) {
            // Only the pressed alpha is kept in this stub, so other touch types set nothing; miuix
            // also takes an alpha for the UP type.
            if (types.length == 0 || Arrays.asList(types).contains(TouchType.DOWN)) {
                pressedAlpha = alpha;
            }
            return this;
        }

        @Override
        public ITouchStyle clearTintColor() {
            tintColor = Color.TRANSPARENT;
            return this;
        }

        @Override
        public void handleTouchOf(View view) {
            source = new WeakReference<>(view);
            final int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
            view.setOnTouchListener((v, event) -> {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        dragging = false;
                        downX = event.getRawX();
                        downY = event.getRawY();
                        animatePress(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!dragging && Math.hypot(event.getRawX() - downX,
                                event.getRawY() - downY) > slop) {
                            dragging = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        dragging = false;
                        animatePress(false);
                        break;
                    default:
                        break;
                }
                // Not consumed: the view still handles the touch (clicks, pressed state).
                return false;
            });
        }

        /**
         * The pressed look in this stub is only the tint and the alpha; the miuix touch style also
         * scales the view while it is pressed.
         */
        private void animatePress(boolean down) {
            final View view = target.get();
            if (view == null) {
                return;
            }
            if (pressAnimator != null) {
                pressAnimator.cancel();
            }
            if (down && pressFraction == 0f) {
                restAlpha = view.getAlpha();
            }
            if (tint == null && Color.alpha(tintColor) != 0) {
                tint = new ColorDrawable(Color.TRANSPARENT);
                view.getOverlay().add(tint);
            }
            pressAnimator = ValueAnimator.ofFloat(pressFraction, down ? 1f : 0f);
            pressAnimator.setDuration(PRESS_DURATION);
            pressAnimator.addUpdateListener(animation -> {
                pressFraction = (Float) animation.getAnimatedValue();
                apply(view);
            });
            pressAnimator.start();
        }

        private void apply(View view) {
            if (tint != null) {
                tint.setBounds(0, 0, view.getWidth(), view.getHeight());
                int alpha = Math.round(pressFraction * Color.alpha(tintColor));
                tint.setColor((tintColor & 0x00FFFFFF) | (alpha << 24));
            }
            if (pressedAlpha >= 0f) {
                view.setAlpha(restAlpha + (pressedAlpha - restAlpha) * pressFraction);
            }
            view.invalidate();
        }

        void clear() {
            if (pressAnimator != null) {
                pressAnimator.cancel();
                pressAnimator = null;
            }
            View view = target.get();
            if (view != null) {
                if (tint != null) {
                    view.getOverlay().remove(tint);
                }
                if (pressedAlpha >= 0f && pressFraction > 0f) {
                    view.setAlpha(restAlpha);
                }
            }
            View touched = source != null ? source.get() : null;
            if (touched != null) {
                touched.setOnTouchListener(null);
            }
            source = null;
            tint = null;
            pressFraction = 0f;
            dragging = false;
        }

        private static int channel(float value) {
            return Math.max(0, Math.min(255, Math.round(value)));
        }
    }

    static final class HoverStyle implements IHoverStyle {
        private static final int HOVER_COLOR = 0x14000000;

        private final WeakReference<View> target;
        private float radius;
        private HoverEffect effect;
        private GradientDrawable highlight;
        private WeakReference<View> source;

        HoverStyle(View target) {
            this.target = new WeakReference<>(target);
        }

        @Override
        public IHoverStyle setFeedbackRadius(float radius) {
            this.radius = radius;
            return this;
        }

        @Override
        public IHoverStyle setEffect(HoverEffect effect) {
            this.effect = effect;
            return this;
        }

        @Override
        public void handleHoverOf(View view) {
            source = new WeakReference<>(view);
            view.setOnHoverListener((v, event) -> {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_HOVER_ENTER) {
                    show(true);
                } else if (action == MotionEvent.ACTION_HOVER_EXIT) {
                    show(false);
                }
                return false;
            });
        }

        private void show(boolean hovered) {
            View view = target.get();
            if (view == null) {
                return;
            }
            if (hovered && highlight == null) {
                // FLOATED_WRAPPED (the only effect): a rounded highlight over the view's bounds.
                highlight = new GradientDrawable();
                highlight.setColor(HOVER_COLOR);
                highlight.setCornerRadius(radius);
                highlight.setBounds(0, 0, view.getWidth(), view.getHeight());
                view.getOverlay().add(highlight);
            } else if (!hovered && highlight != null) {
                view.getOverlay().remove(highlight);
                highlight = null;
            }
        }

        void clear() {
            show(false);
            View hovered = source != null ? source.get() : null;
            if (hovered != null) {
                hovered.setOnHoverListener(null);
            }
            source = null;
        }
    }
}
