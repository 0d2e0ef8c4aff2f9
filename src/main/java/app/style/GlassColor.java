package app.style;

/**
 * The layer tables of a glass look, as StyleLayer.Builder.layers copies them: the first layer set
 * (indicesA, indicesB, weightsA) and an optional sub-layer set (indicesC, indicesD, weightsB).
 * A null indicesC means no sub-layers.
 */
public class GlassColor {
    public final int[] indicesA;
    public final int[] indicesB;
    public final float[] weightsA;
    public final int[] indicesC;
    public final int[] indicesD;
    public final float[] weightsB;

    public GlassColor(int[] indicesA, int[] indicesB, float[] weightsA,
                      int[] indicesC, int[] indicesD, float[] weightsB) {
        this.indicesA = indicesA;
        this.indicesB = indicesB;
        this.weightsA = weightsA;
        this.indicesC = indicesC;
        this.indicesD = indicesD;
        this.weightsB = weightsB;
    }

    /**
     * One layer each, at full weight, with no sub-layers. Light and dark use different entries.
     */
    public static final GlassColor LIGHT = new GlassColor(new int[]{0}, new int[]{0}, new float[]{1.0f}, null, null, null);
    public static final GlassColor DARK = new GlassColor(new int[]{1}, new int[]{1}, new float[]{1.0f}, null, null, null);
    public static final GlassColor THIN_GLASS_LIGHT = new GlassColor(new int[]{2}, new int[]{0}, new float[]{1.0f}, null, null, null);
    public static final GlassColor THIN_GLASS_DARK = new GlassColor(new int[]{3}, new int[]{1}, new float[]{1.0f}, null, null, null);
}
