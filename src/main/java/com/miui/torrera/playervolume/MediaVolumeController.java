/*
 * Runs a two-stage media volume overlay: a floating button added to the window while media players
 * are active, then, after a tap, an expanded pager of volume columns, one for the music stream and
 * one per active player. The status field is the state machine (0 idle, 2000 button shown, 300
 * button leaving, 5000 pager shown, 301 pager leaving) and also the timeout length. User actions
 * call updateTimeOut, and a timeout, an outside touch or a close-system-dialogs broadcast goes
 * through onTimeout to the matching exit animation. Callers take the singleton, call
 * startMediaVolumeView from status 0, and call releaseView to unregister listeners. Per-player
 * volumes go through reflected AudioManager methods and are saved per package in a database.
 */
package com.miui.torrera.playervolume;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.miui.torrera.R;

import interpolator.EnterInterpolator;
import interpolator.ExitInterpolator;

import app.audio.AudioConfig;
import app.audio.AudioUtils;
import app.audio.MqsReporter;

import screen.ScreenMetrics;

import headset.DensityUtils;
import headset.HeadsetUtils;

import util.FoldDeviceUtils;

import torrera.db.AssistantColumns;
import torrera.db.CustomizedSoundDbMaster;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import miuix.miuixbasewidget.widget.FloatingActionButton;

public class MediaVolumeController {
    private static final String TAG = "MediaVolumeConr";
    /**
     * Singleton set once by getInstance; releaseView unregisters listeners but leaves this
     * reference in place.
     */
    static MediaVolumeController instance;
    /**
     * Written only by getSliderMax, and only in its branch without the added super index.
     */
    public static int maxVolume;
    AudioDeviceCallback deviceCallback;
    /**
     * One of 0, 300, 301, 2000 or 5000; show methods run only from 0, and the dismiss paths bring
     * it back to 0 after their animation.
     */
    public int status;
    FloatingActionButton floatButton;
    ViewPager2 viewPager;
    /**
     * Holds at most one pending onTimeout, since updateTimeOut and onTimeout clear it before
     * posting.
     */
    Handler timeoutHandler = new Handler();
    /**
     * Runs delayed view removals and slider side effects; kept apart from the timeout and volume
     * handlers so clearing those never drops these posts.
     */
    Handler uiHandler = new Handler();
    AudioManager audioManager;
    View floatButtonLayout;
    MediaVolumePageView expandLayout;
    Context context;
    Method getPlayerVolumeMethod;
    Method setPlayerVolumeMethod;
    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;
    /**
     * Active AudioPlaybackConfiguration list from the last refreshColumns that got one; null until
     * then, and a failed lookup keeps the previous list.
     */
    List apcList;
    protected IntentFilter closeDialogFilter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
    VolumeDialogReceiver receiver = new VolumeDialogReceiver();
    ViewGroup indicatorContainer;
    /**
     * One indicator ImageView per pager page, refilled each time an ExpandPageAdapter is built.
     */
    List pageIndicators = new ArrayList();
    MediaVolumeColumn mediaColumn;
    /**
     * VolumeColumn objects in display order; ExpandPageAdapter splits them into pages.
     */
    List columns = new ArrayList();
    PackageManager packageManager;
    /**
     * Guards releaseView so the receiver and device callback are unregistered at most once.
     */
    boolean registered;
    MqsReporter volumeTracker;
    /**
     * Fraction of the screen height used for the floating button's vertical offset.
     */
    float positionRatio;
    /**
     * System density when the overlay views were last inflated; a change forces re-inflation.
     */
    private float density;
    /**
     * Debounces slider refreshes in onVolumeChange; clearing it leaves the timeout handler alone.
     */
    private Handler volumeHandler = new Handler();
    private final AccessibilityManager accessibilityManager;
    /**
     * Number of music stream steps, picked from AudioConfig in the constructor.
     */
    private int baseVolume;
    private View.OnAttachStateChangeListener pagerAttachListener;
    private ViewPager2.OnPageChangeCallback pageChangeCallback;

    private MediaVolumeController(Context context) {
        Log.i(TAG, "MediaVolumeController");
        this.context = context;
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.accessibilityManager = (AccessibilityManager) this.context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        this.packageManager = this.context.getPackageManager();
        this.volumeTracker = new MqsReporter(this.context);
        // Fold devices place the button higher, at 15% of screen height instead of 25%.
        this.positionRatio = FoldDeviceUtils.isFoldDevice(this.context) ? 0.15f : 0.25f;
        this.deviceCallback = new AudioDeviceCallback() {
            @Override // android.media.AudioDeviceCallback
            public void onAudioDevicesAdded(AudioDeviceInfo[] audioDeviceInfoArr) {
                // A device change can switch headsets, which changes getStreamLevelCount, so the
                // media column reloads its stream state and scale before the slider is refreshed
                // and the timeout re-armed.
                super.onAudioDevicesAdded(audioDeviceInfoArr);
                Log.i(MediaVolumeController.TAG, "onAudioDevicesAdded");
                if (MediaVolumeController.this.mediaColumn != null) {
                    MediaVolumeColumn.refresh(MediaVolumeController.this.mediaColumn);
                }
                MediaVolumeController.this.onVolumeChange();
            }

            @Override // android.media.AudioDeviceCallback
            public void onAudioDevicesRemoved(AudioDeviceInfo[] audioDeviceInfoArr) {
                super.onAudioDevicesRemoved(audioDeviceInfoArr);
                Log.i(MediaVolumeController.TAG, "onAudioDevicesRemoved");
                if (MediaVolumeController.this.mediaColumn != null) {
                    MediaVolumeColumn.refresh(MediaVolumeController.this.mediaColumn);
                }
                MediaVolumeController.this.onVolumeChange();
            }
        };
        // The no-argument Handler is bound to the constructing thread's looper, so device
        // callbacks arrive on that thread.
        this.audioManager.registerAudioDeviceCallback(this.deviceCallback, new Handler());
        // Exported, so the system close-dialogs broadcast can reach this receiver.
        this.context.registerReceiver(this.receiver, this.closeDialogFilter, Context.RECEIVER_EXPORTED);
        this.registered = true;
        // Recorded so startMediaVolumeView can detect a density change and re-inflate.
        this.density = Resources.getSystem().getDisplayMetrics().density;
        // Reflected methods must be found before any AppVolumeColumn reads or sets a player
        // volume.
        initPlayerVolumeMethods();
        initFloatButtonView();

        // Stepless mode uses its own step count; the slider maximum is later this count times 10.
        if(AudioConfig.isStepless){
            baseVolume = AudioConfig.mediaVolStepless;
        }else{
            baseVolume = AudioConfig.mediaVolSteps;
        }
    }

