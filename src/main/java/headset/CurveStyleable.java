/*
 * Holds static int arrays of attribute ids for styled views; the last two alias generated
 * styleable arrays, whose index order their own comments give.
 */
package headset;

/**
 * Abstract and made only of static members, so it serves as a constant holder and cannot be
 * instantiated.
 */
public abstract class CurveStyleable {

    public static final int[] switchAttrs = {2130968998, 2130968999, 2130969404, 2130969409, 2130969755};

    public static final int[] sliderAttrs = {2130969123, 2130969124, 2130970041};

    public static final int[] cardAttrs = {2130969003, 2130969004, 2130969005, 2130969007, 2130969008};

    public static final int[] buttonAttrs = {2130969003, 2130969006, 2130969009};

    public static final int[] chipAttrs = {2130968914, 2130969155};

    public static final int[] tabAttrs = {2130969095, 2130969733};

    public static final int[] toolbarAttrs = {2130969802, 2130969803, 2130969804};

    /**
     * 0 centerX, 1 centerY, 2 waveColor, 3 strokeWidth, 4 radius (res/values/attrs_soundid.xml).
     */
    public static final int[] CircleWavView = com.miui.torrera.R.styleable.CircleWavView;

    /**
     * 0 state text, 1 state text colour, 2 title (res/values/attrs_soundid.xml).
     */
    public static final int[] EFFECT_VIEW_ATTRS = com.miui.torrera.R.styleable.EarScanEffectView;
}
