/*
 * Builds a list adapter of headset choices, where each row pairs a drawable, a name string and a
 * value from the settings object's headset map. The constructor fills the list once, from the
 * settings' current headset codes or, when that array is empty, from the whole map. refresh
 * rebuilds the list from the current codes a single time and tells attached views. Two switches
 * map a headset code to its image and name resources, and a 0 from them keeps the code out of the
 * list. getView binds those resources through a cached view holder.
 */
package headset;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.torrera.R;

import com.miui.player.effect.dirac.MiSoundUtils;
import com.miui.player.effect.dirac.DiracUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class AudioControlConnection extends BaseAdapter {

    /**
     * Set by the first refresh that finds settings non-null and never cleared in this class, so
     * every later refresh call only logs and returns 0.
     */
    private boolean notified;

    /**
     * Null when the constructor was given null; then the list stays empty and refresh does
     * nothing.
     */
    private MiSoundUtils settings;

    /**
     * Backing list for getCount, getItem and getView; each rebuild replaces it with a new list
     * rather than clearing it.
     */
    private ArrayList<HeadsetItem> items = new ArrayList<>();

    /**
     * Immutable row whose third value is whatever the headset map holds for the code;
     * indexOfHeadset and getHeadsetType match against this stored value.
     */
    static class HeadsetItem {

        final int imageRes;

        final int nameRes;

        final int type;

        public HeadsetItem(int imageRes, int nameRes, int type) {
            this.imageRes = imageRes;
            this.nameRes = nameRes;
            this.type = type;
        }

    }

    /**
     * Holds the two child views of one row, so getView looks them up only when a row is inflated.
     */
    static class ItemHolder {

        final ImageView image;

        final TextView name;

        public ItemHolder(View itemView) {
            image = (ImageView) itemView.findViewById(R.id.headset_image);
            name = (TextView) itemView.findViewById(R.id.headset_name);
        }

    }

    public AudioControlConnection(DiracUtils audioControl) {
        // The cast throws ClassCastException if the argument is a non-null object of another
        // subtype.
        settings = (MiSoundUtils) audioControl;
        if (settings != null) {
            Map<Integer, Integer> headsets = settings.getHeadsetTypeMap();
            int[] currentHeadsets = settings.getHeadsets();
            items = new ArrayList<>();
            // With no current codes, every map entry is offered through addHeadset, then the list
            // is reversed, so rows run opposite to the map's iteration order; otherwise the
            // array's order is kept.
            if (currentHeadsets.length == 0) {
                headsets.forEach((type, vol) -> addHeadset(headsets, type, vol));
                Collections.reverse(items);
            } else {
                for (int i = 0; i < currentHeadsets.length; i++) {
                    // A code is kept only if it has an image and the map holds it. Both switches
                    // cover the same codes under the same feature checks, so a nonzero image
                    // implies a nonzero name. Example: code 22 has no case, so it is logged and
                    // skipped.
                    if (getHeadsetImage(currentHeadsets[i]) != 0 && headsets.containsKey(currentHeadsets[i])) {
                        items.add(new HeadsetItem(
                                getHeadsetImage(currentHeadsets[i]),
                                getHeadsetName(currentHeadsets[i]),
                                headsets.get(currentHeadsets[i])));
                    } else {
                        Log.i("DiracHeadsetAdapter", "DiracHeadsetAdapter: add error headsets[i]: " + currentHeadsets[i] + " currHeadset.containsKey(headsets[i]): " + headsets.containsKey(currentHeadsets[i]));
                    }
                }
            }
        }
    }

    /**
     * Returns 0 for codes without a case, such as 3, 6, 7, 22 or 23, and for 20, 21, 28 and 29
     * when DeviceFeatures.hasExtraHeadsets() is false.
     */
    private int getHeadsetImage(int headsetType) {
        int headsetRes = 0;
        switch (headsetType) {
            case 20:
                if (DeviceFeatures.hasExtraHeadsets()) {
                    headsetRes = R.drawable.music_headset_india_earphones_basic;
                }
                break;
            case 21:
                if (DeviceFeatures.hasExtraHeadsets()) {
                    headsetRes = R.drawable.music_headset_india_earphones;
                }
                break;
            case 10:
                headsetRes = R.drawable.music_headset_youth;
                break;
            case 0:
                headsetRes = R.drawable.music_headset_earbuds;
                break;
            case 15:
                headsetRes = R.drawable.music_headset_comfort;
                break;
            case 17:
                headsetRes = R.drawable.music_headset_noise_cancelling;
                break;
            case 29:
                if (DeviceFeatures.hasExtraHeadsets()) {
                    headsetRes = R.drawable.music_headset_mi_dual_driver_in_ear_earphones;
                }
                break;
            case 28:
                if (DeviceFeatures.hasExtraHeadsets()) {
                    headsetRes = R.drawable.music_headset_redmi_earphones;
                }
                break;
            case 1:
                headsetRes = R.drawable.music_headset_in_ear_2013;
                break;
            case 19:
                headsetRes = R.drawable.music_headset_in_ear2;
                break;
            case 12:
                headsetRes = R.drawable.music_headset_in_ear;
                break;
            case 25:
                headsetRes = R.drawable.music_headset_in_ear_typec;
                break;
            case 14:
                headsetRes = R.drawable.music_headset_in_ear_pro;
                break;
            case 18:
                headsetRes = R.drawable.music_headset_half_in_ear;
                break;
            case 13:
                headsetRes = R.drawable.music_headset_capsule;
                break;
            case 4:
                headsetRes = R.drawable.music_headset_basic;
                break;
            case 8:
                headsetRes = R.drawable.music_headset_standard;
                break;
            case 2:
                headsetRes = R.drawable.music_headset_piston_1;
                break;
            case 5:
                headsetRes = R.drawable.music_headset_piston_2;
                break;
            case 9:
                headsetRes = R.drawable.music_headset_headset;
                break;
            case 16:
                headsetRes = R.drawable.music_headset_reduction_noise;
                break;
            case 11:
                headsetRes = R.drawable.music_headset_piston_color;
                break;
            case 24:
                headsetRes = R.drawable.music_headset_in_ear_four_unit;
                break;
            case 26:
                headsetRes = R.drawable.music_headset_bluetooth_collar;
                break;
            case 27:
                headsetRes = R.drawable.music_headset_bluetooth_linefree;
                break;
            default:
                break;
        }
        return headsetRes;
    }

    /**
     * Must stay in step with getHeadsetImage, with the same codes and the same feature checks,
     * because the current-codes paths test only the image before adding the name.
     */
    private int getHeadsetName(int headsetType) {
        int headsetRes = 0;
        switch (headsetType) {
            case 0:
                headsetRes = R.string.music_dirac_mode_earbuds;
                break;
            case 2:
                headsetRes = R.string.music_dirac_mode_piston_1;
                break;
            case 1:
                headsetRes = R.string.music_dirac_mode_in_ear_2013;
                break;
            case 4:
                headsetRes = R.string.music_dirac_mode_piston_basic;
                break;
            case 5:
                headsetRes = R.string.music_dirac_mode_piston_2;
                break;
            case 8:
                headsetRes = R.string.music_dirac_mode_piston_standard;
                break;
            case 9:
                headsetRes = R.string.music_dirac_mode_headset;
                break;
            case 10:
                headsetRes = R.string.music_dirac_mode_piston_youth;
                break;
            case 20:
                if (DeviceFeatures.hasExtraHeadsets()) {
                    headsetRes = R.string.music_dirac_mode_india_earphones_basic;
                }
                break;
            case 21:
                if (DeviceFeatures.hasExtraHeadsets()) {
                    headsetRes = R.string.music_dirac_mode_india_earphones;
                }
                break;
            case 12:
                headsetRes = R.string.music_dirac_mode_in_ear;
                break;
            case 13:
                headsetRes = R.string.music_dirac_mode_capsule;
                break;
            case 14:
                headsetRes = R.string.music_dirac_mode_in_ear_pro;
                break;
            case 15:
                headsetRes = R.string.music_dirac_mode_headset_comfort;
                break;
            case 16:
                headsetRes = R.string.music_dirac_mode_reduction_noise;
                break;
            case 17:
                headsetRes = R.string.music_dirac_mode_cancelling;
                break;
            case 28:
                if (DeviceFeatures.hasExtraHeadsets()) {
                    headsetRes = R.string.music_dirac_mode_redmi_earphones;
                }
                break;
            case 29:
                if (DeviceFeatures.hasExtraHeadsets()) {
                    headsetRes = R.string.music_dirac_mode_mi_dual_driver_in_ear_earphones;
                }
                break;
            case 11:
                headsetRes = R.string.music_dirac_mode_piston_color;
                break;
            case 18:
                headsetRes = R.string.music_dirac_mode_half_in_ear;
                break;
            case 19:
                headsetRes = R.string.music_dirac_mode_in_ear2;
                break;
            case 25:
                headsetRes = R.string.music_dirac_mode_piston_typec;
                break;
            case 24:
                headsetRes = R.string.music_dirac_mode_in_ear_four_unit;
                break;
            case 26:
                headsetRes = R.string.music_dirac_mode_bluetooth_collar;
                break;
            case 27:
                headsetRes = R.string.music_dirac_mode_bluetooth_linefree;
                break;
            default:
                break;
        }
        return headsetRes;
    }

    /**
     * Used only by the constructor's whole-map path; it skips a code unless both resources are
     * nonzero, and stores headsets.get(type) as the row value.
     */
    private void addHeadset(Map<Integer, Integer> headsets, Integer type, Integer volume) {
        if (getHeadsetImage(type) == 0 || getHeadsetName(type) == 0) {
            return;
        }
        items.add(new HeadsetItem(
                getHeadsetImage(type),
                getHeadsetName(type),
                headsets.get(type)));
    }

    /**
     * Linear scan that returns the first position whose stored value equals the argument, or -1
     * when none does, which includes an empty list.
     */
    public int indexOfHeadset(int headsetType) {
        for (int i = 0; i < getCount(); i++) {
            if (headsetType == getHeadsetType(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to getCount()-1, since getItem
     * reads the list directly.
     */
    public int getHeadsetType(int position) {
        return ((HeadsetItem) getItem(position)).type;
    }

    /**
     * Acts at most once per adapter and always returns 0. Unlike the constructor, it has no
     * whole-map fallback when the code array is empty, and it drops unknown codes without logging
     * them.
     */
    public int refresh() {
        Log.d("DiracHeadsetAdapter", "notifyChangeIfNeed() ...");
        if (!notified && settings != null) {
            Log.d("DiracHeadsetAdapter", "notifyChangeIfNeed notify change ...");
            notified = true;
            items = new ArrayList<>();
            int[] currHeadsets = settings.getHeadsets();
            Map<Integer, Integer> currHeadsetInfo = settings.getHeadsetTypeMap();
            for (int i = 0; i < currHeadsets.length; i++) {
                if (getHeadsetImage(currHeadsets[i]) != 0 && currHeadsetInfo.containsKey(currHeadsets[i])) {
                    items.add(new HeadsetItem(
                            getHeadsetImage(currHeadsets[i]),
                            getHeadsetName(currHeadsets[i]),
                            currHeadsetInfo.get(currHeadsets[i])));
                }
            }
            // Needed so attached list views ask again for getCount and getView after the list
            // object was swapped.
            notifyDataSetChanged();
        }
        return 0;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a rebuild that reorders rows gives the same id to a different
        // headset.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a row only when no recycled view is given; the holder is stored as the tag so
        // recycled rows reuse it.
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.music_dirac_headset_item, null);
            convertView.setTag(new ItemHolder(convertView));
        }
        HeadsetItem headsetItem = (HeadsetItem) getItem(position);
        ItemHolder holder = (ItemHolder) convertView.getTag();
        holder.image.setImageResource(headsetItem.imageRes);
        holder.name.setText(headsetItem.nameRes);
        // Forces left-to-right layout on every bind, recycled rows included, whatever the locale's
        // direction.
        convertView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        return convertView;
    }

}