    /**
     * Adds only a view that is not attached, so a repeated show does not add it twice; any
     * WindowManager exception is logged and swallowed, and the caller's status change stays.
     */
    private void tryAddViewToWindow(View view, WindowManager.LayoutParams layoutParams) {
        try {
            if (view != null) {
                if (!view.isAttachedToWindow()) {
                    this.windowManager.addView(view, layoutParams);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "tryAddViewToWindow exception: " + e);
        }
    }

    /**
     * Removes only an attached view; exceptions are logged and swallowed so the status reset after
     * it still runs.
     */
    private void tryRemoveViewFromWindow(View view) {
        try {
            if (view != null) {
                if (view.isAttachedToWindow()) {
                    this.windowManager.removeView(view);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "tryRemoveViewFromWindow exception: " + e);
        }
    }

    /**
     * Static bridge that lets the anonymous click listener call the private remove method.
     */
    static void removeViewFromWindow(MediaVolumeController controller, View view) {
        controller.tryRemoveViewFromWindow(view);
    }

    /**
     * Appends one AppVolumeColumn per playback configuration in list order; each constructor loads
     * that player's icon and volume at once.
     */
    private void addActiveAppColumns() {
        Log.i(TAG, "addActiveAppColumn");
        List list = this.apcList;
        if (list != null && !list.isEmpty()) {
            int size = this.apcList.size();
            for (int i = 0; i < size; i++) {
                this.columns.add(new AppVolumeColumn((AudioPlaybackConfiguration) this.apcList.get(i)));
            }
        }
    }

    /**
     * Replaces mediaColumn so device and volume callbacks reach the newest media column.
     */
    private void addMediaColumn() {
        Log.i(TAG, "addMediaColumn");
        MediaVolumeColumn mediaVolumeColumn = new MediaVolumeColumn();
        this.mediaColumn = mediaVolumeColumn;
        this.columns.add(mediaVolumeColumn);
    }

    /**
     * Acts only from 5000; switching to 301 first makes repeated timeouts and onViewTimeout ignore
     * the exit. fillAfter keeps the pager at its end frame until removeExpandView runs 301 ms
     * later, matching the animation length.
     */
    private void dismissExtendView() {
        Log.i(TAG, "dismissExtendView mStatus " + this.status);
        if (this.status == 5000) {
            this.status = 301;
            Animation makeOutAnimation = AnimationUtils.makeOutAnimation(this.context, false);
            makeOutAnimation.setDuration(301L);
            makeOutAnimation.setInterpolator(new ExitInterpolator());
            makeOutAnimation.setFillAfter(true);
            this.viewPager.startAnimation(makeOutAnimation);
            this.uiHandler.postDelayed(() -> removeExpandView(), 301L);
        }
    }

    /**
     * Acts only from 2000 and moves to 300 so later timeouts do nothing; the button is removed 301
     * ms later, just after its 300 ms slide-out ends.
     */
    private void dismissFloatButtonView() {
        Log.i(TAG, "dismissFloatButtonView mStatus " + this.status);
        if (this.status != 2000) {
            return;
        }
        this.status = 300;
        Animation makeOutAnimation = AnimationUtils.makeOutAnimation(this.context, false);
        makeOutAnimation.setDuration(300L);
        makeOutAnimation.setInterpolator(new ExitInterpolator());
        this.floatButton.startAnimation(makeOutAnimation);
        this.uiHandler.postDelayed(() -> removeFloatButtonView(), 301L);
    }

    /**
     * With touch exploration on the delay is five times longer, so 2000 ms becomes 10000 ms.
     */
    private int adjustForAccessibility(int delayedTime) {
        int delayedTime2;
        delayedTime2 = delayedTime;
        if (this.accessibilityManager.isEnabled() && this.accessibilityManager.isTouchExplorationEnabled()) {
            delayedTime2 = delayedTime * 5;
        }
        return delayedTime2;
    }

    /**
     * Double-checked creation: the context passed on the first call is kept, and later contexts
     * are ignored.
     */
    public static MediaVolumeController getInstance(Context context) {
        Log.i(TAG, "getInstance");
        if (instance == null) {
            synchronized (MediaVolumeController.class) {
                if (instance == null) {
                    instance = new MediaVolumeController(context);
                }
            }
        }
        return instance;
    }

    /**
     * Must run after refreshColumns, because the new adapter reads columns; the previous attach
     * listener and page callback are removed first so repeated calls do not stack them.
     */
    private void initExpandView() {
        Log.i(TAG, "initExpandView");
        if (this.pagerAttachListener != null) {
            this.viewPager.removeOnAttachStateChangeListener(this.pagerAttachListener);
            this.viewPager.unregisterOnPageChangeCallback(this.pageChangeCallback);
        }
        this.viewPager.addOnAttachStateChangeListener(this.pagerAttachListener = new View.OnAttachStateChangeListener() {
            @Override // android.view.View.OnAttachStateChangeListener
            public void onViewAttachedToWindow(View view) {
                // On each attach the indicator row is rebuilt with the first page selected,
                // matching a pager that starts at page 0.
                MediaVolumeController.this.indicatorContainer.removeAllViews();
                // A single page shows no indicators, so the container stays empty.
                if (MediaVolumeController.this.pageIndicators.size() > 1) {
                    for (int i = 0; i < MediaVolumeController.this.pageIndicators.size(); i++) {
                        ImageView imageView = (ImageView) MediaVolumeController.this.pageIndicators.get(i);
                        boolean selected = true;
                        if (i != 0) {
                            selected = false;
                        }
                        imageView.setSelected(selected);
                        // Indicator views may still sit in an old container; a view can have only
                        // one parent, so it is detached before re-adding.
                        LinearLayout linearLayout = (LinearLayout) imageView.getParent();
                        if (linearLayout != null) {
                            linearLayout.removeView(imageView);
                        }
                        MediaVolumeController.this.indicatorContainer.addView(imageView);
                    }
                }
            }

            @Override // android.view.View.OnAttachStateChangeListener
            public void onViewDetachedFromWindow(View view) {
            }
        });
        // The adapter builds every page and refills pageIndicators in its constructor.
        ExpandPageAdapter expandPageAdapter = new ExpandPageAdapter(this.context);
        this.viewPager.setAdapter(expandPageAdapter);
        this.viewPager.registerOnPageChangeCallback(this.pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override // androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Rebuilds the indicator row so only the indicator at the selected position is
                // marked selected.
                MediaVolumeController.this.indicatorContainer.removeAllViews();
                if (MediaVolumeController.this.pageIndicators.size() > 1) {
                    for (int i = 0; i < MediaVolumeController.this.pageIndicators.size(); i++) {
                        ImageView imageView = (ImageView) MediaVolumeController.this.pageIndicators.get(i);
                        imageView.setSelected(i == position);
                        LinearLayout linearLayout = (LinearLayout) imageView.getParent();
                        if (linearLayout != null) {
                            linearLayout.removeView(imageView);
                        }
                        MediaVolumeController.this.indicatorContainer.addView(imageView);
                    }
                }
            }
        });
    }

