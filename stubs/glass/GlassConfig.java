// Stand-in for the vendor's miuix UI library: glass.GlassConfig, a glass material's settings.
// Only its shadow parameters are here: the shadow colour, its offset, blur radius and scale,
// kept as they are set.
package glass;

public class GlassConfig {

    public static class ShadowParams {
        public int color;
        public float offsetX;
        public float offsetY;
        public float radius;
        public float scale;
    }
}
