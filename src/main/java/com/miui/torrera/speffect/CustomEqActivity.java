/*
 * Hosts a graphic equalizer screen: the activity sets up the action bar, padding and a reset
 * button, and embeds SPGeqFragment, which holds a tab selector preference and an EQ curve
 * preference. Selection and reset values reach the fragment as what-0 messages on a main-looper
 * Handler owned by the activity, carrying "geqselector" and "geqreset" ints. Values that arrive
 * before the preferences exist are held and replayed once they are built. The fragment opens a
 * DolbyAudioEffect on resume when supported, releases it on pause, and between start and stop
 * listens for an update broadcast that resets the EQ state.
 */
package com.miui.torrera.speffect;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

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

import app.audio.AudioUtils;
import app.audio.DolbyEffectController;
import app.audio.InsetViewUtil;
import app.audio.TorreRaPreferences;
import com.dolby.dax.DolbyAudioEffect;
import preference.dialog.BasePreferenceFragment;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AppCompatActivity;

public class CustomEqActivity extends AppCompatActivity {
    /**
     * Set in initFragment to either the fragment found under the tag or a new instance;
     * handleMessage writes through it.
     */
    SPGeqFragment geqFragment;

    /**
     * Null before onCreate and after onDestroy; ensureHandler creates it on demand.
     */
    private Handler handler;
    private View eqScrollView;

    Button resetButton;

    /**
     * Returns the field as is, so it can be null; the reset button's click handler relies on
     * onCreate having created it already.
     */
    static Handler getHandler(CustomEqActivity activity) {
        return activity.handler;
    }

    /**
     * Unlike getHandler, this creates the handler first when it is missing, which the fragment
     * relies on in onStart.
     */
    static Handler getGeqHandler(CustomEqActivity activity) {
        return activity.ensureHandler();
    }

    private SPGeqFragment createFragment() {
        return new SPGeqFragment();
    }

    private Handler ensureHandler() {
        if (handler == null) {
            createHandler();
        }
        return handler;
    }

    /**
     * The tag lookup lets a fragment restored by the FragmentManager after recreation be reused;
     * the replace transaction runs only on a fresh start (null state), since on restore the
     * manager re-attaches the fragment itself.
     */
    private void initFragment(Bundle state) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        geqFragment = (SPGeqFragment) fragmentManager.findFragmentByTag("SPGeqFragmentTag");
        if (geqFragment == null) {
            geqFragment = createFragment();
        }

