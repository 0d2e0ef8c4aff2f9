/*
 * Hosts a sound-effect screen built from two preference fragments: a selector of five effect
 * modes, and a graphic-EQ panel that is shown only for the Custom mode. On start, the selector
 * fragment restores the mode from the spatial-effect state and saved preferences, persists it, and
 * posts messages to the activity's main-thread handler. Message 0 sets the visibility of the reset
 * row and the EQ container; message 1 passes a tab index and a preset id to the EQ fragment. The
 * EQ fragment buffers those values until its preferences are bound, and holds a Dolby effect
 * instance only between resume and pause.
 */
package com.miui.torrera.speffect;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.torrera.R;
import com.miui.torrera.util.TorreRaActionBarStrategy;
import com.miui.torrera.view.GeqPreference;
import com.miui.torrera.view.NonScrollLinearLayoutManager;
import com.miui.torrera.view.SPEffectGeqView;
import com.miui.torrera.view.SPEffectSelectPreference;

import java.lang.reflect.Method;

import preference.dialog.BasePreferenceFragment;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.ActivitySetup;
import miuix.preference.SingleChoicePreference;

import app.audio.InsetViewUtil;
import app.audio.TorreRaPreferences;
import app.audio.AudioUtils;
import app.audio.DolbyEffectController;
import effect.EffectManager;
import com.dolby.dax.DolbyAudioEffect;

public class SPEffectActivity extends AppCompatActivity {
    private static final String TAG = "Torrera.SPEffectActivity";
    private ConstraintLayout resetLayout = null;
    private View eqLayout = null;
    private Button resetButton = null;
    /**
     * Shared with the selector fragment through getHandler; it is the only channel the fragments
     * use to change this activity's views or the EQ fragment.
     */
    private Handler handler = null;
    private SPEffectSelectFragment selectFragment=null;
    private SPEffectFragment eqFragment = null;
    private View scrollView     = null;

    private SPEffectFragment createEqFragment() {
        SPEffectFragment fragment = new SPEffectFragment();
        return fragment;
    }

