// Stand-in for the vendor's miuix animation library: the View properties the app animates.
package miuix.animation.property;

import android.view.View;

/**
 * This stub has only three properties; the miuix ViewProperty also defines others, such as
 * TRANSLATION_Y and ALPHA.
 */
public abstract class ViewProperty extends FloatProperty<View> {

    public static final ViewProperty TRANSLATION_X = new ViewProperty("translationX") {
        @Override
        public float getValue(View view) {
            return view.getTranslationX();
        }

        @Override
        public void setValue(View view, float value) {
            view.setTranslationX(value);
        }
    };

    public static final ViewProperty SCALE_X = new ViewProperty("scaleX") {
        @Override
        public float getValue(View view) {
            return view.getScaleX();
        }

        @Override
        public void setValue(View view, float value) {
            view.setScaleX(value);
        }
    };

    public static final ViewProperty SCALE_Y = new ViewProperty("scaleY") {
        @Override
        public float getValue(View view) {
            return view.getScaleY();
        }

        @Override
        public void setValue(View view, float value) {
            view.setScaleY(value);
        }
    };

    public ViewProperty(String name) {
        super(name);
    }
}
