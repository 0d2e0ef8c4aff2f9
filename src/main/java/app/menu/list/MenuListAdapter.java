/*
 * Binds menu entries to list rows and picks one of three layouts per position: divider (type 1)
 * for MenuDivider, title (type 2) when MenuItemUtils marks the item as a title, and an ordinary
 * item row (type 0) otherwise. Each layout reuses convertView only when its tag holds the matching
 * holder class, and inflates a new view otherwise. Item rows bind title, summary, check mark, icon
 * and arrow, then install an accessibility delegate. The iconsVisible and compactMode flags take
 * effect for rows bound after they change.
 */
package app.menu.list;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import java.util.List;

import app.resources.ResourceIdTable;
import app.resources.Strings;
import res.VoicePrintPrefs;
import viewutil.ItemViewStyler;

public abstract class MenuListAdapter extends BaseAdapter {

    class ItemViewHolder {
        TextView titleView;
        TextView summaryView;
        ImageView iconView;
        ImageView checkView;
        ImageView arrowView;
    }

    class TitleViewHolder {
        TextView titleView;
    }

    class DividerHolder {
    }

    /**
     * Each element is read as a MenuEntry, and ordinary item rows are read further as
     * MenuItemEntry.
     */
    protected List entries;
    protected LayoutInflater inflater;
    /**
     * When false, bindIcon hides every icon even if the item has a drawable.
     */
    private boolean iconsVisible = true;
    protected boolean singleChoice = false;
    private boolean compactMode = false;

    /**
     * Leaves inflater and entries null, so a subclass must assign both protected fields before
     * use, or getCount throws NullPointerException.
     */
    public MenuListAdapter() {
    }

    public MenuListAdapter(LayoutInflater inflater, List entries) {
        this.inflater = inflater;
        this.entries = entries;
    }

    public MenuEntry getEntry(int position) {
        return (MenuEntry) entries.get(position);
    }

    @Override
    public MenuItem getItem(int position) {
        return ((MenuEntry) entries.get(position)).getMenuItem();
    }

    public boolean isIconsVisible() {
        return iconsVisible;
    }

    public int getCount() {
        return entries.size();
    }

    public long getItemId(int position) {
        return ((MenuEntry) entries.get(position)).getId();
    }