    private void initHandler() {
        // Bound to the main looper, so posted messages run on the UI thread in the order they were
        // sent, after the sender's current call returns.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Visibility values come from applySPEffect; a key missing from the bundle
                    // falls back to GONE, so both views are hidden unless a message asks
                    // otherwise.
                    case 0:
                        resetLayout.setVisibility(msg.getData().getInt("mSPEffectConstraintLayout", View.GONE));
                        eqLayout.setVisibility(msg.getData().getInt("mSPEffectFragmentContainerView", View.GONE));
                        break;
                    case 1:
                        // -100 marks a key absent from the bundle. For example, leaving Custom
                        // sends no geqselector but geqpreset -2, so only setPreset(-2) is called.
                        int selector = msg.getData().getInt("geqselector", -100);
                        int geqPreset = msg.getData().getInt("geqpreset", -100);
                        // eqFragment is set in setupFragments during onCreate, before any fragment
                        // reaches onStart and can post this message.
                        if (selector != -100) eqFragment.setSelector(selector);
                        if (geqPreset != -100) eqFragment.setPreset(geqPreset);
                        break;
                }
            }
        };
    }

    /**
     * Creates the handler lazily so a fragment asking before onCreate's own initialisation still
     * gets one; peekHandler, by contrast, returns the field without creating it.
     */
    private Handler getHandler() {
        if (handler == null)
            initHandler();
        return handler;
    }

    private SPEffectSelectFragment createSelectFragment(){
        SPEffectSelectFragment fragment = new SPEffectSelectFragment();
        return fragment;
    }

    /**
     * Create fragment or get fragment from FragmentManager if it is existed.
     *
     * @param savedInstanceState saved state; the fragments are added only when it is null
     */
    private void setupFragments(Bundle savedInstanceState) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // After the activity is recreated, FragmentManager has already restored fragments under
        // these tags, so they are looked up first and reused rather than duplicated.
        selectFragment = (SPEffectSelectFragment) fragmentManager.findFragmentByTag("SPEffectSelectFragmentTag");
        if (selectFragment == null) {
            selectFragment = createSelectFragment();
        }

        eqFragment = (SPEffectFragment) fragmentManager.findFragmentByTag("SPEffectFragmentTag");
        if (eqFragment == null) {
            eqFragment = createEqFragment();
        }

        // Restored fragments are already attached to their containers, so the replace transaction
        // runs only on a fresh start; otherwise a second copy would be added.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.speffect_select_Layout, selectFragment, "SPEffectSelectFragmentTag");
            transaction.replace(R.id.speffect_eq_layout, eqFragment, "SPEffectFragmentTag");
            transaction.commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivitySetup.apply(this);
        // Tablets and flipped devices get user-controlled rotation; other devices keep whatever
        // orientation the activity already has.
        if (AudioUtils.isTablet() || AudioUtils.isFlippedDevice(getContentResolver())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        final ActionBar actionBar = getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setActionBarStrategy(new TorreRaActionBarStrategy());
        }

        setContentView(R.layout.activity_super_effect);

        scrollView = findViewById(R.id.speffect_scroll_view);
        // Paired with detachInsetView in onDestroy, which must receive the same scrollView
        // reference.
        InsetViewUtil.bindInsetView(this, scrollView);

        if (handler == null)
            initHandler();

        setupFragments(savedInstanceState);


        resetLayout = findViewById(R.id.speffect_eq_reset);
        eqLayout = findViewById(R.id.speffect_eq_layout);
        resetButton = findViewById(R.id.speffect_eq_reset_button);
        // The reset sends selector 0 and preset -1 as message 1, then persists preset id 0 so the
        // next restore of Custom reopens the EQ on that id.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "click reset button");
                Bundle data = new Bundle();
                data.putInt("geqselector", 0);
                data.putInt("geqpreset", -1);
                Message message = peekHandler().obtainMessage();
                message.what = 1;
                message.setData(data);
                peekHandler().sendMessage(message);
                //reset to none
                TorreRaPreferences.getInstance(SPEffectActivity.this).setGeqPresetId(0);
            }
        });
    }

    @Override
    protected void onDestroy() {
        InsetViewUtil.detachInsetView(this, scrollView);
        super.onDestroy();
    }

    private Handler peekHandler() {
        return handler;
    }

    /**
     * Five single-choice preferences act as one radio group that the code manages itself. Each
     * change unchecks all of them, checks the chosen one in applySPEffect, saves the mode and
     * spatial state, and posts layout and EQ messages to the activity.
     */
    public static class SPEffectSelectFragment extends BasePreferenceFragment
            implements Preference.OnPreferenceChangeListener {
        private ContentResolver resolver;
        private Handler handler;

        private SingleChoicePreference defaultPref = null;
        private SingleChoicePreference bassBoostPref = null;
        private SingleChoicePreference surround3dPref = null;
        private SingleChoicePreference clearVoicePref = null;
        private SingleChoicePreference customPref = null;
        private EffectManager effectManager = null;

        private boolean spatialAudio = false;
        /**
         * Mode name written to the global setting "super_effect_type"; applySPEffect compares its
         * old and new values to decide whether the EQ fragment must be told.
         */
        private String mSPEffectType = "Default";

        @Override
        protected int getListPaddingStart() {
            return 0;
        }

        @Override
        protected int getListPaddingEnd() {
            return 0;
        }

        @Override
        protected boolean isCustomStyle() {
            return true;
        }

        /**
         * applySPEffect checks only the chosen preference, so this must run first to keep exactly
         * one checked.
         */
        private void uncheckAllPrefs() {
            defaultPref.setChecked(false);
            bassBoostPref.setChecked(false);
            surround3dPref.setChecked(false);
            clearVoicePref.setChecked(false);
            customPref.setChecked(false);
        }

        /**
         * Requires handler to be set, which happens in onStart; after onDetach the handler is null
         * and this call would fail.
         */
        private void sendStatusMessage(int index, Bundle data) {
            Message msg = handler.obtainMessage();
            msg.what = index;
            if (data != null)
                msg.setData(data);
            handler.sendMessage(msg);
        }

        private void bindPrefListeners() {
            defaultPref.setOnPreferenceChangeListener(this);
            bassBoostPref.setOnPreferenceChangeListener(this);
            surround3dPref.setOnPreferenceChangeListener(this);
            clearVoicePref.setOnPreferenceChangeListener(this);
            customPref.setOnPreferenceChangeListener(this);
        }

        private void saveEffectType() {
            Log.d(TAG, "setSuperEffectType mSPEffectType=" + mSPEffectType + ", spatialAudio=" + spatialAudio);
            // The spatial effect is enabled only for Surround_3d, because every other branch of
            // applySPEffect sets spatialAudio to false.
            Settings.Global.putString(resolver, "super_effect_type", mSPEffectType);
            //set spatial audio state
            effectManager.setEnabled(EffectManager.SPATIAL_EFFECT, spatialAudio);
        }

        private void findPrefs() {
            defaultPref = findPreference("speffect_default");
            bassBoostPref = findPreference("speffect_bass_boost");
            surround3dPref = findPreference("speffect_surround_3d");
            clearVoicePref = findPreference("speffect_clear_voice");
            customPref = findPreference("speffect_custom");
        }

        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState,
                                        @Nullable String rootKey) {
            Log.d(TAG, "SPEffectSelectFragment onCreatePreferences");
            setPreferencesFromResource(R.xml.sp_effect_pref, "speffect_select_pref");

            findPrefs();
            bindPrefListeners();
        }

        /**
         * prefId 0 to 4 maps to Default, Bass_Boost, Surround_3d, Clear_Voice and Custom. Any
         * other value only logs, leaving the mode unchanged while the id is still saved and the EQ
         * views are hidden.
         */
        private void applySPEffect(int prefId) {
            Log.d(TAG, "handleSPEffectStatus prefId=" + prefId);
            Bundle data = new Bundle();
            data.putInt("mSPEffectConstraintLayout", View.GONE);
            data.putInt("mSPEffectFragmentContainerView", View.GONE);
            // -2 is the preset passed to the EQ fragment when leaving Custom; only the Custom
            // branch replaces it.
            data.putInt("geqpreset", -2);

            String preSPEffectType = mSPEffectType;

            switch (prefId) {
                case 0:
                    mSPEffectType = "Default";
                    spatialAudio = false;
                    defaultPref.setChecked(true);
                    break;
                case 1:
                    mSPEffectType = "Bass_Boost";
                    spatialAudio = false;
                    bassBoostPref.setChecked(true);
                    break;
                case 2:
                    mSPEffectType = "Surround_3d";
                    spatialAudio = true;
                    surround3dPref.setChecked(true);
                    break;
                case 3:
                    mSPEffectType = "Clear_Voice";
                    spatialAudio = false;
                    clearVoicePref.setChecked(true);
                    break;
                case 4:
                    mSPEffectType = "Custom";
                    spatialAudio = false;
                    customPref.setChecked(true);
                    data.putInt("mSPEffectConstraintLayout", View.VISIBLE);
                    data.putInt("mSPEffectFragmentContainerView", View.VISIBLE);
                    // Both selector and preset are taken from the stored GEQ preset id, so the
                    // selector tab and the EQ curve open on the same id.
                    int selector = TorreRaPreferences.getInstance(getContext()).getGeqPresetId();
                    int geqPreset = TorreRaPreferences.getInstance(getContext()).getGeqPresetId();
                    data.putInt("geqselector", selector);
                    data.putInt("geqpreset", geqPreset);
                    break;
                default:
                    Log.w(TAG, "handleSPEffectStatus unknow profile position");
                    break;
            }
            //save preference
            TorreRaPreferences.getInstance(getContext()).setSelectSpeffectId(prefId);
            saveEffectType();
            sendStatusMessage(0, data);

            // Message 1 is sent only when entering or leaving Custom. For example, Bass_Boost to
            // Custom sends the stored id; Custom to Default sends preset -2 and no selector.
            if (mSPEffectType.equals("Custom") || preSPEffectType.equals("Custom")) {
                Log.d(TAG, "handleSPEffectStatus mSPEffectType=" + mSPEffectType + " preSPEffectType="
                        + preSPEffectType);
                sendStatusMessage(1, data);
            }

            sendStatusMessage(0, data);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // An unmatched preference stays at -1, which applySPEffect handles in its default
            // branch.
            int preferenceId = -1;
            if (defaultPref == preference)
                preferenceId = 0;
            else if (bassBoostPref == preference)
                preferenceId = 1;
            else if (surround3dPref == preference)
                preferenceId = 2;
            else if (clearVoicePref == preference)
                preferenceId = 3;
            else if (customPref == preference)
                preferenceId = 4;

            uncheckAllPrefs();
            applySPEffect(preferenceId);
            // Returning false stops the preference from storing the new value itself; the checked
            // state has already been set by applySPEffect.
            return false;
        }

        private void initEffectManager() {
            effectManager = EffectManager.getInstance();
            effectManager.init(getContext());
        }

        /**
         * The live spatial-effect state overrides the saved id. If spatial is on, the mode becomes
         * Surround_3d; if it is off but id 2 was saved, it falls back to Default (and id 0 is
         * saved); otherwise the saved id is applied.
         */
        private void restoreSelection() {
            boolean atmosEnable = effectManager.isEnabled(EffectManager.SPATIAL_EFFECT);
            int prefId = TorreRaPreferences.getInstance(getContext()).getSelectSpeffectId();
            uncheckAllPrefs();

            //if effectManager.isEnabled(EffectManager.SPATIAL_EFFECT) is true,
            //select 3DSurround.
            if (atmosEnable) {
                applySPEffect(2);
            } else if (!atmosEnable && prefId == 2) {
                applySPEffect(0);
            } else {
                applySPEffect(prefId);
            }
        }

        @Override
        public void onStart() {
            // The handler, resolver and effect manager are set up on each start because onDetach
            // clears the first two; restoreSelection then re-persists the mode.
            super.onStart();
            //get handler
            Activity activity = getActivity();
            if (!(activity instanceof SPEffectActivity)) {
                throw new IllegalStateException("Fragment must be attached to SPEffectActivity");
            }
            SPEffectActivity speffectActivity = (SPEffectActivity) activity;
            this.handler = speffectActivity.getHandler();
            this.resolver = activity.getContentResolver();
            initEffectManager();
            restoreSelection();
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public void onDetach() {
            super.onDetach();
            this.handler = null;
            this.resolver = null;
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // A non-scrolling layout manager lets the outer scroll view of the activity handle
            // scrolling for this list.
            if (getListView() != null) {
                RecyclerView recyclerView = getListView();
                recyclerView.setClipToPadding(false);
                recyclerView.setLayoutManager(new NonScrollLinearLayoutManager(getContext()));
            }
            AudioUtils.clearBottomInsetMargin(view);
        }
    }

    /**
     * Holds the GEQ selector tabs and the EQ view. Values sent by the activity before the
     * preferences are bound are stored as pending and replayed in onCreatePreferences.
     */
    public static class SPEffectFragment extends BasePreferenceFragment
            implements Preference.OnPreferenceChangeListener {
        private boolean prefsReady = false;
        /**
         * -1 means nothing pending, so a pending preset of -1, such as the one the reset button
         * sends, cannot be told apart from none and is not replayed.
         */
        private int pendingSelector = -1;
        private int pendingPreset = -1;
        private boolean dolbySupported;
        private DolbyAudioEffect audioEffect = null;
        private GeqPreference geqPref = null;
        private SPEffectSelectPreference selectPref = null;

        /**
         * Selects the tab at once when bound; otherwise keeps the index for flushPendingSelection.
         */
        public void setSelector(int index) {
            if (prefsReady && selectPref != null) {
                selectPref.selectTab(index);
            } else {
                pendingSelector = index;
            }
        }

        public void setPreset(int presetId) {
            if (prefsReady && geqPref != null) {
                geqPref.setSpEffectGeq(presetId);
            } else {
                pendingPreset = presetId;
            }

        }

        /**
         * Runs from onPause just before release, and only when the controller reports a graphic EQ
         * set. It calls AudioEffect.setParameter by reflection with two fixed ints, and any
         * failure is printed and ignored.
         */
        private void setEffectEnabled() {
            if (DolbyEffectController.getInstance().isGraphicEqSet()) {
                try {
                    Class cls = Class.forName("android.media.audiofx.AudioEffect");
                    Method method = cls.getMethod("setParameter", new Class[]{int.class, int.class});
                    int params[] = {5, 150994944};
                    method.invoke(audioEffect, params[0], params[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private void resetState() {
        }

        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState,
                                        @Nullable String rootKey) {
            Log.d(TAG, "SPEffectFragment onCreatePreferences");
            dolbySupported = AudioUtils.isDolbyDaxSupported();
            setPreferencesFromResource(R.xml.sp_effect_pref, "speffect_eq_pref");
            bindPreferences();
            // Must run after bindPreferences has set prefsReady, or setSelector and setPreset
            // would store the pending values again instead of applying them.
            flushPendingSelection();
            // A tab click persists the chosen preset id and applies it to the EQ view right away.
            selectPref.setTabSelectListener(new SPEffectSelectPreference.TabSelectListener() {
                @Override
                public void onTabClick(View view, int presetId) {
                    TorreRaPreferences.getInstance(getContext()).setGeqPresetId(presetId);
                    setPreset(presetId);
                }
            });

            // Starting to drag any gain resets the stored preset id and selector tab to 0, so a
            // hand-edited curve is no longer shown as a named preset.
            geqPref.setSpEffectGeqChangeListener(new SPEffectGeqView.OnGainChangeStartListener() {
                @Override
                public void onGainChangeStart() {
                    TorreRaPreferences.getInstance(getContext()).setGeqPresetId(0);
                    setSelector(0);
                }
            });
        }

        private void bindPreferences() {
            selectPref = findPreference("speffect_geq_selector");
            geqPref = findPreference("dax_geq_view");
            // prefsReady is set only after both preferences are found, so setSelector and
            // setPreset never see a half-bound state.
            geqPref.setSuperEffectLayout(true);
            prefsReady = true;
        }

        private void flushPendingSelection() {
            if (pendingSelector != -1) {
                setSelector(pendingSelector);
                pendingSelector = -1;
            }
            if (pendingPreset != -1) {
                setPreset(pendingPreset);
                pendingPreset = -1;
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // The effect exists only between resume and pause; the null check stops a second
            // instance from being created while one is still held.
            if (dolbySupported && audioEffect == null) {
                audioEffect = new DolbyAudioEffect(0, 0);
                DolbyEffectController.getInstance().setDolbyEffect(audioEffect);
                if (!audioEffect.hasControl())
                    Log.w(TAG, "Dolby audio effect is out of control");
            }
        }

        @Override
        public void onPause() {
            super.onPause();

            // The parameter is sent through setEffectEnabled before release, because it needs the
            // live effect instance.
            if (audioEffect != null) {
                setEffectEnabled();
                audioEffect.release();
                audioEffect = null;
            }
            resetState();
        }

        @Override
        public void onDestroy() {
            // Covers a destroy that arrives while an effect is still held; onPause normally
            // releases it first.
            if (audioEffect != null) {
                audioEffect.release();
                audioEffect = null;
            }
            super.onDestroy();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // The EQ preferences apply their own changes through listeners, so no value is stored
            // here.
            return false;
        }

        @Override
        protected boolean isCustomStyle() {
            return true;
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            RecyclerView listView = getListView();
            if (listView != null) {
                listView.setPadding(0, 0, 0, 0);
                listView.setClipToPadding(false);
                // Use a non-scrolling linear layout manager
                listView.setLayoutManager(new NonScrollLinearLayoutManager(getContext()));
                // Disable nested scrolling / over-scroll for this embedded fragment to allow outer scroll
                listView.setNestedScrollingEnabled(false);
                listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                // Post to ensure layout pass applies zero padding
                listView.post(() -> listView.setPadding(0, 0, 0, 0));
                setListScrollable(false);
            }
        }

    }


}
