/*
 * Hosts a graphic-equalizer preference screen and ties it to a Dolby audio effect that lives only
 * while the screen is in the foreground. The activity sets up its window and action bar and
 * inserts the fragment once. The fragment wires the preset list and the EQ view to each other and
 * to the stored preset id. It opens the effect in onResume and publishes it through
 * DolbyEffectController so other code can reach it. In onPause it saves settings, releases the
 * effect and clears the controller.
 */
package com.miui.torrera.dolby;

import android.content.pm.ActivityInfo;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.miui.torrera.R;
import com.miui.torrera.util.TorreRaActionBarStrategy;
import com.miui.torrera.view.GeqAdapter;
import com.miui.torrera.view.GeqPreference;
import com.miui.torrera.view.GeqSelectPreference;
import com.miui.torrera.view.GeqView;

import app.audio.AudioUtils;
import app.audio.DolbyEffectController;
import app.audio.InsetViewUtil;
import app.audio.TorreRaPreferences;
import com.dolby.dax.DolbyAudioEffect;
import preference.dialog.BasePreferenceFragment;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.ActivitySetup;

public class DolbyEqActivity extends AppCompatActivity {

    private View dolbyScrollView;

    public static class DolbyEqFragment extends BasePreferenceFragment {
        private static final String TAG = "DolbyEqActivity$a";
        /**
         * Non-null only between a successful onResume and the next onPause or onDestroy; each of
         * those checks it for null before touching the effect.
         */
        private DolbyAudioEffect dolbyEffect = null;
        /**
         * Read in onResume; when false no effect is ever created, so the screen still works
         * without Dolby support.
         */
        private boolean dolbyEnabled;

        private void saveDsSetting() {
            // Skipped unless the controller reports that a graphic EQ was set. The parameter is
            // sent to dolbyEffect through reflection, so this must run while the effect is still
            // open; any failure, including a missing method, is logged and swallowed.
            if (DolbyEffectController.getInstance().isGraphicEqSet()) {
                try {
                    // Calls the hidden AudioEffect.setParameter(int, int) to persist the current settings
                    Class<?> cls = Class.forName("android.media.audiofx.AudioEffect");
                    cls.getMethod("setParameter", Integer.TYPE, Integer.TYPE).invoke(this.dolbyEffect, 5, 150994944);
                } catch (Exception e) {
                    Log.e(TAG, "saveDsSetting exception", e);
                }
            }
        }

        @Override
        protected boolean isCustomStyle() {
            return true;
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            setPreferencesFromResource(R.xml.dax_geq_pref, rootKey);
            GeqSelectPreference preference = (GeqSelectPreference) findPreference("dax_geq_selector");
            GeqPreference geqPreference = (GeqPreference) findPreference("dax_geq_view");
            geqPreference.setSuperEffectLayout(false);
            this.dolbyEnabled = AudioUtils.isDolbyDaxSupported();
            // Picking a list item stores its position as the selected preset id, then applies that
            // preset to the EQ view, e.g. position 3 saves id 3 and loads preset 3.
            preference.setSelectListener(new GeqAdapter.GeqItemClickListener() {
                @Override 
                public void onItemClick(View view, int position) {
                    TorreRaPreferences.getInstance(DolbyEqFragment.this.getContext()).setSelectGeqId(position);
                    geqPreference.applyPreset(position);
                }
            });
            geqPreference.setGeqChangeListener(new GeqView.GeqChangeListener() { 
                @Override 
                public void onGeqChanged() {
                    // A manual change switches the selection to the custom preset
                    TorreRaPreferences.getInstance(DolbyEqFragment.this.getContext()).setSelectGeqId(0);
                    preference.selectPreset(0);
                }
            });
        }

        private void clearPendingState() {
        }

        @Override 
        public void onDestroy() {
            // Handles an effect that onPause did not release; after a normal pause the field is
            // already null and nothing happens here.
            AudioEffect audioEffect = this.dolbyEffect;
            if (audioEffect != null) {
                audioEffect.release();
                this.dolbyEffect = null;
            }
            super.onDestroy();
        }

        @Override 
        public void onPause() {
            super.onPause();
            DolbyAudioEffect dolbyAudioEffect = this.dolbyEffect;
            if (dolbyAudioEffect != null) {
                // Settings are saved before release because saveDsSetting calls into this same
                // effect; the controller is then cleared so it holds no released effect.
                saveDsSetting();
                dolbyAudioEffect.release();
                DolbyEffectController.getInstance().setDolbyEffect(null);
                this.dolbyEffect = null;
            }
            clearPendingState();
        }

        @Override 
        public void onResume() {
            super.onResume();
            // Returns early when Dolby is unsupported or an effect is already held, so resuming
            // twice never opens a second effect.
            if (!this.dolbyEnabled || this.dolbyEffect != null) {
                return;
            }
            try {
                DolbyAudioEffect dolbyAudioEffect = new DolbyAudioEffect(0, 0);
                this.dolbyEffect = dolbyAudioEffect;
                DolbyEffectController.getInstance().setDolbyEffect(this.dolbyEffect);
                // Losing control is only logged; the effect is still kept and published to the
                // controller.
                if (!dolbyAudioEffect.hasControl()) {
                    Log.w(TAG, "Dolby audio effect is out of control");
                }
            } catch (RuntimeException e) {
                // A constructor failure happens before setDolbyEffect, so the controller is not
                // updated and the null field makes onPause and onDestroy skip the release.
                Log.e(TAG, "Failed to init DolbyAudioEffect", e);
                this.dolbyEffect = null;
            }
        }
    }

    private DolbyEqFragment createFragment() {
        return new DolbyEqFragment();
    }

    @Override 
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ActivitySetup.apply(this);
        // Tablets and flipped devices let the user's rotation setting decide orientation; other
        // devices keep whatever orientation was set elsewhere.
        if (AudioUtils.isTablet() || AudioUtils.isFlippedDevice(getContentResolver())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        ActionBar appCompatActionBar = getAppCompatActionBar();
        if (appCompatActionBar != null) {
            appCompatActionBar.setActionBarStrategy(new TorreRaActionBarStrategy());
        }
        setContentView(R.layout.activity_dolby_eq);
        View scrollView = findViewById(R.id.dolby_eq_scroll_view);
        this.dolbyScrollView = scrollView;
        InsetViewUtil.bindInsetView(this, scrollView);
        // On recreation the fragment manager restores the existing fragment from saved state, so
        // adding it again would stack a second copy.
        if (bundle == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.geq_view_wrap, createFragment()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the inset handling that onCreate bound to this same scroll view.
        InsetViewUtil.detachInsetView(this, this.dolbyScrollView);
        super.onDestroy();
    }
}
