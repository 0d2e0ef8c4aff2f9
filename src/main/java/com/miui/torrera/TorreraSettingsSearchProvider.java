/*
 * Supplies the system settings search index with rows that point at headset and audio-effect
 * screens. query builds a MatrixCursor over the platform's raw indexable columns and fills one row
 * per SearchEntry returned by getSearchEntries. getSearchEntries picks which entries to include,
 * and which title, breadcrumb and target each gets, from feature checks in AudioUtils and
 * HeadsetUtils. No state is kept between calls, so every query rebuilds the whole list from the
 * current device checks. The write methods change nothing.
 */
package com.miui.torrera;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.SearchIndexablesContract;
import android.util.Log;

import headset.HeadsetUtils;

import java.util.ArrayList;
import java.util.List;

import app.audio.AudioUtils;

/**
 * Read-only provider: only query returns data, and the insert, update and delete overrides never
 * store anything.
 */
public class TorreraSettingsSearchProvider extends ContentProvider {
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Reports zero rows removed for every URI.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is advertised for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // No setup happens here; context and resource lookups are all done during each query.
        return false;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Builds the entries in a fixed order. Each summary is a slash-separated breadcrumb starting
     * with the Settings app's sound label; for example, label "Sound", section "Headset" and title
     * "Mode" give "Sound/Headset/Mode". Most entries switch their middle breadcrumb segment, and
     * sometimes their title, on isBoseEffectEnabled.
     */
    public List getSearchEntries() {
        String settingsLabel;
        try {
            // The label comes from another package's resources, so its id is looked up by name at
            // runtime rather than through this app's R class.
            Resources resourcesForApplication = getContext().getPackageManager().getResourcesForApplication("com.android.settings");
            settingsLabel = resourcesForApplication.getString(resourcesForApplication.getIdentifier("sound_vibrate_settings", "string", "com.android.settings"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // With the Settings package absent, the label is empty and every summary starts with a
            // bare slash, e.g. "/Headset/Mode".
            settingsLabel = "";
        }
        ArrayList entries = new ArrayList();
        // Always added. The Bose state changes only the middle breadcrumb; the action and target
        // activity are the same in both branches.
        entries.add(AudioUtils.isBoseEffectEnabled() ? new SearchEntry(getContext().getString(R.string.music_headset_mode_settings), settingsLabel + "/" + getContext().getString(R.string.bose_effect_title) + "/" + getContext().getString(R.string.music_headset_mode_settings), "miui.intent.action.HEADSET_MODE", getContext().getPackageName(), "com.miui.torrera.HeadsetModeSettingsActivity") : new SearchEntry(getContext().getString(R.string.music_headset_mode_settings), settingsLabel + "/" + getContext().getString(R.string.music_headset_settings) + "/" + getContext().getString(R.string.music_headset_mode_settings), "miui.intent.action.HEADSET_MODE", getContext().getPackageName(), "com.miui.torrera.HeadsetModeSettingsActivity"));
        // Three cases: Bose mode opens the calibrate activity under the Bose breadcrumb. Tablets
        // and flipped devices open HeadsetSettingsActivity with the generic settings action
        // instead. All other devices open the calibrate activity directly.
        entries.add(AudioUtils.isBoseEffectEnabled() ? new SearchEntry(getContext().getString(R.string.music_headset_calibrate), settingsLabel + "/" + getContext().getString(R.string.bose_effect_title) + "/" + getContext().getString(R.string.music_headset_calibrate), "miui.intent.action.HEADSET_CALIBRATE", getContext().getPackageName(), "com.miui.torrera.HeadsetCalibrateActivity") : (AudioUtils.isTablet() || AudioUtils.isFlippedDevice(getContext().getContentResolver())) ? new SearchEntry(getContext().getString(R.string.music_headset_calibrate), settingsLabel + "/" + getContext().getString(R.string.music_headset_settings) + "/" + getContext().getString(R.string.music_headset_calibrate), "miui.intent.action.HEADSET_SETTINGS", getContext().getPackageName(), "com.miui.torrera.HeadsetSettingsActivity") : new SearchEntry(getContext().getString(R.string.music_headset_calibrate), settingsLabel + "/" + getContext().getString(R.string.music_headset_settings) + "/" + getContext().getString(R.string.music_headset_calibrate), "miui.intent.action.HEADSET_CALIBRATE", getContext().getPackageName(), "com.miui.torrera.HeadsetCalibrateActivity"));
        // Needs Bose mode off plus both sound-version and headset-effect support; if any check
        // fails, the entry is left out.
        if (!AudioUtils.isBoseEffectEnabled() && AudioUtils.isSupportSoundVersion(getContext()) && HeadsetUtils.isHeadsetEffectSupported(getContext())) {
            // Both branches target HeadsetSettingsActivity. Tablets use the generic settings
            // action, while other devices use the dedicated customized-sound action.
            entries.add(AudioUtils.isTablet() ? new SearchEntry(getContext().getString(R.string.music_customized_sound_title), settingsLabel + "/" + getContext().getString(R.string.music_headset_settings) + "/" + getContext().getString(R.string.music_customized_sound_title), "miui.intent.action.HEADSET_SETTINGS", getContext().getPackageName(), "com.miui.torrera.HeadsetSettingsActivity") : new SearchEntry(getContext().getString(R.string.music_customized_sound_title), settingsLabel + "/" + getContext().getString(R.string.music_headset_settings) + "/" + getContext().getString(R.string.music_customized_sound_title), "com.miui.torrera.CUSTOMIZED_SOUND", getContext().getPackageName(), "com.miui.torrera.HeadsetSettingsActivity"));
        }
        // The Dolby entry appears only when Bose mode is off.
        if (AudioUtils.isDolbyDaxSupported() && !AudioUtils.isBoseEffectEnabled()) {
            entries.add(new SearchEntry(getContext().getString(R.string.dolby_dax_setting), settingsLabel + "/" + getContext().getString(R.string.music_headset_settings) + "/" + getContext().getString(R.string.dolby_dax_setting), "miui.intent.action.HEADSET_SETTINGS", getContext().getPackageName(), "com.miui.torrera.HeadsetSettingsActivity"));
        }
        // Always added. In Bose mode the title is the super-effect EQ string and the last
        // breadcrumb is bose_effect_more rather than the title. Otherwise both title and last
        // breadcrumb are the Dolby EQ string.
        entries.add(AudioUtils.isBoseEffectEnabled() ? new SearchEntry(getContext().getString(R.string.super_effect_eq_title), settingsLabel + "/" + getContext().getString(R.string.bose_effect_title) + "/" + getContext().getString(R.string.bose_effect_more), "miui.intent.action.DOLBY_GEQ_SETTING", getContext().getPackageName(), "com.miui.torrera.speffect.CustomEqActivity") : new SearchEntry(getContext().getString(R.string.dolby_eq_title), settingsLabel + "/" + getContext().getString(R.string.music_headset_settings) + "/" + getContext().getString(R.string.dolby_eq_title), "miui.intent.action.DOLBY_GEQ_SETTING", getContext().getPackageName(), "com.miui.torrera.speffect.CustomEqActivity"));
        // Requires Sound ID support and headset-effect support, and is skipped in Bose mode.
        if (AudioUtils.isSoundIdSupported() && HeadsetUtils.isHeadsetEffectSupported(getContext()) && !AudioUtils.isBoseEffectEnabled()) {
            entries.add(new SearchEntry(getContext().getString(R.string.sound_id_pref_name), settingsLabel + "/" + getContext().getString(R.string.music_headset_settings) + "/" + getContext().getString(R.string.sound_id_pref_name), "com.miui.torrera.SOUND_ID", getContext().getPackageName(), "com.miui.torrera.HeadsetSettingsActivity"));
        }
        // Either spatial check is enough to add the entry. Bose mode only swaps the title and
        // breadcrumb from spatial audio to the surround string.
        if (AudioUtils.isSupportSpatialAudio(getContext()) || AudioUtils.isAdspSpatialSupported()) {
            entries.add(AudioUtils.isBoseEffectEnabled() ? new SearchEntry(getContext().getString(R.string.super_effect_surround), settingsLabel + "/" + getContext().getString(R.string.bose_effect_title) + "/" + getContext().getString(R.string.super_effect_surround), "miui.intent.action.HEADSET_SETTINGS", getContext().getPackageName(), "com.miui.torrera.HeadsetSettingsActivity") : new SearchEntry(getContext().getString(R.string.spatial_audio), settingsLabel + "/" + getContext().getString(R.string.music_headset_settings) + "/" + getContext().getString(R.string.spatial_audio), "miui.intent.action.HEADSET_SETTINGS", getContext().getPackageName(), "com.miui.torrera.HeadsetSettingsActivity"));
        }
        // Always added. In Bose mode the same Bose title fills the title and both the second and
        // third breadcrumb segments.
        entries.add(AudioUtils.isBoseEffectEnabled() ? new SearchEntry(getContext().getString(R.string.bose_effect_title), settingsLabel + "/" + getContext().getString(R.string.bose_effect_title) + "/" + getContext().getString(R.string.bose_effect_title), "miui.intent.action.HEADSET_SETTINGS", getContext().getPackageName(), "com.miui.torrera.HeadsetSettingsActivity") : new SearchEntry(getContext().getString(R.string.effect_selection), settingsLabel + "/" + getContext().getString(R.string.music_headset_settings) + "/" + getContext().getString(R.string.effect_selection), "miui.intent.action.HEADSET_SETTINGS", getContext().getPackageName(), "com.miui.torrera.HeadsetSettingsActivity"));
        // Unlike most entries, this one does not depend on the Bose state, so both surround-style
        // entries can appear together.
        if (AudioUtils.isSpatialFeatureEnabled()) {
            entries.add(new SearchEntry(getContext().getString(R.string.effect_virtual_surround), settingsLabel + "/" + getContext().getString(R.string.music_headset_settings) + "/" + getContext().getString(R.string.effect_virtual_surround), "miui.intent.action.HEADSET_SETTINGS", getContext().getPackageName(), "com.miui.torrera.HeadsetSettingsActivity"));
        }
        // These two entries exist only in Bose mode and share its breadcrumb.
        if (AudioUtils.isBoseEffectEnabled()) {
            entries.add(new SearchEntry(getContext().getString(R.string.super_effect_default), settingsLabel + "/" + getContext().getString(R.string.bose_effect_title) + "/" + getContext().getString(R.string.super_effect_default), "miui.intent.action.HEADSET_SETTINGS", getContext().getPackageName(), "com.miui.torrera.HeadsetSettingsActivity"));
            entries.add(new SearchEntry(getContext().getString(R.string.super_effect_voice), settingsLabel + "/" + getContext().getString(R.string.bose_effect_title) + "/" + getContext().getString(R.string.super_effect_voice), "miui.intent.action.HEADSET_SETTINGS", getContext().getPackageName(), "com.miui.torrera.HeadsetSettingsActivity"));
        }
        // Insertion order here becomes the row order of the cursor built in query.
        return entries;
    }

    /**
     * Ignores the URI, projection, selection, arguments and sort order, and always returns every
     * entry from getSearchEntries.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Columns are the platform search index's raw-data columns. Any column not set below stays
        // null in the row.
        MatrixCursor matrixCursor = new MatrixCursor(SearchIndexablesContract.INDEXABLES_RAW_COLUMNS);
        List<SearchEntry> searchEntries = getSearchEntries();
        for (SearchEntry searchEntry : searchEntries) {
            // The keys must match names in INDEXABLES_RAW_COLUMNS; MatrixCursor ignores a key
            // that is not one of its columns.
            matrixCursor.newRow().add("title", searchEntry.title).add("summaryOn", searchEntry.summaryOn).add("intentAction", searchEntry.intentAction).add("intentTargetPackage", searchEntry.intentTargetPackage).add("intentTargetClass", searchEntry.intentTargetClass);
        }
        // Logs how many rows were produced, which shows which feature checks passed on this
        // device.
        Log.d("TorreraSettingsSearchProvider", "query, getCount() : " + matrixCursor.getCount());
        return matrixCursor;
    }

    /**
     * One search row. Its fields map one-to-one onto the column keys written in query.
     */
    class SearchEntry {
        String intentAction;
        String intentTargetClass;
        String intentTargetPackage;
        String summaryOn;
        String title;

        /**
         * The parameters are positional in the order title, summary, action, package, class, which
         * is not the field order. Every call above passes them in this order.
         */
        public SearchEntry(String title, String summaryOn, String intentAction, String intentTargetPackage, String intentTargetClass) {
            this.title = title;
            this.summaryOn = summaryOn;
            this.intentAction = intentAction;
            this.intentTargetPackage = intentTargetPackage;
            this.intentTargetClass = intentTargetClass;
        }
    }
}
