/*
 * ArrayAdapter for a drop-down list whose rows show an icon, a title and a summary, each taken
 * from a parallel array. The row count and items come only from titles; icons and summaries are
 * looked up by the same position and may be shorter or null. getDropDownView inflates a row once,
 * caches its child views in a ViewHolder stored under a fixed tag key, and refills them on reuse.
 * In iconDescriptionMode both texts are hidden and the title becomes the icon's content
 * description. Icons can be set directly or built from resource ids.
 */
package dropdown;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.ResourceIdTable;

import com.miui.torrera.R;

public abstract class IconTextAdapter extends ArrayAdapter {
    /**
     * Using a keyed tag keeps the holder separate from any plain tag the recycled view may carry.
     */
    private static final int viewHolderTagKey = ResourceIdTable.viewHolderTag;
    private LayoutInflater inflater;
    protected boolean iconDescriptionMode = false;
    protected CharSequence[] titles;
    protected CharSequence[] summaries;
    protected Drawable[] icons;

    protected IconTextAdapter(Context context, int layoutID) {
        super(context, layoutID);
        inflater = LayoutInflater.from(context);
    }

    public CharSequence[] getTitles() {
        return titles;
    }

    public Drawable[] getIcons() {
        return icons;
    }

    public boolean isIconDescriptionMode() {
        return iconDescriptionMode;
    }

    public void setTitles(CharSequence[] titles) {
        this.titles = titles;
    }

    @Override
    public int getCount() {
        // Only titles set the row count; extra icons or summaries past its length are never shown.
        return titles == null ? 0 : titles.length;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // A recycled view without a holder under this key is discarded and re-inflated, so only
        // rows from this layout are reused.
        if (convertView == null || convertView.getTag(viewHolderTagKey) == null) {
            convertView = inflater.inflate(R.layout.icon_text_dropdown_item, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.icon = convertView.findViewById(android.R.id.icon);
            viewHolder.title = convertView.findViewById(android.R.id.title);
            viewHolder.summary = convertView.findViewById(android.R.id.summary);
            convertView.setTag(viewHolderTagKey, viewHolder);
        }

        final CharSequence title = getTitle(position);
        final CharSequence summary = getSummary(position);
        final Drawable icon = getIcon(position);
        final Object tag = convertView.getTag(viewHolderTagKey);
        if (tag != null) {
            ViewHolder holder = (ViewHolder) tag;
            if (!TextUtils.isEmpty(title) && !iconDescriptionMode) {
                holder.title.setText(title);
                holder.title.setVisibility(View.VISIBLE);
            } else {
                // Clearing the text as well as hiding it keeps a recycled row from carrying the
                // previous row's text.
                holder.title.setText("");
                holder.title.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(summary) && !iconDescriptionMode) {
                holder.summary.setText(summary);
                holder.summary.setVisibility(View.VISIBLE);
            } else {
                holder.summary.setText("");
                holder.summary.setVisibility(View.GONE);
            }
            if (icon != null) {
                holder.icon.setImageDrawable(icon);
                holder.icon.setVisibility(View.VISIBLE);
                // In description mode the title is not displayed, so it is moved onto the icon for
                // accessibility.
                if (!TextUtils.isEmpty(title) && iconDescriptionMode) {
                    holder.icon.setContentDescription(title);
                }
            } else {
                holder.icon.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range or negative positions give null rather than throwing.
        if (titles == null || position < 0 || position >= titles.length) {
            return null;
        }
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, which is why hasStableIds can report true only while the
        // titles keep their order.
        return position;
    }

    public void setIconResources(int[] iconResIds) {
        if (iconResIds == null) {
            setIcons(null);
        } else {
            Drawable[] iconDrawables = new Drawable[iconResIds.length];
            Resources resources = getContext().getResources();
            for (int i = 0; i < iconResIds.length; i++) {
                // Ids of 0 or below leave a null slot, so that row hides its icon; for example
                // {iconA, 0} shows an icon only in the first row.
                if (iconResIds[i] > 0) {
                    iconDrawables[i] = resources.getDrawable(iconResIds[i]);
                } else {
                    iconDrawables[i] = null;
                }
            }
            setIcons(iconDrawables);
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public void setIcons(Drawable[] icons) {
        this.icons = icons;
    }

    /**
     * Past the end of a shorter array these lookups return null, and getDropDownView then hides
     * the matching view.
     */
    private CharSequence getTitle(int position) {
        return titles != null && position < titles.length ? titles[position] : null;
    }

    private Drawable getIcon(int position) {
        return icons != null && position < icons.length ? icons[position] : null;
    }

    private CharSequence getSummary(int position) {
        return summaries != null && position < summaries.length ? summaries[position] : null;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView summary;
    }
}
