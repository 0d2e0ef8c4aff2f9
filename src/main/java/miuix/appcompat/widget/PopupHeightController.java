/*
 * Animates a popup height with a Folme spring and reports each frame to a callback. animateTo
 * binds a Folme instance to this object and targets the POPUP_HEIGHT property. Folme then writes
 * each intermediate value through that property, which stores the float and passes its rounded int
 * to onHeightChanged. When a transition completes, the shared config's listener calls
 * onAnimationComplete.
 */
package miuix.appcompat.widget;

import miuix.animation.Folme;
import miuix.animation.FolmeObject;
import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.property.FloatProperty;
import miuix.animation.utils.EaseManager;

public class PopupHeightController implements FolmeObject {
    private static final FloatProperty<PopupHeightController> POPUP_HEIGHT = new FloatProperty<PopupHeightController>("popupHeight") {
        public float readHeight(PopupHeightController object) {
            return object.height;
        }

        public void writeHeight(PopupHeightController object, float value) {
            object.height = value;
            // Rounds to the nearest pixel: 120.6 becomes 121 and 120.4 becomes 120.
            int height = Math.round(value);
            // Frames that arrive before setCallback, or after the callback is set to null, only
            // update the stored height.
            if (object.callback != null) {
                object.callback.onHeightChanged(height);
            }

        }

        @Override
        public float getValue(PopupHeightController object) {
            return readHeight(object);
        }

        @Override
        public void setValue(PopupHeightController object, float value) {
            writeHeight(object, value);
        }
    };
    private final AnimState state = new AnimState();
    private Folme.ObjectFolmeImpl folmeImpl;
    private float height;
    private final AnimConfig config;
    private Callback callback;

    public PopupHeightController() {
        // One config, a Folme spring ease plus a completion listener, is shared by every animateTo
        // call.
        this.config = (new AnimConfig()).setEase(EaseManager.getStyle(EaseManager.SPRING, new float[]{0.97F, 0.15F})).addListeners(new TransitionListener() {
            @Override
            public void onComplete(Object toTag) {
                if (PopupHeightController.this.callback != null) {
                    PopupHeightController.this.callback.onAnimationComplete();
                }

            }
        });
    }

    public void animateTo(int toHeight) {
        // The Folme instance is created on the first animation unless setFolmeImpl supplied one
        // earlier, so folme() returns null until then.
        if (this.folmeImpl == null) {
            this.folmeImpl = Folme.use(this);
        }

        // The single AnimState is reused, and its height target is set before each start.
        this.state.add(POPUP_HEIGHT, (float)toHeight);
        this.folmeImpl.to(this.state, new AnimConfig[]{this.config});
    }

    public float getHeight() {
        return this.height;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public Folme.ObjectFolmeImpl folme() {
        return this.folmeImpl;
    }

    /**
     * Stores the value directly without notifying the callback.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public void setFolmeImpl(Folme.ObjectFolmeImpl folmeImpl) {
        this.folmeImpl = folmeImpl;
    }

    public interface Callback {
        void onAnimationComplete();

        void onHeightChanged(int height);
    }
}
