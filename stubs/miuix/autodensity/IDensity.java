// Stand-in for the vendor's miuix UI library: implemented by an Application to say whether the
// library's automatic display-density adaptation should apply to it.
package miuix.autodensity;

public interface IDensity {
    boolean shouldAdaptAutoDensity();
}
