// Stand-in for the vendor's miuix UI library: the side-margin provider that
// miuix.appcompat.app.AppCompatActivity.getSideMarginProvider() returns. getSideMargin gives the
// horizontal margin in dp for the activity's current window; floating is true for a floating
// (dialog-like) window, which takes a smaller base margin.
package responsive;

public interface SideMarginProvider {
    int getSideMargin(boolean floating);
}