        if (state == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.preference_container, geqFragment, "SPGeqFragmentTag");
            transaction.commit();
        }
    }

    private void createHandler() {
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    // -100 is the default for a missing key, so a message may carry only one of
                    // the two values and only that one is applied. Example: the reset button sends
                    // selector 0 and reset -1, which calls setGeqSelector(0) and then
                    // setGeqReset(-1).
                    int geqSelector = msg.getData().getInt("geqselector", -100);
                    int geqReset = msg.getData().getInt("geqreset", -100);
                    if (geqSelector != -100) {
                        geqFragment.setGeqSelector(geqSelector);
                    }
                    if (geqReset != -100) {
                        geqFragment.setGeqReset(geqReset);
                    }
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setExtraHorizontalPaddingEnabled(true);
        setExtraPaddingAppliedToContent(false);
        // Tablets and flipped devices let the user rotate freely; other devices keep the default
        // requested orientation.
        if (AudioUtils.isTablet() || AudioUtils.isFlippedDevice(getContentResolver())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        ActionBar actionBar = getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setActionBarStrategy(new TorreRaActionBarStrategy());
            actionBar.setTitle(getString(AudioUtils.isBoseEffectEnabled() ? R.string.bose_effect_more
                    : R.string.dolby_eq_title));
        }

        setContentView(R.layout.activity_custom_effect);
        eqScrollView = findViewById(R.id.eq_scroll_view);
        InsetViewUtil.attachInsetView(this, eqScrollView, false);
        // Creating the handler before initFragment gives the fragment's first message in onStart a
        // target.
        if (handler == null) {
            createHandler();
        }

        initFragment(savedInstanceState);
        TextView title = findViewById(R.id.effect_eq_title);
        title.setText(
                AudioUtils.isBoseEffectEnabled() ? R.string.super_effect_eq_title : R.string.dolby_eq_adjustment);

        resetButton = findViewById(R.id.effect_eq_reset_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("CustomEqActivity", "click reset button");
                // Reset selects tab 0, passes -1 as the reset value to the curve preference, and
                // stores 0 as the selected GEQ id, so the next onStart restores tab 0 as well.
                Bundle bundle = new Bundle();
                bundle.putInt("geqselector", 0);
                bundle.putInt("geqreset", -1);
                Message msg = getHandler(CustomEqActivity.this).obtainMessage();
                msg.what = 0;
                msg.setData(bundle);
                getHandler(CustomEqActivity.this).sendMessage(msg);

                Log.d("CustomEqActivity", "onClick: mhandler " + getHandler(CustomEqActivity.this));

                TorreRaPreferences.getInstance(CustomEqActivity.this).setSelectGeqId(0);
                v.announceForAccessibility(getString(R.string.dolby_dax_geq_select_selected_talkback));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The inset listener is detached while eqScrollView is still referenced; the handler is
        // cleared last, so getHandler on this instance returns null afterwards.
        InsetViewUtil.detachInsetView(this, eqScrollView);
        super.onDestroy();
        handler = null;
    }

    @Override
    public void onExtraPaddingChanged(int horizontalPadding) {
        super.onExtraPaddingChanged(horizontalPadding);
        if (eqScrollView != null) {
            // Adds the common theme padding to the extra padding on both sides. Example: extra
            // padding 24 px with the dimension at 16 px gives 40 px left and right, while top and
            // bottom padding stay unchanged.
            horizontalPadding += getResources().getDimensionPixelSize(R.dimen.miuix_theme_padding_horizontal_common);
            eqScrollView.setPadding(horizontalPadding,
                    eqScrollView.getPaddingTop(),
                    horizontalPadding,
                    eqScrollView.getPaddingBottom());
        }
    }

    public static class SPGeqFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {
        private static final String TAG = CustomEqActivity.class.getSimpleName() + "$c";
        private boolean dolbyEnabled;
        private DolbyAudioEffect audioEffect = null;
        private Handler activityHandler;
        private ContentResolver contentResolver;

        SPEffectSelectPreference selectPreference;
        GeqPreference geqPreference;
        /**
         * -1 means nothing is pending. setGeqSelector and setGeqReset store a value here when
         * called before initPreferences has found the preferences, and applyPendingValues replays
         * it.
         */
        private int pendingSelector = -1;
        private int pendingReset = -1;

        private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Acts only when the "state" extra is false or absent; a true value is ignored.
                if ("com.miui.torrera.action.UPDATE_GEQ".equals(action)
                        && !intent.getBooleanExtra("state", false)) {
                    SPGeqFragment.handleGeqUpdate(SPGeqFragment.this);
                }
            }
        };

        @Override
        protected int getListPaddingStart() {
            return 0;
        }

        @Override
        protected int getListPaddingEnd() {
            return 0;
        }

        private void applyEffectParameter() {
            // Applied only while DolbyEffectController reports a graphic EQ as set. It uses
            // audioEffect, so it must run before release in onPause. Any reflection or invocation
            // failure is printed and swallowed.
            if (DolbyEffectController.getInstance().isGraphicEqSet()) {
                try {
                    // Calls the hidden AudioEffect.setParameter(int, int) through reflection
                    Class<?> audioEffectClass = Class.forName("android.media.audiofx.AudioEffect");
                    Method setParameterMethod = audioEffectClass.getMethod("setParameter", int.class, int.class);
                    setParameterMethod.invoke(audioEffect, 5, 0x9000000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private void releaseEffectHook() {
        }

        static void handleGeqUpdate(SPGeqFragment fragment) {
            fragment.resetGeqState();
        }

        private void applyPendingValues() {
            if (pendingSelector != -1) {
                setGeqSelector(pendingSelector);
                pendingSelector = -1;
            }
            if (pendingReset != -1) {
                setGeqReset(pendingReset);
                pendingReset = -1;
            }
        }

        private void resetGeqState() {
            // Returns the curve to preset 0, clears the tab selection with -1 and stores the EQ as
            // disabled. Each view step is skipped when its preference has not been found yet.
            if (geqPreference != null) {
                geqPreference.applyPreset(0);
            }
            if (selectPreference != null) {
                selectPreference.selectTab(-1);
            }
            TorreRaPreferences.getInstance(getContext()).setGeqEnabled(false);
        }

        private void initPreferences() {
            // The casts and the setSuperEffectLayout call require both keys to be present in the
            // inflated custom_eq_pref resource.
            selectPreference = (SPEffectSelectPreference) findPreference("effect_geq_selector");
            geqPreference = (GeqPreference) findPreference("super_geq_view");
            geqPreference.setSuperEffectLayout(true);
        }

        public void setGeqSelector(int selectedEffect) {
            Log.d(TAG, "setGeqSelector: " + selectedEffect);
            if (selectPreference != null) {
                selectPreference.selectTab(selectedEffect);
            } else {
                pendingSelector = selectedEffect;
            }
        }

        public void setGeqReset(int selectedEffect) {
            if (geqPreference != null) {
                geqPreference.setSpEffectGeq(selectedEffect);
            } else {
                pendingReset = selectedEffect;
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            Log.d(TAG, "SPGeqFragment onCreatePreferences");

            // Dolby support is read once here and decides in onResume whether an effect is opened.
            dolbyEnabled = AudioUtils.isDolbyDaxSupported();
            setPreferencesFromResource(R.xml.custom_eq_pref, "effect_eq_pref");
            initPreferences();
            // Replays any selector or reset that arrived by message before the preferences were
            // found; it must follow initPreferences.
            applyPendingValues();

            selectPreference.setTabSelectListener(new SPEffectSelectPreference.TabSelectListener() {
                @Override
                public void onTabClick(View view, int position) {
                    // A tab click stores its position as the preset id and applies the same
                    // position to the curve.
                    TorreRaPreferences.getInstance(getContext()).setGeqPresetId(position);
                    setGeqReset(position);
                }
            });

            geqPreference.setSpEffectGeqChangeListener(new SPEffectGeqView.OnGainChangeStartListener() {
                @Override
                public void onGainChangeStart() {
                    // When the user starts changing a gain, the stored preset and the selected tab
                    // both move to 0.
                    TorreRaPreferences.getInstance(getContext()).setGeqPresetId(0);
                    setGeqSelector(0);
                }
            });
        }

        @Override
        public void onDestroy() {
            // Covers the case where onPause did not release the effect.
            if (audioEffect != null) {
                audioEffect.release();
                audioEffect = null;
            }
            super.onDestroy();
        }

        @Override
        public void onDestroyView() {
            // The listeners capture this fragment, so they are cleared together with the view.
            if (selectPreference != null) {
                selectPreference.setTabSelectListener(null);
            }
            if (geqPreference != null) {
                geqPreference.setSpEffectGeqChangeListener(null);
            }
            super.onDestroyView();
        }

        @Override
        public void onDetach() {
            super.onDetach();
        }

        @Override
        public void onPause() {
            super.onPause();
            // The parameter is applied through the live effect first; the effect is then released
            // and nulled, so onResume opens a fresh one.
            if (audioEffect != null) {
                applyEffectParameter();

                audioEffect.release();
                audioEffect = null;
            }
            releaseEffectHook();
        }

        @Override
        public boolean onPreferenceChange(Preference pref, Object value) {
            return false;
        }

        @Override
        public void onResume() {
            super.onResume();
            // At most one effect is opened per resume, and the same instance is handed to
            // DolbyEffectController.
            if (dolbyEnabled && audioEffect == null) {
                audioEffect = new DolbyAudioEffect(0, 0);
                DolbyEffectController.getInstance().setDolbyEffect(audioEffect);

                // Without control, the effect stays in use and only a warning is logged.
                if (!audioEffect.hasControl()) {
                    Log.w(TAG, "Dolby audio effect is out of control");
                }
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            Activity activity = getActivity();
            // Registration here is balanced by unregisterReceiver in onStop.
            if (activity != null) {
                IntentFilter updateFilter = new IntentFilter();
                updateFilter.addAction("com.miui.torrera.action.UPDATE_GEQ");
                // 4 = RECEIVER_NOT_EXPORTED
                getActivity().registerReceiver(updateReceiver, updateFilter, 4);
            }

            if (activity instanceof CustomEqActivity) {
                // Sends the stored GEQ id as both selector and reset, so the tab and the curve
                // match after a restart. Example: a stored id of 2 selects tab 2 and passes 2 to
                // setSpEffectGeq.
                activityHandler = CustomEqActivity.getGeqHandler((CustomEqActivity) activity);
                contentResolver = activity.getContentResolver();
                Bundle bundle = new Bundle();
                bundle.putInt("geqselector",
                        TorreRaPreferences.getInstance(getContext()).getSelectGeqId());
                bundle.putInt("geqreset",
                        TorreRaPreferences.getInstance(getContext()).getSelectGeqId());
                Message msg = activityHandler.obtainMessage();
                msg.setData(bundle);
                msg.what = 0;
                activityHandler.sendMessage(msg);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            if (getActivity() != null) {
                getActivity().unregisterReceiver(updateReceiver);
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The non-scrolling layout manager and setListScrollable(false) keep the list from
            // scrolling on its own; clipToPadding false lets items draw into the padding area.
            if (getListView() != null) {
                RecyclerView listView = getListView();
                listView.setClipToPadding(false);
                RecyclerView.LayoutManager layoutManager = new NonScrollLinearLayoutManager(getContext());
                listView.setLayoutManager(layoutManager);
            }

            setListScrollable(false);
        }

        @Override
        protected boolean isCustomStyle() {
            return true;
        }
    }
}