    @Override
    public int getItemViewType(int position) {
        MenuEntry entry = (MenuEntry) entries.get(position);
        // The divider check runs first, so a MenuDivider is type 1 even if its item would count as
        // a title. A null entry falls through to type 0.
        if (entry instanceof MenuDivider) {
            return 1;
        } else if (entry != null && MenuItemUtils.isTitleItem(entry.getMenuItem())) {
            return 2;
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The case numbers must match getItemViewType. A type outside 0–2 would leave view null.
        int type = getItemViewType(position);
        View view = null;
        switch (type) {
            case 0:
                view = getItemView(position, convertView, parent);
                break;
            case 1:
                view = createDividerView(convertView, parent);
                break;
            case 2:
                view = getTitleItemView(position, convertView, parent);
                break;
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // The list view keeps one recycling pool per type, so this count must cover every value
        // getItemViewType returns (0, 1, 2).
        return 3;
    }

    @Override
    public boolean isEnabled(int position) {
        // Dividers and titles report disabled, so only ordinary item rows take clicks and focus.
        return getItemViewType(position) == 0;
    }

    /**
     * Only a checkMode equal to NON_SUPPORT gives a plain clickable node. Any other mode,
     * including null (the constant is the receiver of equals), gives a checkable node.
     */
    private void setupAccessibility(View container, MenuItemEntry entry) {
        if (CheckMode.NON_SUPPORT.equals(entry.checkMode)) {
            setClickableDelegate(container, entry);
        } else {
            setCheckableDelegate(container, entry);
        }
    }

    /**
     * Rows without check support drop the check view entirely (GONE). Checkable rows only hide it
     * (INVISIBLE) when unchecked, so the row keeps the same layout in both states.
     */
    private void bindCheckVisibility(ItemViewHolder holder, MenuItemEntry entry) {
        if (CheckMode.NON_SUPPORT.equals(entry.checkMode)) {
            holder.checkView.setVisibility(View.GONE);
        } else {
            holder.checkView.setVisibility(entry.isChecked() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The selected and enabled states mirror the item's checked and enabled flags, so state-list
     * icon drawables follow the item.
     */
    private void bindIcon(ItemViewHolder holder, MenuItemEntry entry) {
        if (iconsVisible && entry.getMenuItem() != null && entry.getMenuItem().getIcon() != null) {
            holder.iconView.setSelected(entry.getMenuItem().isChecked());
            holder.iconView.setImageDrawable(entry.getMenuItem().getIcon());
            holder.iconView.setEnabled(entry.getMenuItem().isEnabled());
            holder.iconView.setVisibility(View.VISIBLE);
        } else {
            holder.iconView.setVisibility(View.GONE);
        }
    }

    /**
     * In compact mode, switch and checkbox rows hide the summary and skip summary binding.
     */
    private void bindTitle(ItemViewHolder holder, MenuItemEntry entry) {
        if (!entry.summaryVisible) {
            holder.summaryView.setVisibility(View.GONE);
        } else {
            if (compactMode && (entry.hasSwitch || entry.hasCheckbox)) {
                holder.summaryView.setVisibility(View.GONE);
                return;
            }
            CharSequence summaryVisible = entry.getSummary();
            // A null or empty summary also hides the view, even when summaryVisible is set.
            if (!TextUtils.isEmpty(summaryVisible)) {
                holder.summaryView.setText(summaryVisible);
                holder.summaryView.setVisibility(View.VISIBLE);
                if (entry.getMenuItem() != null) {
                    holder.summaryView.setEnabled(entry.getMenuItem().isEnabled());
                }
                holder.summaryView.setSelected(entry.isChecked());
            } else {
                holder.summaryView.setVisibility(View.GONE);
            }
        }
    }

    private View createDividerView(View convertView, ViewGroup parent) {
        // A divider holds no data, so a recycled divider is returned as is. Every view this
        // adapter inflates gets a holder tag, and the getTag().getClass() checks rely on that tag.
        if (convertView != null && convertView.getTag().getClass() == DividerHolder.class) {
            return convertView;
        }
        DividerHolder holder = new DividerHolder();
        convertView = inflater.inflate(VoicePrintPrefs.menuDivider, parent, false);
        convertView.setTag(holder);
        return convertView;
    }

    private View getTitleItemView(int position, View convertView, ViewGroup parent) {
        // Entries that are not MenuItemEntry give a null item, and then the title text is left
        // untouched.
        MenuItemEntry entry = (MenuEntry) entries.get(position) instanceof MenuItemEntry
                ? (MenuItemEntry) entries.get(position) : null;
        MenuItem item = entry != null ? entry.getMenuItem() : null;
        TitleViewHolder holder;
        if (convertView != null && convertView.getTag().getClass() == TitleViewHolder.class) {
            holder = (TitleViewHolder) convertView.getTag();
        } else {
            holder = new TitleViewHolder();
            convertView = inflater.inflate(VoicePrintPrefs.menuTitleItem, parent, false);
            holder.titleView = convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        }
        if (holder.titleView != null && item != null) {
            holder.titleView.setText(item.getTitle());
        }
        return convertView;
    }

    private View getItemView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        // Any entry that reaches type 0 must be a MenuItemEntry or null, because it is cast
        // directly. A null entry skips all binding.
        MenuItemEntry entry = (MenuItemEntry) entries.get(position);
        if (convertView != null && convertView.getTag().getClass() == ItemViewHolder.class) {
            holder = (ItemViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(VoicePrintPrefs.menuItem, parent, false);
            holder = createHolder(convertView);
        }
        if (entry != null) {
            MenuItem item = entry.getMenuItem();
            if (item != null) {
                convertView.setEnabled(item.isEnabled());
                holder.titleView.setText(item.getTitle());
                holder.titleView.setEnabled(item.isEnabled());
            }
            holder.titleView.setSelected(entry.isChecked());
            bindTitle(holder, entry);
            bindCheckVisibility(holder, entry);
            bindIcon(holder, entry);
            holder.arrowView.setVisibility(entry.hasCheckbox || entry.hasSwitch ? View.VISIBLE : View.GONE);
            // The delegate is replaced on every bind, so a recycled view announces the entry it
            // now shows rather than its previous one.
            setupAccessibility(convertView, entry);
        }
        return convertView;
    }

    public boolean isSingleChoice() {
        return singleChoice;
    }

    public void setCompactMode(boolean compactMode) {
        this.compactMode = compactMode;
    }

    public void setSingleChoice(boolean singleChoice) {
        this.singleChoice = singleChoice;
    }

    public void setIconsVisible(boolean checked) {
        iconsVisible = checked;
    }

    /**
     * Looks up the five child views once and stores them in the tag, so later binds skip
     * findViewById. ItemViewStyler.apply runs only on fresh inflation, never on recycled views.
     */
    private ItemViewHolder createHolder(View v) {
        ItemViewHolder holder = new ItemViewHolder();
        holder.titleView = v.findViewById(android.R.id.text1);
        holder.summaryView = v.findViewById(android.R.id.text2);
        holder.iconView = v.findViewById(android.R.id.icon);
        holder.checkView = v.findViewById(ResourceIdTable.checkIcon);
        holder.arrowView = v.findViewById(ResourceIdTable.arrowIcon);
        v.setTag(holder);
        ItemViewStyler.apply(v, true);
        return holder;
    }

    /**
     * The node info is built when an accessibility service queries the host, so isChecked is read
     * at that moment. Unchecked rows advertise a click action and checked rows omit it.
     */
    private void setCheckableDelegate(View v, final MenuItemEntry entry) {
        ViewCompat.setAccessibilityDelegate(v, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setCheckable(true);
                info.setChecked(entry.isChecked());
                if (entry.getMenuItem() != null) {
                    CharSequence cs = entry.getMenuItem().getTitle();
                    if (!TextUtils.isEmpty(cs)) {
                        info.setContentDescription(cs);
                    }
                }
                if (!entry.isChecked()) {
                    info.addAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK);
                }
            }
        });
    }

    /**
     * The node's state text depends on the row: a checkbox row without a switch gets the checkbox
     * state string, and any row with a switch gets the switch string. A row with both flags
     * therefore reports as a switch.
     */
    private void setClickableDelegate(View v, final MenuItemEntry entry) {
        ViewCompat.setAccessibilityDelegate(v, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClickable(true);
                if (entry != null) {
                    String cs = entry.getMenuItem() != null && entry.getMenuItem().getTitle() != null
                            ? entry.getMenuItem().getTitle().toString() : null;
                    if (!TextUtils.isEmpty(cs)) {
                        info.setContentDescription(cs);
                    }
                    if (entry.hasCheckbox && !entry.hasSwitch) {
                        info.setStateDescription(host.getContext().getResources().getString(Strings.checkboxState));
                    } else if (entry.hasSwitch) {
                        info.setStateDescription(host.getContext().getResources().getString(Strings.switchState));
                    }
                }
            }
        });
    }

}