    /**
     * Inflates both overlays detached from any window; they appear only when tryAddViewToWindow
     * adds them. Called again on a density change, which replaces the views and their listeners.
     */
    private void initFloatButtonView() {
        Log.d(TAG, "initFloatButtonView");
        LayoutInflater from = LayoutInflater.from(this.context);
        this.floatButtonLayout = from.inflate(R.layout.miuix_volume_close_view, null);
        this.floatButton = this.floatButtonLayout.findViewById(R.id.miui_volume_close_button);
        this.expandLayout = (MediaVolumePageView) from.inflate(R.layout.miuix_volume_view_page, null);
        this.indicatorContainer = this.expandLayout.findViewById(R.id.volume_indicator);
        this.viewPager = (ViewPager2) this.expandLayout.findViewById(R.id.volume_page);
        this.floatButtonLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override // android.view.View.OnTouchListener
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A touch outside the float button window dismisses it.
                if (motionEvent.getAction() != MotionEvent.ACTION_OUTSIDE) {
                    return false;
                }
                // Returns false in both cases, so the touch event is never consumed here.
                Log.i(MediaVolumeController.TAG, "initFloatButtonView onTouch onTimeout");
                MediaVolumeController.this.onTimeout();
                return false;
            }
        });
        // Works only while the button is shown: the button is removed at once without animation
        // and status reset to 0, since showExpandView runs only from 0.
        this.floatButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                Log.i(MediaVolumeController.TAG, "initFloatButtonView onClick mStatus " + MediaVolumeController.this.status);
                if (MediaVolumeController.this.status == 2000) {
                    MediaVolumeController mediaVolumeController = MediaVolumeController.this;
                    MediaVolumeController.removeViewFromWindow(mediaVolumeController, mediaVolumeController.floatButtonLayout);
                    MediaVolumeController.this.status = 0;
                    MediaVolumeController.this.showExpandView();
                }
            }
        });
        // Each layout change of the button window re-applies its overlay position.
        this.floatButtonLayout.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onFloatButtonLayoutChange(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
    }

    /**
     * Resetting to 0 after removal lets the next startMediaVolumeView proceed.
     */
    private void removeExpandView() {
        Log.d(TAG, "dismissExpandView removeView mExpandLayout");
        tryRemoveViewFromWindow(this.expandLayout);
        this.status = 0;
    }

    /**
     * Resetting to 0 after removal lets the next startMediaVolumeView proceed.
     */
    private void removeFloatButtonView() {
        Log.d(TAG, "dismissFloatButtonView removeView mFloatButtonLayout");
        tryRemoveViewFromWindow(this.floatButtonLayout);
        this.status = 0;
    }

    private void onFloatButtonLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Log.i(TAG, "initFloatButtonView onLayoutChange");
        // Fresh overlay params with the false flag, the same form showFloatButtonView uses, so the
        // button keeps its position after relayout.
        this.layoutParams = VolumeUtil.createOverlayParams(false);
        WindowManager.LayoutParams layoutParams = this.layoutParams;
        // x and y are measured from the top start corner.
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.x = 0;
        // Example: a screen height of 800 gives 800 * 0.25 = 200, which DensityUtils.dpToPx then
        // converts.
        layoutParams.y = DensityUtils.dpToPx(this.context, ScreenMetrics.getScreenSize(this.context).y * this.positionRatio);
        WindowManager.LayoutParams layoutParams2 = this.layoutParams;
        layoutParams2.format = 1;
        this.windowManager.updateViewLayout(this.floatButtonLayout, layoutParams2);
    }

    /**
     * Only animated vector drawables are started; any other drawable is left as it is.
     */
    void startIconAnimation(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof AnimatedVectorDrawable) {
            ((AnimatedVectorDrawable) drawable).start();
        }
    }

    /**
     * Entry point, ignored unless idle. The order matters: refreshColumns loads players and
     * columns, a density change re-inflates the views, showFloatButtonView returns early when no
     * player is active, and initExpandView then binds the pager to the current columns.
     */
    public void startMediaVolumeView() {
        Log.i(TAG, "startMediaVolumeView mStatus " + this.status);
        if (this.status != 0) {
            return;
        }
        refreshColumns();
        float currentDensity = Resources.getSystem().getDisplayMetrics().density;
        if (currentDensity != this.density) {
            this.density = currentDensity;
            initFloatButtonView();
        }
        showFloatButtonView();
        initExpandView();
    }

    /**
     * The previous timeout is cancelled before posting, so only the latest one fires. Example:
     * status 2000 gives a 2000 ms delay, or 10000 ms with touch exploration; status 0 posts a zero
     * delay whose onTimeout does nothing.
     */
    public void updateTimeOut() {
        // the current status code doubles as the timeout in milliseconds
        int adjustForAccessibility = adjustForAccessibility(this.status);
        Log.i(TAG, "updateTimeOut delayedTime " + adjustForAccessibility);
        this.timeoutHandler.removeCallbacksAndMessages(null);
        this.timeoutHandler.postDelayed(() -> onTimeout(), adjustForAccessibility);
    }

    /**
     * Level count for the music stream: the base step count, plus the scaled super index only when
     * it is enabled and no wired or Bluetooth headset is connected.
     */
    public int getStreamLevelCount(Context context) {

        if(AudioUtils.isVolumeSuperIndexAdded() && !HeadsetUtils.isWiredHeadsetConnected(context) && !HeadsetUtils.isBluetoothHeadsetConnected()){
            return baseVolume + AudioUtils.getScaledVolumeIndexAdd();
        }else{
            return baseVolume;
        }
    }

    /**
     * Slider range is ten slider units per stream step. Example: baseVolume 15 without the super
     * index gives 150.
     */
    public int getSliderMax(Context context){
        if(AudioUtils.isVolumeSuperIndexAdded() && !HeadsetUtils.isWiredHeadsetConnected(context) && !HeadsetUtils.isBluetoothHeadsetConnected()){
            return (baseVolume + AudioUtils.getScaledVolumeIndexAdd()) * 10;
        }else{
            maxVolume = baseVolume * 10;
            return baseVolume * 10;
        }
    }

    /**
     * Looks up the per-player volume methods once by reflection; on failure a field stays null,
     * and each later invoke catches the NullPointerException.
     */
    protected void initPlayerVolumeMethods() {
        if (this.getPlayerVolumeMethod == null || this.setPlayerVolumeMethod == null) {
            try {
                Class<?> cls = Class.forName("android.media.AudioManager");
                this.getPlayerVolumeMethod = cls.getMethod("getPlayerVolume", String.class);
                this.setPlayerVolumeMethod = cls.getMethod("setPlayerVolume", AudioPlaybackConfiguration.class, Float.TYPE);
            } catch (ClassNotFoundException | NoSuchMethodException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels any pending timeout, then starts the exit that matches the status; in states 0, 300
     * and 301 it does nothing.
     */
    public void onTimeout() {
        Log.i(TAG, "onTimeout mStatus " + this.status);
        this.timeoutHandler.removeCallbacksAndMessages(null);
        int i = this.status;
        if (i == 5000) {
            dismissExtendView();
        } else if (i == 2000) {
            dismissFloatButtonView();
        }
    }

    /**
     * Re-arms the timeout, then debounces the slider refresh by 50 ms so a burst of changes reads
     * STREAM_MUSIC once, after the last one.
     */
    public void onVolumeChange() {
        Log.i(TAG, "onVolumeChange mStatus " + this.status);
        updateTimeOut();
        this.volumeHandler.removeCallbacksAndMessages(null);
        this.volumeHandler.postDelayed(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                if (MediaVolumeController.this.mediaColumn != null) {
                    Log.i(MediaVolumeController.TAG, "onVolumeChange updateSlider");
                    MediaVolumeColumn mediaVolumeColumn = MediaVolumeController.this.mediaColumn;
                    AudioManager audioManager = MediaVolumeController.this.audioManager;
                    mediaVolumeColumn.updateSlider(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                }
            }
        }, 50L);
    }

    /**
     * If the player lookup throws, apcList keeps its earlier value; if it ends null or empty, the
     * existing columns are left untouched.
     */
    protected void refreshColumns() {
        try {
            this.apcList = VolumeUtil.getActiveMediaPlayers(this.context);
        } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            e.printStackTrace();
        }
        List list = this.apcList;
        if (list == null || list.isEmpty()) {
            Log.d(TAG, "empty mApcList return");
            return;
        }
        this.columns.clear();
        // Direction 1 is right-to-left, where the app columns are added before the media column,
        // the reverse of the left-to-right order.
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == 1) {
            addActiveAppColumns();
            addMediaColumn();
            return;
        }
        addMediaColumn();
        addActiveAppColumns();
    }

    /**
     * Idempotent through registered; the instance and its views stay usable after this call.
     */
    public void releaseView() {
        Log.i(TAG, "releaseView");
        if (instance != null && this.registered) {
            this.registered = false;
            this.context.unregisterReceiver(this.receiver);
            this.audioManager.unregisterAudioDeviceCallback(this.deviceCallback);
        }
    }

    /**
     * Stores the 0..1 volume scaled by 100, for example 0.4 as 40; it updates the package's row
     * first and inserts a new row only when no row matched.
     */
    protected void savePackageVolume(String packageName, float volume) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(AssistantColumns.packageNameColumn, packageName);
        contentValues.put(AssistantColumns.volumeColumn, Float.valueOf(volume * 100.0f));
        if (CustomizedSoundDbMaster.getInstance().updateAssistant(this.context, contentValues, AssistantColumns.packageNameColumn + " = ?", new String[]{packageName}) == 0) {
            CustomizedSoundDbMaster.getInstance().insertAssistant(this.context, contentValues);
            Log.d(TAG, "new insert, packageName : " + packageName);
        }
    }

    /**
     * Maps slider progress to a stream index: 0 gives 0, full scale gives the top index, and any
     * other value gives 1 up to top minus one. Example: sliderMax 150 and step 10 give 15 indices;
     * progress 75 gives (int)(0.5 * 14) + 1 = 8, and 149 gives 14.
     */
    protected void setMediaStreamVolume(int streamStep, int streamProgress) {
        int volumeIndex;
        int sliderMax = getSliderMax(this.context);

        int streamVolumeIndex = (sliderMax) / (streamStep);

        if (streamProgress == 0) {
            volumeIndex = 0;
        } else if (streamProgress == sliderMax) {
            volumeIndex = streamVolumeIndex;
        } else {
            volumeIndex = (int) ((float) streamProgress / sliderMax * (streamVolumeIndex - 1)) + 1;
        }
        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeIndex, 536870912);
    }

    /**
     * Runs only from 0, which the button click sets. Status becomes 5000 before updateTimeOut, so
     * the pager gets a 5000 ms timeout; the listener lets the page view report volume changes and
     * activity.
     */
    public void showExpandView() {
        Log.i(TAG, "showExpandView mStatus " + this.status);
        if (this.status != 0) {
            return;
        }
        this.status = 5000;
        this.expandLayout.setMediaVolumeListener(new TimeoutListener() {
            @Override // com.miui.torrera.playervolume.MediaVolumeController.TimeoutListener
            public void onViewVolumeChange() {
                Log.i(MediaVolumeController.TAG, "TimeoutListener onViewVolumeChange");
                MediaVolumeController.this.onVolumeChange();
            }

            @Override // com.miui.torrera.playervolume.MediaVolumeController.TimeoutListener
            public void updateViewTimeOut() {
                Log.i(MediaVolumeController.TAG, "TimeoutListener updateViewTimeOut updateTimeOut");
                MediaVolumeController.this.updateTimeOut();
            }

            @Override // com.miui.torrera.playervolume.MediaVolumeController.TimeoutListener
            public void adjustVolume(int streamType, int direction, int flags) {
                Log.i(MediaVolumeController.TAG, "TimeoutListener adjustVolume streamType = " + streamType);
                MediaVolumeController.this.audioManager.adjustStreamVolume(streamType, direction, flags);
                MediaVolumeController.this.updateTimeOut();
                if (MediaVolumeController.this.mediaColumn != null) {
                    MediaVolumeColumn mediaVolumeColumn = MediaVolumeController.this.mediaColumn;
                    AudioManager audioManager = MediaVolumeController.this.audioManager;
                    mediaVolumeColumn.updateSlider(audioManager.getStreamVolume(streamType));
                }
            }

            @Override // com.miui.torrera.playervolume.MediaVolumeController.TimeoutListener
            public void onViewTimeout() {
                Log.i(MediaVolumeController.TAG, "TimeoutListener onViewTimeout mStatus " + MediaVolumeController.this.status);
                // Ignored while the exit animation runs; otherwise status is forced to 5000 so
                // onTimeout always takes the pager exit.
                if (MediaVolumeController.this.status == 301) {
                    return;
                }
                MediaVolumeController.this.status = 5000;
                Log.i(MediaVolumeController.TAG, "TimeoutListener onViewTimeout onTimeout");
                MediaVolumeController.this.onTimeout();
            }
        });
        // Overlay params built with the true flag, centred, with a window blur of radius 100
        // behind the pager.
        this.layoutParams = VolumeUtil.createOverlayParams(true);
        WindowManager.LayoutParams layoutParams = this.layoutParams;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.format = 1;
        layoutParams.setBlurBehindRadius(100);
        tryAddViewToWindow(this.expandLayout, this.layoutParams);
        // The set shares its interpolator; the scale grows from 0 to 1 around the absolute pivot
        // (0, 0) while the pager slides in, both over 301 ms.
        AnimationSet animationSet = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 0.0f, 0.0f);
        scaleAnimation.setDuration(301L);
        Animation makeInAnimation = AnimationUtils.makeInAnimation(this.context, true);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(makeInAnimation);
        makeInAnimation.setDuration(301L);
        this.viewPager.startAnimation(animationSet);
        Log.i(TAG, "showExpandView updateTimeOut");
        // Status is already 5000 here, so this posts a 5000 ms timeout.
        updateTimeOut();
        // Counts one daily use of the expanded view through the reporter.
        this.volumeTracker.reportSoundAssistDailyUse();
    }

    /**
     * Needs status 0 and at least one active player. Status turns 2000 before updateTimeOut, so
     * the button gets a 2000 ms timeout; its y uses the same formula as onFloatButtonLayoutChange.
     */
    public void showFloatButtonView() {
        Log.i(TAG, "showFloatButtonView mStatus " + this.status);
        if (this.status != 0) {
            return;
        }
        List list = this.apcList;
        if (list == null || list.isEmpty()) {
            return;
        }
        this.layoutParams = VolumeUtil.createOverlayParams(false);
        WindowManager.LayoutParams layoutParams = this.layoutParams;
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.x = 0;
        layoutParams.y = DensityUtils.dpToPx(this.context, ScreenMetrics.getScreenSize(this.context).y * this.positionRatio);
        this.layoutParams.format = 1;
        this.status = 2000;
        Animation makeInAnimation = AnimationUtils.makeInAnimation(this.context, true);
        makeInAnimation.setDuration(300L);
        makeInAnimation.setInterpolator(new EnterInterpolator());
        tryAddViewToWindow(this.floatButtonLayout, this.layoutParams);
        this.floatButton.startAnimation(makeInAnimation);
        Log.i(TAG, "showFloatButtonView updateTimeOut");
        updateTimeOut();
    }

    /**
     * Callbacks the expanded page view uses to report volume changes, activity that re-arms the
     * timeout, key adjustments and its own timeout.
     */
    public interface TimeoutListener {

        void onViewVolumeChange();

        void updateViewTimeOut();

        void adjustVolume(int streamType, int direction, int flags);

        void onViewTimeout();
    }

    /**
     * Base for pager columns; container, slider and iconView stay null until bindView inflates a
     * fresh layout and fills them.
     */
    public abstract class VolumeColumn {
        public View container;
        public SeekBar slider;
        public ImageView iconView;

        public abstract void bindView();
    }

    /**
     * Column for the music stream; its stream state is read at construction and again by refresh
     * after an audio device change.
     */
    public class MediaVolumeColumn extends VolumeColumn {
        private int muteIconRes;
        private int blueIconRes;
        private int normalIconRes;
        private ColorStateList normalTint;
        private int iconRes;
        private ColorStateList currentTint;
        /**
         * Slider units per stream index: 10 when the stream maximum equals the level count,
         * otherwise 100.
         */
        int sliderStep;
        int streamVolume;
        int sliderProgress;
        int maxStreamVolume;
        int minStreamVolume;

        public MediaVolumeColumn() {
            super();
            loadVolumeState();
        }

        static void refresh(MediaVolumeColumn mediaVolumeColumn) {
            mediaVolumeColumn.loadVolumeState();
        }

        private void loadVolumeState() {
            this.streamVolume = MediaVolumeController.this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            this.maxStreamVolume = MediaVolumeController.this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            this.minStreamVolume = MediaVolumeController.this.audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
            int streamLevelCount = MediaVolumeController.this.getStreamLevelCount(MediaVolumeController.this.context);
            // Example: with max and level count both 15, volume 7 gives progress 70 and step 10;
            // if they differ, the same volume gives 700 and step 100.
            this.sliderProgress = this.maxStreamVolume == streamLevelCount ? this.streamVolume * 10 : this.streamVolume * 100;
            this.sliderStep = this.maxStreamVolume == streamLevelCount ? 10 : 100;
        }

        /**
         * Skips a repeat of the current resource, so the icon animation does not restart on every
         * progress change.
         */
        private void setIconRes(int iconRes) {
            if (this.iconRes != iconRes) {
                this.iconView.setImageResource(iconRes);
                MediaVolumeController.this.startIconAnimation(this.iconView);
                this.iconRes = iconRes;
            }
        }

        @Override // com.miui.torrera.playervolume.MediaVolumeController.VolumeColumn
        public void bindView() {
            this.container = LayoutInflater.from(MediaVolumeController.this.context).inflate(R.layout.miui_volume_dialog_media_column, (ViewGroup) null, false);
            this.slider = this.container.findViewById(R.id.volume_column_slider);
            this.iconView = this.container.findViewById(R.id.volume_column_icon);
            this.normalTint = MediaVolumeController.this.context.getResources().getColorStateList(R.color.miui_volume_tint_dark);
            this.normalIconRes = R.drawable.ic_miui_volume_media;
            this.muteIconRes = R.drawable.ic_miui_volume_media_mute;
            this.blueIconRes = R.drawable.ic_miui_volume_media_blue;
            this.slider.setMin(0);
            int sliderMax = getSliderMax(MediaVolumeController.this.context);
            this.slider.setMax(sliderMax);
            this.slider.setProgress(this.sliderProgress, true);
            this.slider.setBackgroundResource(R.drawable.miui_volume_seekbar_backgroud_expand);
            int i = this.iconRes;
            if (i != 0) {
                this.iconView.setImageResource(i == this.normalIconRes ? this.muteIconRes : this.normalIconRes);
            }
            if (this.sliderProgress == 0) {
                updateIconAndTint(this.slider, this.sliderProgress);
            }
            updateIconAndTint(this.slider, this.sliderProgress);
            // Reacts only to user drags: the icon updates at once, the stream volume is set
            // through a uiHandler post, and the timeout is re-armed.
            this.slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override // android.widget.SeekBar.OnSeekBarChangeListener
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser) {
                        return;
                    }
                    MediaVolumeColumn.this.updateIconAndTint(seekBar, progress);
                    MediaVolumeController.this.uiHandler.post(() -> applyStreamVolume(progress));
                    Log.i(MediaVolumeController.TAG, "MediaVolumeColumn onProgressChanged updateTimeOut");
                    MediaVolumeController.this.updateTimeOut();
                }

                private void applyStreamVolume(int streamProgress) {
                    MediaVolumeController.this.setMediaStreamVolume(MediaVolumeColumn.this.sliderStep, streamProgress);
                }

                @Override // android.widget.SeekBar.OnSeekBarChangeListener
                public void onStartTrackingTouch(SeekBar seekBar) {
                    Log.d(MediaVolumeController.TAG, "MediaVolumeColumn onStartTrackingTouch");
                }

                @Override // android.widget.SeekBar.OnSeekBarChangeListener
                public void onStopTrackingTouch(SeekBar seekBar) {
                    Log.d(MediaVolumeController.TAG, "MediaVolumeColumn onStopTrackingTouch");
                }
            });
        }

        /**
         * Icon by fraction of the slider maximum: 0 uses normalIconRes, under 12% muteIconRes,
         * otherwise blueIconRes. Example: max 150, progress 15 (0.10) gives muteIconRes and 20
         * (0.133) gives blueIconRes. Below 12%, zero included, normalTint is applied, otherwise
         * the tint is cleared; it is reset only when it changes.
         */
        void updateIconAndTint(SeekBar seekBar, int progress) {
            if (progress == 0) {
                setIconRes(this.normalIconRes);
            } else if (progress > 0) {
                if ((float) progress / seekBar.getMax() < 0.12d) {
                    setIconRes(this.muteIconRes);
                } else {
                    setIconRes(this.blueIconRes);
                }
            }
            ColorStateList colorStateList = (progress / ((float) seekBar.getMax())) < 0.12d ? this.normalTint : null;
            if (this.currentTint != colorStateList) {
                this.currentTint = colorStateList;
                this.iconView.setImageTintList(colorStateList);
            }
        }

        /**
         * Converts a stream index to progress with the same 10 or 100 rule as loadVolumeState;
         * setProgress here is not from the user, so the seek listener ignores it. Uses the slider
         * created by bindView.
         */
        public void updateSlider(int index) {
            Log.i(MediaVolumeController.TAG, "updateSlider index " + index);
            int streamLevelCount = MediaVolumeController.this.getStreamLevelCount(MediaVolumeController.this.context);
            this.sliderProgress = this.maxStreamVolume == streamLevelCount ? index * 10 : index * 100;
            this.slider.setProgress(this.sliderProgress);
            updateIconAndTint(this.slider, this.sliderProgress);
        }
    }

    /**
     * Column for one active player; its icon and volume are loaded once when it is created.
     */
    public class AppVolumeColumn extends VolumeColumn {
        AudioPlaybackConfiguration playbackConfig;
        String packageName;
        Drawable appIcon;
        float appVolume;

        public AppVolumeColumn(AudioPlaybackConfiguration audioPlaybackConfiguration) {
            super();
            this.playbackConfig = audioPlaybackConfiguration;
            initData();
        }

        private Drawable loadAppIcon() {
            Drawable drawable = null;
            try {
                // Client uid comes from a reflected getClientUid. The icon is taken from the uid's
                // first package, and packageName is set from getNameForUid only when the uid has
                // packages; otherwise both stay null.
                int intValue = (Integer) this.playbackConfig.getClass().getMethod("getClientUid", new Class[0]).invoke(this.playbackConfig, new Object[0]);
                String[] packagesForUid = MediaVolumeController.this.packageManager.getPackagesForUid(intValue);
                String nameForUid = MediaVolumeController.this.packageManager.getNameForUid(intValue);
                if (packagesForUid != null && packagesForUid.length > 0) {
                    this.packageName = nameForUid;
                    try {
                        drawable = MediaVolumeController.this.packageManager.getApplicationIcon(packagesForUid[0]);
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.d(MediaVolumeController.TAG, "package not found " + e);
                    }
                }
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e2) {
                e2.printStackTrace();
            }
            return drawable;
        }

        /**
         * A saved database entry wins, with values above 1 divided by 100; otherwise the reflected
         * getPlayerVolume is asked, and any failure gives 0.
         */
        private float loadAppVolume() {
            float assistantVolume;
            CustomizedSoundDbMaster custSoundDbMaster = CustomizedSoundDbMaster.getInstance();
            if (custSoundDbMaster == null || !custSoundDbMaster.hasAssistantPackage(MediaVolumeController.this.context, this.packageName)) {
                try {
                    assistantVolume = (Float) MediaVolumeController.this.getPlayerVolumeMethod.invoke(MediaVolumeController.this.audioManager, this.packageName);
                } catch (IllegalAccessException | InvocationTargetException | NullPointerException e) {
                    e.printStackTrace();
                    assistantVolume = 0.0f;
                }
            } else {
                assistantVolume = custSoundDbMaster.getAssistantVolume(MediaVolumeController.this.context, this.packageName);
                if (assistantVolume > 1.0f) {
                    assistantVolume /= 100.0f;
                }
            }
            Log.d(MediaVolumeController.TAG, "get appVolume : " + assistantVolume);
            return assistantVolume;
        }

        private void initData() {
            Log.i(MediaVolumeController.TAG, "initAppVolumeData");
            this.appIcon = loadAppIcon();
            this.appVolume = loadAppVolume();
        }

        @Override // com.miui.torrera.playervolume.MediaVolumeController.VolumeColumn
        public void bindView() {
            this.container = LayoutInflater.from(MediaVolumeController.this.context).inflate(R.layout.miui_volume_dialog_app_column, (ViewGroup) null, false);
            this.iconView = this.container.findViewById(R.id.volume_column_icon);
            this.slider = this.container.findViewById(R.id.volume_column_slider);
            this.iconView.setImageDrawable(this.appIcon);
            // Slider range 0..1500 maps to volume 0..1; for example 0.4 starts at progress 600.
            this.slider.setMax(1500);
            SeekBar seekBar = this.slider;
            seekBar.setProgress((int) (this.appVolume * seekBar.getMax()), true);
            this.slider.setBackgroundResource(R.drawable.miui_volume_seekbar_backgroud_expand);
            this.slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override // android.widget.SeekBar.OnSeekBarChangeListener
                public void onStartTrackingTouch(SeekBar seekBar2) {
                }

                @Override // android.widget.SeekBar.OnSeekBarChangeListener
                public void onStopTrackingTouch(SeekBar seekBar2) {
                }

                @Override // android.widget.SeekBar.OnSeekBarChangeListener
                public void onProgressChanged(SeekBar seekBar2, int progress, boolean fromUser) {
                    if (!fromUser) {
                        return;
                    }
                    // Example: progress 600 of 1500 gives 0.4. The player volume is set at once by
                    // reflection, while saving it per package is posted to uiHandler.
                    float volume = (float) progress / seekBar2.getMax();
                    Log.d(MediaVolumeController.TAG, "AppVolumeColumn onProgressChanged progress: " + progress + ", volume: " + volume);
                    try {
                        MediaVolumeController.this.setPlayerVolumeMethod.invoke(MediaVolumeController.this.audioManager, AppVolumeColumn.this.playbackConfig, Float.valueOf(volume));
                    } catch (IllegalAccessException | InvocationTargetException | NullPointerException e) {
                        e.printStackTrace();
                    }
                    MediaVolumeController.this.uiHandler.post(() -> applyAppVolume(volume));
                    Log.i(MediaVolumeController.TAG, "AppVolumeColumn onProgressChanged updateTimeOut");
                    MediaVolumeController.this.updateTimeOut();
                }

                private void applyAppVolume(float volume) {
                    MediaVolumeController.this.savePackageVolume(AppVolumeColumn.this.packageName, volume);
                }
            });
        }
    }

    /**
     * A close-system-dialogs broadcast dismisses whichever overlay is showing through onTimeout.
     */
    protected class VolumeDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "VolumeDialogReceiver, onReceive() action : " + action + ", reason : " + intent.getStringExtra("reason"));
            if ("android.intent.action.CLOSE_SYSTEM_DIALOGS".equals(action)) {
                Log.i(MediaVolumeController.TAG, "VolumeDialogReceiver onReceive onTimeout");
                MediaVolumeController.this.onTimeout();
            }
        }
    }

    /**
     * Builds every page view in the constructor from the columns list; it clears pageIndicators
     * first so there is one indicator per page.
     */
    public class ExpandPageAdapter extends RecyclerView.Adapter {
        private Context context;
        private List pageViews = new ArrayList();

        ExpandPageAdapter(Context context) {
            MediaVolumeController.this.pageIndicators.clear();
            this.context = context;
            float columnMargin = this.context.getResources().getDimension(R.dimen.miui_volume_column_margin_horizontal_end_expanded);
            // Width of one column slot: column width plus its horizontal margin on both sides.
            float slotWidth = (this.context.getResources().getDimension(R.dimen.miui_volume_column_width_expanded) + (columnMargin * 2.0f));
            if (MediaVolumeController.this.columns.size() > 0) {
                // Three columns per page, five on fold devices.
                int columnsPerPage = 3;
                if (FoldDeviceUtils.isFoldDevice(this.context)) {
                    columnsPerPage = 5;
                }
                int pageCount = (int) Math.ceil((MediaVolumeController.this.columns.size() * 1.0f) / columnsPerPage);
                for (int page = 0; page < pageCount; page++) {
                    ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(this.context).inflate(R.layout.miui_volume_page_view, (ViewGroup) null, false);
                    // Every page holds columnsPerPage columns except the last, which holds the
                    // rest. Example: 7 columns at 3 per page gives a pageCount of 3, and the last
                    // page has 7 - 2 * 3 = 1 column.
                    int size = page < pageCount + (-1) ? columnsPerPage : MediaVolumeController.this.columns.size() - ((pageCount - 1) * columnsPerPage);
                    for (int slot = 0; slot < columnsPerPage; slot++) {
                        if (slot < size) {
                            VolumeColumn volumeColumn = (VolumeColumn) MediaVolumeController.this.columns.get((page * columnsPerPage) + slot);
                            volumeColumn.bindView();
                            // Only the very last column, when there are several pages, gets an end
                            // margin. It adds one slot width per empty slot on the last page.
                            // Example: 7 columns at 3 per page leaves column 6 alone, so
                            // childCount goes 0 to 2 and the margin is columnMargin plus two slot
                            // widths. A full last page adds none.
                            if (pageCount > 1 && (page * columnsPerPage) + slot == MediaVolumeController.this.columns.size() - 1) {
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) volumeColumn.container.findViewById(R.id.volume_column_slider).getLayoutParams();
                                int childCount = viewGroup.getChildCount();
                                float marginEnd = columnMargin;
                                while (true) {
                                    if (page + 1 != pageCount || childCount >= columnsPerPage - 1) {
                                        break;
                                    }
                                    marginEnd += slotWidth;
                                    childCount++;
                                }
                                layoutParams.setMarginEnd((int) marginEnd);
                                volumeColumn.container.findViewById(R.id.volume_column_slider).setLayoutParams(layoutParams);
                            }
                            viewGroup.addView(volumeColumn.container);
                        }
                    }
                    this.pageViews.add(viewGroup);
                    // One indicator per page, added in step with pageViews.
                    MediaVolumeController.this.pageIndicators.add((ImageView) LayoutInflater.from(this.context).inflate(R.layout.miui_volume_page_select, (ViewGroup) null, false));
                }
            }
        }

        /**
         * Each bind re-arms the timeout; the prebuilt page is detached from any earlier holder
         * before it is added to this one.
         */
        public void onBindViewHolder(ExpandPageViewHolder expandPageViewHolder, int position) {
            Log.i(MediaVolumeController.TAG, "ExpandPageAdapter onBindViewHolder updateTimeOut");
            MediaVolumeController.this.updateTimeOut();
            if (position < this.pageViews.size()) {
                View pageView = (View) this.pageViews.get(position);
                expandPageViewHolder.pageContainer.removeAllViews();
                ViewGroup parent = (ViewGroup) pageView.getParent();
                if (parent != null) {
                    parent.removeView(pageView);
                }
                expandPageViewHolder.pageContainer.addView(pageView);
            }
        }

        @Override
        public int getItemCount() {
            return this.pageViews.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            this.onBindViewHolder((ExpandPageViewHolder) holder, position);
        }

        @Override
        public ExpandPageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ExpandPageViewHolder(LayoutInflater.from(this.context).inflate(R.layout.miuix_volume_view_page_item, parent, false));
        }

        class ExpandPageViewHolder extends RecyclerView.ViewHolder {
            ViewGroup pageContainer;

            ExpandPageViewHolder(View view) {
                super(view);
                this.pageContainer = view.findViewById(R.id.volume_view_page_item);
                // Touches re-arm the timeout and return false so the click still arrives; a click
                // on the page container dismisses the overlay through onTimeout.
                this.pageContainer.setOnTouchListener((v, event) -> onPageTouch(v, event));
                this.pageContainer.setOnClickListener(this::onPageClick);
            }

            private boolean onPageTouch(View view, MotionEvent motionEvent) {
                Log.i(MediaVolumeController.TAG, "ExpandPageViewHolder onTouch updateTimeOut");
                MediaVolumeController.this.updateTimeOut();
                return false;
            }

            private void onPageClick(View view) {
                MediaVolumeController.this.onTimeout();
            }
        }
    }
}
