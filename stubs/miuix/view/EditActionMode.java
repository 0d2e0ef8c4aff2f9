// Stand-in for the vendor's miuix UI library: an action mode for editing a list, with buttons at
// the sides of its title (android.R.id.button1, button2). A press on one reaches the mode's
// callback as onActionItemClicked with an item of that id. Modes from
// miuix.appcompat.app.AppCompatActivity.startActionMode implement it.
package miuix.view;

public interface EditActionMode {
    void setButton(int id, CharSequence text, int iconResId);
}
