/*
 * Runs a floating volume dialog that shows the music stream slider and, on demand, expands into
 * pages of per-app volume sliders for apps that are actively playing media. Callers post show and
 * dismiss requests through the main-looper handler H, and init must run first because it builds
 * the dialog. showH checks for qualifying playback, queues column building on a worker
 * HandlerThread, and that thread posts DATA_PREPARED back so the expand button opens the panel at
 * once or after a wait. Slider drags post messages to WorkerHandler, which sets the music stream
 * volume or stores per-app volume in the database, and every touch restarts the auto-dismiss
 * timeout.
 */
package com.miui.torrera.playervolume;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.miui.torrera.R;
import com.miui.torrera.database.AssistantColumn;
import com.miui.torrera.database.CustomizedSoundDbMaster;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miuix.animation.Folme;
import miuix.animation.IStateStyle;
import miuix.animation.base.AnimConfig;
import miuix.animation.listener.TransitionListener;
import miuix.animation.property.IIntValueProperty;
import miuix.view.animation.QuadraticEaseOutInterpolator;

public class MiuiVolumeDialogImpl implements MiuiVolumeDialogView.CallBack {

    static final String TAG = "MiuiVolumeDialogImpl";
    /**
     * Columns per page in the expanded panel; initVolumePanelView pads the last page with
     * invisible placeholders up to this count.
     */
    private static final int PAGE_COLUMN_NUM = 3;
    /**
     * Auto-dismiss delays in milliseconds chosen by computeTimeoutH: waiting for column data gets
     * the longest, expanded the middle, collapsed the shortest.
     */
    private static final int TIME_OUT_WAITING = 10000;
    private static final int TIME_OUT_SHRINKED = 2000;
    private static final int TIME_OUT_EXPANDED = 5000;
    /**
     * Used by progressToDB and DBToProgress: a slider fraction p maps to db = (p - 1) * 50 and
     * gain = exp(db * 0.115129), so p = 0.5 gives db = -25 and gain ≈ 0.056.
     */
    private static final int MIN_DB = 50;
    private static final float PROGRESS_DB_CHANGE_NUM = 0.115129F;
    /**
     * Built on the worker thread by prepareColumnData and read on the main thread by
     * initVolumePanelView; the media column comes first, then one column per filtered playback
     * config.
     */
    private final List<VolumeColumnBase> mColumns = new ArrayList<>();

    /**
     * Bound to the main looper; every method ending in H is reached through it or from main-thread
     * callbacks.
     */
    final H mHandler = new H();

    protected final Context mContext;
    protected final AudioManager mAudioManager;
    final PackageManager mPackageManager;
    /**
     * Set in showVolumeDialogH and cleared in dismissDialog and initDialog; showH and
     * expandVolumePanel use it to ignore repeated or stale requests.
     */
    private boolean mShowing;
    boolean mExpanded;
    /**
     * Last flags passed to onVolumeChange; a nonzero value also triggers a media slider refresh
     * there.
     */
    int mFlags = 0;
    /**
     * Reset by prepareColumnDataAsync and set only when the latest AsyncDataRunnable reports back,
     * so the expand button never builds pages from a half-filled mColumns.
     */
    boolean mDataPrepared = false;
    /**
     * Set when expand is pressed before data is ready; it lengthens the timeout and makes
     * onColumnDataPrepared expand the panel on its own.
     */
    boolean mWaitingData = false;
    AnimConfig mAnimConfig = new AnimConfig().setEase(-2, 1f, 0.3f);

    private int mWindowType;
    AsyncDataThread mDataThread;
    /**
     * Runs on mDataThread's looper, so column building, stream volume writes and database writes
     * stay off the main thread.
     */
    protected Handler mWorkerHandler;
    protected CustomDialog mDialog;
    protected MiuiVolumeDialogView mDialogView;

    private Window mWindow;
    MediaVolumeColumn mMediaVC;
    private ViewGroup mExpandButton;
    protected PlayerVolumeScreenView mScreenView;

    /**
     * While collapsed, updateSlider only stores the progress value, so refreshing it here makes
     * the media column's initView start from the current stream volume.
     */
    private final View.OnClickListener mClickExpand = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDataPrepared) {
                Log.d(TAG, "data prepared ok, expand ...");
                // 打开扩展面板的时候设置当前的音量大小
                if (mMediaVC != null) {
                    mMediaVC.updateSlider(mAudioManager.getStreamVolume(
                            AudioManager.STREAM_MUSIC));
                }

                expandVolumePanel();
            } else {
                Log.d(TAG, "data not yet prepared, wait ...");
                waitForData();
            }
        }
    };

    /**
     * Registered in CustomDialog.onStart and unregistered in onStop, so close-system-dialog
     * broadcasts are only heard while the dialog is started.
     */
    protected IntentFilter mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    VolumeDialogReceiver mReceiver = new VolumeDialogReceiver();
    /**
     * Cleared by reportDailyUse and set again by DateChangeReceiver, so the first slider drag
     * after construction or after a date change sends one report.
     */
    boolean mNeedReportDailyUse = true;
    private IntentFilter mDateChangeFilter = new IntentFilter(Intent.ACTION_DATE_CHANGED);
    private DateChangeReceiver mDateChangeReceiver = new DateChangeReceiver();
    private HeadsetPlugReceiver mHeadsetPlugReceiver = new HeadsetPlugReceiver();

    MQSUtils mMQSUtils;
    private List<AudioPlaybackConfiguration> mApcList; // 过滤后的AudioPlaybackConfiguration, 用来生成音量面板
    /**
     * Filled reflectively by initMethod; if a lookup fails they stay null, app sliders then skip
     * setting volume, and getAppVolume returns full volume.
     */
    Method methodGetPlayerVol;
    Method methodSetPlayerVol;

    /**
     * Identity of the newest queued data job; results carried by DATA_PREPARED from any older job
     * are ignored.
     */
    AsyncDataRunnable mLastRunnable;

    /**
     * Starts the worker thread and registers the date and headset receivers right away; release
     * undoes these, while the dialog itself is only built by init.
     */
    public MiuiVolumeDialogImpl(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mPackageManager = mContext.getPackageManager();
        mDataThread = new AsyncDataThread();
        mDataThread.start();
        mWorkerHandler = new WorkerHandler(mDataThread.getLooper());
        mContext.registerReceiver(mDateChangeReceiver, mDateChangeFilter);
        mContext.registerReceiver(mHeadsetPlugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        mMQSUtils = new MQSUtils(mContext);
    }

    /**
     * Must be called before show, because showH and the window helpers dereference mDialog,
     * mWindow and mDialogView created here.
     */
    public void init(int windowType) {
        mWindowType = windowType;
        initDialog();
    }

    /**
     * Cached after the first full success; AppVolumeColumn calls this from every constructor, so
     * only the first call does the reflection. Failures are only logged.
     */
    protected void initMethod() {
        if (methodGetPlayerVol != null && methodSetPlayerVol != null) {
            return;
        }

        try {
            Class<?> cls = Class.forName("android.media.AudioManager");
            methodGetPlayerVol = cls.getMethod("getPlayerVolume", String.class);
            methodSetPlayerVol = cls.getMethod("setPlayerVolume",
                    AudioPlaybackConfiguration.class, float.class);
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "ClassNotFoundException ...");
        } catch (NoSuchMethodException e) {
            Log.d(TAG, "NoSuchMethodException ...");
        } catch (SecurityException e) {
            Log.d(TAG, "SecurityException ...");
        }
    }

    /**
     * A flags value of 0 skips the slider refresh. While collapsed the window flags and dim are
     * reapplied so they reflect the new mFlags.
     */
    public void onVolumeChange(int flags) {
        mFlags = flags;
        if (mMediaVC != null && flags != 0) {
            mMediaVC.updateSlider(mAudioManager.getStreamVolume(
                    AudioManager.STREAM_MUSIC));
        }

        if (!mExpanded) {
            updateDialogWindowH(false);
        }
    }

    /**
     * Rebuilds the dialog from scratch; a showing previous dialog is dismissed first so its window
     * is not left on screen.
     */
    private void initDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        mDialog = new CustomDialog(mContext);
        mWindow = mDialog.getWindow();
        // Window features must be requested before setContentView adds content, so this call has
        // to come before the layout is set.
        mWindow.requestFeature(Window.FEATURE_NO_TITLE);
        mShowing = false;
        mExpanded = false;
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setContentView(R.layout.miui_volume_dialog);

        setupWindowAttributes();
        // The trusted-overlay private flag is read reflectively; if the field is missing the flag
        // is 0 and adding it changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int trustedOverlayFlag = getTrustedOverlayFlag(mWindow.getAttributes());
            mWindow.addPrivateFlags(trustedOverlayFlag);
        }

        ViewGroup contentView = (ViewGroup) mDialog.findViewById(android.R.id.content);
        // Lets child views draw beyond the content bounds instead of being clipped.
        contentView.setClipChildren(false);

        mDialogView = (MiuiVolumeDialogView) mDialog.findViewById(R.id.volume_dialog);
        // Tablets get stable fullscreen layout with sticky immersive mode; other devices also use
        // def_system_ui_visibility to lay out behind the navigation bar and hide the status bar.
        mDialog.getWindow().getDecorView().setSystemUiVisibility(
                Util.isTablet()
                        ? (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                        : (def_system_ui_visibility
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        );
        ViewGroup parent = (ViewGroup) mDialogView.findViewById(R.id.volume_dialog_content);

        mDialogView.setCallBack(this);
        mScreenView = parent.findViewById(R.id.volume_dialog_columns);
        mExpandButton = mDialogView.findViewById(R.id.volume_music_more_layout);
        mExpandButton.setOnClickListener(mClickExpand);
        // Ties the Dialog window to the view's show and dismiss animations; on dismissal the pages
        // are dropped so the next expansion rebuilds them from fresh column data.
        mDialogView.setMotionCallback(new MiuiVolumeDialogMotion.Callback() {
            @Override
            public void onShow() {
                Log.i(TAG, "onShow isShowing:" + mDialog.isShowing());
                if (!mDialog.isShowing()) {
                    mDialog.show();
                }
            }

            @Override
            public void onDismiss() {
                Log.i(TAG, "onDismiss isShowing:" + mDialog.isShowing());
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }

                // 移除扩展面板的子View和相关资源
                if (mScreenView != null) {
                    mScreenView.removeAllScreens();
                    mScreenView.removeAllViews();
                }
            }

            @Override
            public void onStartBlurAnimation(float start, float end, int duration) {
                startBlurAnim(start, end, duration);
            }

            @Override
            public void onAnimatingChanged(boolean animating) {

            }
        });
    }

    protected void updateExpandedH(boolean expanded, boolean dismissing) {
        updateExpandedH(expanded, dismissing, false);
    }

    /**
     * Does nothing when the state is unchanged unless force is set. The window is updated before
     * the view, and the timeout is recomputed last because computeTimeoutH reads the new
     * mExpanded.
     */
    private void updateExpandedH(boolean expanded, final boolean dismissing, boolean force) {
        if (mExpanded == expanded && !force) {
            return;
        }
        mExpanded = expanded;
        if (Util.DEBUG) {
            Log.d(TAG, "updateExpandedH " + expanded);
        }
        updateDialogWindowH(dismissing);
        mDialogView.updateExpanded(expanded, !dismissing);
        rescheduleTimeoutH();
    }

    /**
     * The window covers the whole screen. FLAG_NOT_TOUCH_MODAL passes outside touches to windows
     * behind, and FLAG_WATCH_OUTSIDE_TOUCH still delivers ACTION_OUTSIDE, which
     * CustomDialog.onTouchEvent turns into a dismiss.
     */
    private void setupWindowAttributes() {
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.addFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        mWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.type = mWindowType;
        lp.extraFlags = 32768;
        lp.format = PixelFormat.TRANSLUCENT;
        lp.setTitle(MiuiVolumeDialogImpl.class.getSimpleName());
        lp.windowAnimations = -1;
        lp.gravity = Gravity.TOP | Gravity.END;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        mWindow.setAttributes(lp);
        mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    /**
     * Posting to H makes this callable from any thread; the real work happens in showH on the main
     * looper.
     */
    public void show(int reason) {
        mHandler.obtainMessage(H.SHOW, reason, 0).sendToTarget();
    }

    /**
     * Pending show and dismiss messages are dropped and the timeout restarted before the early
     * returns, so a repeated show while visible only extends the display time.
     */
    protected void showH(int reason) {
        mHandler.removeMessages(H.SHOW);
        mHandler.removeMessages(H.DISMISS);
        rescheduleTimeoutH();

        if (mShowing || mDialogView.isAnimating()) {
            return;
        }

        // Without at least one started media player from an app uid, nothing is shown.
        if (!hasMusicList()) {
            return;
        }

        // Column data starts building now so it is likely ready by the time the user presses
        // expand.
        prepareColumnDataAsync();

        showVolumeDialogH(reason);
    }

    /**
     * Posts a DISMISS carrying reason 3 after the state-dependent delay; any earlier pending
     * DISMISS is removed first, so only one countdown runs.
     */
    protected void rescheduleTimeoutH() {
        mHandler.removeMessages(H.DISMISS);
        final int timeout = computeTimeoutH();
        mHandler.sendMessageDelayed(mHandler.obtainMessage(
                H.DISMISS, 3, 0), timeout);
        Log.i(TAG, "rescheduleTimeout " + timeout + " mActiveStream:");
    }

    /**
     * Expanded takes precedence: an expanded panel gets 5000 ms even if mWaitingData is still set.
     */
    private int computeTimeoutH() {
        if (mExpanded) {
            return TIME_OUT_EXPANDED;
        }

        if (mWaitingData) {
            return TIME_OUT_WAITING;
        }

        return TIME_OUT_SHRINKED;
    }

    public void dismiss(int reason) {
        mHandler.obtainMessage(H.DISMISS, reason, 0).sendToTarget();
    }

    private static final int def_system_ui_visibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

    /**
     * Marks the dialog showing before the view animation starts; the Dialog itself is shown from
     * the motion callback's onShow.
     */
    public void showVolumeDialogH(int reason) {
        mShowing = true;
        mDialogView.showH();
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Log.d(TAG, "showVolumeDialogH reason:" + reason);
    }

    /**
     * The panel collapses only after the view's dismiss animation finishes, and it passes
     * dismissing so the dim falls back to the collapsed amount.
     */
    protected void dismissDialog(int reason) {
        mShowing = false;
        Log.i(TAG, "Final dismiss! mActiveStream: reason:" + reason);
        mDialogView.dismissH(new Runnable() {
            @Override
            public void run() {
                updateExpandedH(false, true);
            }
        });
    }

    /**
     * Requests that arrive mid-animation are dropped rather than queued. The guard after the
     * removals stops a second dismiss once the dialog is already hidden.
     */
    protected void dismissH(int reason) {
        if (mDialogView.isAnimating()) {
            Log.i(TAG, "Dialog is animating!");
            return;
        }

        mHandler.removeMessages(H.DISMISS);
        mHandler.removeMessages(H.SHOW);
        if (!mShowing && !mDialog.isShowing()) {
            return;
        }

        dismissDialog(reason);
    }

    /**
     * While expanded the window becomes focusable, dims and blurs behind, and starts a 400 ms blur
     * animation from 0 to 1. While collapsed it is not focusable, has no blur, and dims only if
     * the collapsed dim fraction is above 0.
     */
    private void updateDialogWindowH(boolean dismissing) {
        if (mExpanded) {
            if (mFlags != 0) {
                mWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            } else {
                mWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        } else {
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        float alphaBehindCollapsed = mContext.getResources().getFraction(R.fraction.miui_volume_dim_behind_collapsed, 1, 1);
        float alphaBehindExpanded = mContext.getResources().getFraction(R.fraction.miui_volume_dim_behind_expanded, 1, 1);
        if (!mExpanded && !(alphaBehindCollapsed > 0f)) {
            mWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        if (mExpanded) {
            mWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            startBlurAnim(0, 1, 400);
        } else {
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            mWindow.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        }

        // While dismissing, the collapsed dim amount is used even if mExpanded is still true.
        mWindow.setDimAmount(mExpanded && !dismissing ? alphaBehindExpanded : alphaBehindCollapsed);
    }

    private static final Interpolator QUART_EASE_OUT = new QuadraticEaseOutInterpolator();

    /**
     * Animates a blur ratio from start to end. Each frame either writes blurRatio into the root
     * view's layout params through WindowManagerGlobal or, when that field is absent, sets an
     * opaque background and a blur radius on the window by reflection.
     */
    void startBlurAnim(float start, float end, int duration) {
        ValueAnimator blurAnim = ValueAnimator.ofFloat(start, end);
        blurAnim.addUpdateListener(animation -> {
            try {
                float blurRatio = (float) animation.getAnimatedValue();
                View view = mDialogView.getRootView();
                if (view != null && view.getLayoutParams() instanceof WindowManager.LayoutParams) {
                    WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
                    lp.privateFlags = lp.privateFlags | 4;
                    WindowManagerGlobal instance = WindowManagerGlobal.getInstance();
                    // Evaluated on every animation frame, so the reflective field scan runs once
                    // per frame.
                    if (isBlurRatioFieldExist()) {
                        lp.blurRatio = blurRatio;
                        instance.updateViewLayout(view, lp);
                    } else {
                        mWindow.setBackgroundDrawable(
                                new ColorDrawable(mContext.getColor(R.color.window_background)));
                        Window.class.getMethod("setBackgroundBlurRadius", int.class)
                                .invoke(mWindow, Util.blurRadiusOfRatio(blurRatio));
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "updateBlurRatio error.", e);
            }
        });
        blurAnim.setDuration(duration);
        blurAnim.setInterpolator(QUART_EASE_OUT);
        blurAnim.start();
    }

    /**
     * Scans the declared fields of WindowManager.LayoutParams by name and returns false if the
     * class cannot be loaded.
     */
    boolean isBlurRatioFieldExist() {
        boolean isValid = false;
        try {
            Class clz = Class.forName("android.view.WindowManager$LayoutParams");
            for (Field f : clz.getDeclaredFields()) {
                if ("blurRatio".equals(f.getName())) {
                    isValid = true;
                    break;
                }
            }
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "get blur ratio exception: ", e);
        }
        return isValid;
    }

    /**
     * Runs the same filter as prepareColumnData but keeps nothing; a null or empty result means
     * there is nothing to show.
     */
    private boolean hasMusicList() {
        final List<AudioPlaybackConfiguration> configs = filterApcList();

        if (configs == null || configs.size() == 0) {
            Log.d(TAG, "empty mApcList ...");
            return false;
        }

        return true;
    }

    /**
     * Removing the previous runnable cancels it only if it has not started yet; a job already
     * running still finishes, but onColumnDataPrepared rejects its result because it is no longer
     * mLastRunnable.
     */
    public void prepareColumnDataAsync() {
        mDataPrepared = false;

        mWorkerHandler.removeCallbacks(mLastRunnable);
        mLastRunnable = new AsyncDataRunnable();
        mWorkerHandler.post(mLastRunnable);
    }

    /**
     * Runs on the worker thread. On an empty or null result it returns early and leaves the
     * previous mColumns and mMediaVC untouched, although DATA_PREPARED is still posted afterwards.
     */
    public void prepareColumnData() {
        mApcList = filterApcList();

        if (mApcList == null || mApcList.isEmpty()) {
            Log.d(TAG, "empty mApcList ...");
            return;
        }

        mColumns.clear();

        // add media volume column
        mMediaVC = new MediaVolumeColumn();
        mColumns.add(mMediaVC);

        // add app volume column
        int size = mApcList.size();
        for (int i = 0; i < size; i++) {
            AppVolumeColumn appVolumeColumn = new AppVolumeColumn(mApcList.get(i));
            mColumns.add(appVolumeColumn);
        }
    }

    /**
     * The timeout is recomputed with mWaitingData set, which gives the 10000 ms delay while the
     * panel is still collapsed.
     */
    protected void waitForData() {
        mWaitingData = true;
        // column data not prepared now, wait for it ...
        rescheduleTimeoutH();
        Log.d(TAG, "column data not prepared ...");
    }

    /**
     * Called on the main thread with the runnable that produced the data; a mismatch means a newer
     * job was queued since, so its later message will decide.
     */
    protected void onColumnDataPrepared(Object runnable) {
        if (runnable != mLastRunnable) {
            Log.d(TAG, "onColumnDataPrepared(), not the latest runnable ...");
            return;
        }
        mDataPrepared = true;
        if (mWaitingData) {
            mWaitingData = false;
            expandVolumePanel();
        }
    }

    /**
     * Skips when already expanded, not showing or animating, so a late DATA_PREPARED after a
     * dismiss does not open the panel.
     */
    protected void expandVolumePanel() {
        if (mExpanded || !mShowing || mDialogView.isAnimating()) {
            return;
        }

        initVolumePanelView();
        // The guard above ensures mExpanded is false here, so this always requests expansion.
        updateExpandedH(!mExpanded, false);
    }

    /**
     * Rebuilds every page from mColumns. Example: 7 columns give ceil(7 / 3.0) = 3 pages, the
     * first two hold 3 real columns and the last holds 7 - 2 * 3 = 1 real column plus 2 invisible
     * placeholders.
     */
    private void initVolumePanelView() {
        mScreenView.removeAllScreens();
        // The float division makes ceil round up a partial page; integer division would drop it.
        int pageCount = (int) Math.ceil(mColumns.size() / (PAGE_COLUMN_NUM * 1.0f));
        for (int i = 0; i < pageCount; ++i) {

            ViewGroup pageContainer = (ViewGroup) LayoutInflater.from(mContext).inflate(
                    R.layout.miui_volume_page_view, null, false);

            int columnCount = (i < pageCount - 1) ? PAGE_COLUMN_NUM : (mColumns.size() - (pageCount - 1) * PAGE_COLUMN_NUM);

            for (int j = 0; j < PAGE_COLUMN_NUM; ++j) {
                View column;
                if (j < columnCount) {
                    // Page i, slot j maps to column index i * 3 + j; initView is called here, on
                    // the main thread, because the views are created there.
                    VolumeColumnBase columnBase = mColumns.get(i * PAGE_COLUMN_NUM + j);
                    columnBase.initView();
                    column = columnBase.container;

                    pageContainer.addView(column);
                } else {
                    // Placeholders are invisible and not clickable but still take up a slot, so
                    // every page has the same number of children.
                    column = LayoutInflater.from(mContext).inflate(R.layout.miui_volume_dialog_app_column, null, false);
                    column.setClickable(false);
                    column.setAlpha(0f);
                    pageContainer.addView(column);
                }
            }

            ViewGroup.LayoutParams pageLP = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mScreenView.addView(pageContainer, mScreenView.getScreenCount(), pageLP);
        }

        setScreenViewIndicator(pageCount);

        // Each rebuild starts on the first page.
        mScreenView.setCurrentScreen(0);
    }

    /**
     * The page indicator sits at the bottom center and is only visible when there is more than one
     * page.
     */
    private void setScreenViewIndicator(int pageCount) {
        FrameLayout.LayoutParams barLP = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        barLP.gravity = Gravity.BOTTOM | Gravity.CENTER;

        // 修改indicator
        mScreenView.setSeekBarPosition(barLP);
        if (pageCount > 1) {
            mScreenView.setIndicatorBarVisibility(View.VISIBLE);
        } else {
            mScreenView.setIndicatorBarVisibility(View.INVISIBLE);
        }
    }

    /**
     * Keeps started players from app uids whose usage is media or whose volume stream is music.
     * Only one config per uid is kept, the last one seen, and the result order follows the HashMap
     * rather than the system's list order.
     */
    private List<AudioPlaybackConfiguration> filterApcList() {

        final List<AudioPlaybackConfiguration> configs = mAudioManager.getActivePlaybackConfigurations();

        if (configs == null || configs.size() == 0) {
            Log.d(TAG, "empty mAllApcList ...");
            // The original null or empty list is returned as is; callers check for both.
            return configs;
        }

        // 过滤同一个uid的apc, 只添加一条
        Map<Integer, AudioPlaybackConfiguration> map = new HashMap<>();
        for (AudioPlaybackConfiguration config : configs) {
            int uid = config.getClientUid();

            // Uids below the first application uid belong to system processes and get no column.
            if (uid < Process.FIRST_APPLICATION_UID) {
                continue;
            }

            if (config.getPlayerState() == AudioPlaybackConfiguration.PLAYER_STATE_STARTED) {

                if (config.getAudioAttributes().getUsage() == AudioAttributes.USAGE_MEDIA ||
                        config.getAudioAttributes().getVolumeControlStream() == AudioManager.STREAM_MUSIC) {
                    map.put(uid, config);
                }
            }
        }

        return new ArrayList<>(map.values());
    }

    /**
     * Any touch on the dialog view restarts the auto-dismiss countdown.
     */
    @Override
    public void onTouchEvent() {
        rescheduleTimeoutH();
    }

    @Override
    public void onTouch() {
        rescheduleTimeoutH();
    }

    /**
     * quit drops messages still queued on the worker looper; mWorkerHandler keeps its reference to
     * that looper.
     */
    private void releaseDataThread() {
        if (mDataThread != null) {
            mDataThread.quit();
            mDataThread = null;
        }
    }

    /**
     * mReceiver is not touched here because CustomDialog.onStop unregisters it.
     */
    public void release() {
        releaseDataThread();
        mContext.unregisterReceiver(mDateChangeReceiver);
        mContext.unregisterReceiver(mHeadsetPlugReceiver);
    }

    /**
     * Runs on the worker thread. The gain is stored as an int percentage, so 0.056 becomes 5; an
     * update is tried first and a row is inserted only when no row matched the package name.
     */
    protected void setAppVolumeToDatabase(Message msg) {
        Bundle bundle = msg.getData();

        if (bundle == null) {
            return;
        }

        // When the bundle has no package name, it falls back to a fixed placeholder string so the
        // query always has an argument.
        String pkgName = bundle.getString("pkg_name", "invalid_pkg");
        float volume = bundle.getFloat("volume", 1.0f);

        Log.d(TAG, "setAppVolumeToDatabase(), packageName : " + pkgName + ", volume : " + volume);

        ContentValues cv = new ContentValues();
        cv.put(AssistantColumn.PACKAGE_NAME, pkgName);
        cv.put(AssistantColumn.VOLUME, (int) (100 * volume));

        int row = CustomizedSoundDbMaster.getInstance().updateAssistant(
                mContext, cv, AssistantColumn.PACKAGE_NAME + " = ?",
                new String[]{pkgName}
        );

        if (row == 0) {
            CustomizedSoundDbMaster.getInstance().insertAssistantItem(mContext, cv);
            Log.d(TAG, "new insert, packageName : " + pkgName);
        }
    }

    /**
     * Maps slider progress out of 1500 to a stream index: 150 steps when maxVolume is 150,
     * otherwise 15. Example with 15: progress 750 gives (int)(0.5 * 14) + 1 = 8, 1500 gives 15,
     * and 0 gives 0. Any progress above 0 maps to at least 1.
     */
    private int getMusicVolmeValue(int maxVolume, int progress) {
        int progressMax = AppVolumeColumn.PROGRESS_MAX;
        if (maxVolume == 150) progressMax = progressMax / 10;
        else progressMax = progressMax / 100;
        int value;
        if (progress == 0) value = 0;
        else if (progress == AppVolumeColumn.PROGRESS_MAX) value = progressMax;
        else value = (int) (progress / (float) AppVolumeColumn.PROGRESS_MAX * (progressMax - 1)) + 1;
        return value;
    }

    /**
     * Runs on the worker thread and writes the stream only when the computed index differs, with
     * flags 0 so no system UI is raised.
     */
    protected void setMusicVolume(Message msg) {
        final Bundle bundle = msg.getData();
        if (bundle == null) {
            return;
        }

        int seekbarProgress = bundle.getInt("current_seekbar_progress", 0);
        int maxMediaVolume = bundle.getInt("max_media_volume", 150);

        int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int target = getMusicVolmeValue(maxMediaVolume, seekbarProgress);

        if (target != current) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0);
        }
    }

    /**
     * Starts DotService with key type 1 and clears the flag so later drags on the same date do not
     * report again.
     */
    protected void reportDailyUse() {
        Intent intent = new Intent(mContext, DotService.class);
        intent.putExtra("key_type", 1);
        mContext.startService(intent);
        mNeedReportDailyUse = false;
    }

    /**
     * Drives a column's SeekBar from Folme's animated value and tracks whether an animation is
     * running. The weak reference keeps the animation listener from keeping a discarded column
     * alive.
     */
    protected static class FolmeAnimationListener extends TransitionListener {
        private final WeakReference<VolumeColumnBase> mColumn;

        FolmeAnimationListener(VolumeColumnBase column) {
            mColumn = new WeakReference<>(column);
        }

        @Override
        public void onUpdate(Object target, IIntValueProperty property, int value, float velocity,
                             boolean fromUpdate) {
            if (mColumn.get() != null) {
                mColumn.get().slider.setProgress(value);
            }
        }

        @Override
        public void onBegin(Object target) {
            if (mColumn.get() != null) {
                mColumn.get().isFolmeRunning = true;
            }
        }

        @Override
        public void onComplete(Object target) {
            if (mColumn.get() != null) {
                mColumn.get().isFolmeRunning = false;
            }
        }

        @Override
        public void onCancel(Object target) {
            if (mColumn.get() != null) {
                mColumn.get().isFolmeRunning = false;
            }
        }
    }

    /**
     * Handles SET_APP_VOLUME and SET_MEDIA_VOLUME on the data thread; the string keys here match
     * the literals that setAppVolumeToDatabase and setMusicVolume read back, so changing one means
     * changing both.
     */
    class WorkerHandler extends Handler {

        static final String PACKAGE_NAME = "pkg_name";
        static final String VOLUME = "volume";
        public static final int SET_APP_VOLUME = 1;
        public static final int SET_MEDIA_VOLUME = 2;
        public static final String CURRENT_SEEKBAR_PROGRESS = "current_seekbar_progress";
        public static final String MAX_MEDIA_VOLUME = "max_media_volume";

        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SET_APP_VOLUME:
                    Log.d(TAG, "WorkerHandler, SET_APP_VOLUME ...");
                    setAppVolumeToDatabase(msg);
                    break;
                case SET_MEDIA_VOLUME:
                    setMusicVolume(msg);
                    break;
            }
        }
    }

    /**
     * The view fields stay null until initView runs on the main thread; subclasses read their data
     * in the constructor on the worker thread.
     */
    public abstract class VolumeColumnBase {

        public View container;
        public ImageView icon;
        public SeekBar slider;
        public IStateStyle folmeAnim;
        public boolean isFolmeRunning;

        public abstract void initView();
    }

    /**
     * Constructed on the worker thread, where the icon and current player volume are fetched, so
     * initView only builds views.
     */
    public class AppVolumeColumn extends VolumeColumnBase {
        AudioPlaybackConfiguration apc;
        String packageName;
        float playerVolume;
        Drawable iconDrawable;
        /**
         * Slider range shared by the app and media columns; getMusicVolmeValue and the media
         * progress scaling assume this range.
         */
        static final int PROGRESS_MAX = 1500;

        public AppVolumeColumn(AudioPlaybackConfiguration config) {
            this.apc = config;
            initMethod();
            initAppVolumeData();
        }

        private void initAppVolumeData() {
            iconDrawable = getAppIcon();
            playerVolume = getAppVolume();
        }

        /**
         * playerVolume is a slider fraction from DBToProgress, so 0.5 puts the slider at 750 of
         * 1500; the Folme value is set to the same number so later animations start from there.
         */
        @Override
        public void initView() {
            container = LayoutInflater.from(mContext).inflate(
                    R.layout.miui_volume_dialog_app_column, null, false);
            icon = (ImageView) container.findViewById(R.id.volume_column_icon);
            slider = (SeekBar) container.findViewById(R.id.volume_column_slider);
            folmeAnim = createFolmeAnimator(this);

            // 设置icon和slider初始值
            icon.setImageDrawable(iconDrawable);
            slider.setMax(PROGRESS_MAX);
            slider.setProgress((int) (playerVolume * slider.getMax()), true);
            folmeAnim.setTo((int) (playerVolume * slider.getMax()));
            slider.setBackgroundResource(R.drawable.miui_volume_seekbar_backgroud_expand);

            // 设置slider SeekBar监听
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser) {
                        return;
                    }

                    // Only user drags get through; the animation's listener then moves the slider
                    // toward the new progress.
                    folmeAnim.to(progress);
                    if (methodSetPlayerVol != null) {
                        float vol = (float) progress;
                        try {
                            // The progress fraction is turned into a gain, for example 750 / 1500
                            // = 0.5 gives about 0.056, before it is applied to this player.
                            float fVol = vol / (float) seekBar.getMax();
                            fVol = progressToDB(fVol);
                            methodSetPlayerVol.invoke(mAudioManager, apc, fVol);
                            // save app volume to database
                            Message msg = mWorkerHandler.obtainMessage(
                                    WorkerHandler.SET_APP_VOLUME);
                            Bundle bundle = new Bundle();
                            bundle.putString(WorkerHandler.PACKAGE_NAME, packageName);
                            bundle.putFloat(WorkerHandler.VOLUME, fVol);
                            msg.setData(bundle);
                            msg.sendToTarget();
                        } catch (IllegalAccessException e) {
                            Log.d(TAG, "IllegalAccessException ... ");
                        } catch (IllegalArgumentException e) {
                            Log.d(TAG, "IllegalArgumentException ... ");
                        } catch (InvocationTargetException e) {
                            Log.d(TAG, "InvocationTargetException ... ");
                        }
                    }

                    if (mNeedReportDailyUse) {
                        reportDailyUse();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    Log.d(TAG, "AppVolumeColumn onStartTrackingTouch");
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    Log.d(TAG, "AppVolumeColumn onStopTrackingTouch");
                }
            });
        }

        /**
         * Uses the first package of the client uid for the icon. packageName comes from
         * getNameForUid and is set only when the uid has packages; otherwise it stays null and the
         * icon is null.
         */
        private Drawable getAppIcon() {
            Drawable iconDrawable = null;

            String[] packageNames = mPackageManager.getPackagesForUid(apc.getClientUid());
            String name = mPackageManager.getNameForUid(apc.getClientUid());

            if (packageNames == null || packageNames.length <= 0) {
                return iconDrawable;
            }

            packageName = name;

            try {
                iconDrawable = mPackageManager.getApplicationIcon(packageNames[0]);
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(TAG, "package not found ...");
            }

            return iconDrawable;
        }

        /**
         * Defaults to 1.0, a full slider, when the reflective getter is unavailable or fails.
         * DBToProgress inverts progressToDB, so a stored gain of about 0.056 comes back as about
         * 0.5.
         */
        private float getAppVolume() {
            float volume = 1.0f;

            if (methodGetPlayerVol != null) {
                try {
                    volume = (Float) methodGetPlayerVol.invoke(mAudioManager, packageName);
                    volume = DBToProgress(volume);
                    Log.d(TAG, "get appVolume : " + volume);
                } catch (IllegalAccessException e) {
                    Log.d(TAG, "IllegalAccessException ... ");
                } catch (IllegalArgumentException e) {
                    Log.d(TAG, "IllegalArgumentException ... ");
                } catch (InvocationTargetException e) {
                    Log.d(TAG, "InvocationTargetException ... ");
                }
            }

            return volume;
        }

    }

    /**
     * Shows the music stream in the same 1500-step range as the app sliders and writes changes
     * back through WorkerHandler.SET_MEDIA_VOLUME.
     */
    public class MediaVolumeColumn extends VolumeColumnBase {

        int currMediaVolume;
        int minMediaVolume;
        int maxMediaVolume;
        int progress;

        private static final int PROGRESS_MIN = 0;
        private int mDrawableMute;
        private int mDrawableUnmute;
        private int mCurrDrawable;
        private ColorStateList mCurrIconTint;
        private ColorStateList mIconTintDark;

        public MediaVolumeColumn() {
            initMediaVolumeData();
        }

        /**
         * Runs on the worker thread when the column list is built. The index is scaled to the
         * 1500-step slider, times 10 for a 150-step stream and times 100 otherwise, so 8 of 15
         * becomes 800.
         */
        private void initMediaVolumeData() {
            currMediaVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxMediaVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            minMediaVolume = mAudioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
            progress = (maxMediaVolume == 150) ? currMediaVolume * 10 : currMediaVolume * 100;
        }

        /**
         * Each call counts as a daily use and rebuilds the views from the stored progress, which
         * updateSlider may have changed while collapsed.
         */
        @Override
        public void initView() {
            mMQSUtils.reportSoundAssistDailyUse();
            container = LayoutInflater.from(mContext).inflate(
                    R.layout.miui_volume_dialog_media_column, null, false);

            slider = (SeekBar) container.findViewById(R.id.volume_column_slider);
            icon = container.findViewById(R.id.volume_column_icon);

            mIconTintDark = mContext.getResources().getColorStateList(R.color.miui_volume_tint_dark);
            mDrawableUnmute = R.drawable.ic_miui_volume_media;
            mDrawableMute = R.drawable.ic_miui_volume_media_mute;

            folmeAnim = createFolmeAnimator(this);

            slider.setMin(PROGRESS_MIN);
            slider.setMax(AppVolumeColumn.PROGRESS_MAX);
            slider.setProgress(progress, true);
            slider.setBackgroundResource(R.drawable.miui_volume_seekbar_backgroud_expand);
            folmeAnim.setTo(progress);
            if (mCurrDrawable != 0) {
                // update icon to mute or unmute
                icon.setImageResource(mCurrDrawable == mDrawableUnmute ? mDrawableMute : mDrawableUnmute);
            }

            if (progress == PROGRESS_MIN) {
                updateIcon(slider, progress);
            }
            updateIcon(slider, progress);

            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser) {
                        return;
                    }

                    updateIcon(seekBar, progress);

                    // 设置seekbar的进度到folme动画, 触发动画
                    folmeAnim.to(progress);

                    // 保存用户设置的音量
                    Message msg = mWorkerHandler.obtainMessage(WorkerHandler.SET_MEDIA_VOLUME);
                    // The stream write goes to the worker thread with maxMediaVolume, so
                    // getMusicVolmeValue can map the progress back to the same step count.
                    Bundle bundle = new Bundle();
                    bundle.putInt(WorkerHandler.CURRENT_SEEKBAR_PROGRESS, progress);
                    bundle.putInt(WorkerHandler.MAX_MEDIA_VOLUME, maxMediaVolume);
                    msg.setData(bundle);
                    mWorkerHandler.sendMessage(msg);

                    if (mNeedReportDailyUse) {
                        reportDailyUse();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    Log.d(TAG, "MediaVolumeColumn onStartTrackingTouch");
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    Log.d(TAG, "MediaVolumeColumn onStopTrackingTouch");
                }
            });
        }

        /**
         * The drawable is swapped, with its animation started, only when progress crosses between
         * 0 and above 0: progress 0 shows mDrawableUnmute, and any higher value shows
         * mDrawableMute. Below 12% of the max, for example under 180 of 1500, the dark tint is
         * applied; the tint is reset only when the chosen reference changes.
         */
        void updateIcon(SeekBar seekBar, int progress) {
            if (progress == PROGRESS_MIN && mCurrDrawable != mDrawableUnmute) {
                icon.setImageResource(mDrawableUnmute);
                startIconAnimation(icon);
                mCurrDrawable = mDrawableUnmute;
            } else if (progress > PROGRESS_MIN && mCurrDrawable != mDrawableMute) {
                icon.setImageResource(mDrawableMute);
                startIconAnimation(icon);
                mCurrDrawable = mDrawableMute;
            }

            ColorStateList tint = ((float) progress / (float) seekBar.getMax()) < 0.12
                    ? mIconTintDark
                    : null;
            if (mCurrIconTint != tint) {
                mCurrIconTint = tint;
                icon.setImageTintList(mCurrIconTint);
            }
        }

        /**
         * Always stores the scaled progress, but moves the views only while expanded; when
         * collapsed the stored value is picked up by the next initView.
         */
        public void updateSlider(int volume) {

            progress = (maxMediaVolume == 150) ? volume * 10 : volume * 100;
            if (mExpanded) {
                folmeAnim.to(progress, mAnimConfig);
                slider.setProgress(progress);
                updateIcon(slider, progress);
            }
        }

        /**
         * Takes an already scaled progress and, unlike updateSlider, leaves the stored progress
         * field unchanged; the views are touched only while expanded.
         */
        public void updateSliderProcess(int process) {

            if (mExpanded) {
                folmeAnim.to(process, mAnimConfig);
                slider.setProgress(process);
                updateIcon(slider, process);
            }
        }
    }

    /**
     * Maps the close reason to a dismiss code: 9 for the home key, 10 for recent apps, and 0
     * otherwise. It is registered without a handler, so it runs on the main thread and can call
     * dismissH directly.
     */
    protected class VolumeDialogReceiver extends BroadcastReceiver {
        private static final String CLOSE_REASON = "reason";
        private static final String REASON_HOME_KEY = "homekey";
        private static final String REASON_RECENT_KEY = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String reason = intent.getStringExtra(CLOSE_REASON);
            Log.d(TAG, "VolumeDialogReceiver, onReceive() action : " + action + ", reason : " + reason);
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                if (REASON_HOME_KEY.equals(reason)) {

                    dismissH(9);
                } else if (REASON_RECENT_KEY.equals(reason)) {

                    dismissH(10);
                } else {

                    dismissH(0);
                }
            }
        }

    }

    protected class DateChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_DATE_CHANGED.equals(intent.getAction())) {
                Log.d(TAG, "onReceive(), action : " + Intent.ACTION_DATE_CHANGED);
                mNeedReportDailyUse = true;
            }
        }
    }

    /**
     * A headset change can change the music stream volume, so the media slider is set again from
     * the current index, scaled the same way as in initMediaVolumeData.
     */
    protected class HeadsetPlugReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG) && mMediaVC != null) {
                int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int process = (mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) == 150)
                        ? streamVolume * 10
                        : streamVolume * 100;
                mMediaVC.updateSliderProcess(process);
            }
        }
    }

    /**
     * Passes itself as the message object so onColumnDataPrepared can check whether it is still
     * the latest job.
     */
    public class AsyncDataRunnable implements Runnable {

        @Override
        public void run() {

            prepareColumnData();
            mHandler.obtainMessage(H.DATA_PREPARED, this).sendToTarget();
        }
    }

    private class AsyncDataThread extends HandlerThread {

        public AsyncDataThread() {
            super("async data thread");
        }
    }

    /**
     * Registers the close-dialogs receiver for as long as the dialog is started; isRegister keeps
     * onStop from unregistering a receiver that was never registered.
     */
    public final class CustomDialog extends Dialog {

        boolean isRegister = false;

        public CustomDialog(Context context) {
            super(context, R.style.Theme_MiuiVolumeDialog);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {

            return super.dispatchTouchEvent(ev);
        }

        @Override
        protected void onStart() {
            super.onStart();
            isRegister = true;
            mContext.registerReceiver(mReceiver, mFilter);
        }

        @Override
        protected void onStop() {
            super.onStop();
            if (isRegister) {
                mContext.unregisterReceiver(mReceiver);
            }
            isRegister = false;
            Log.d(TAG, "onStop animating=" + mDialogView.isAnimating());
        }

        /**
         * A touch outside the window or a press on the dialog's own area dismisses with reason 1
         * and consumes it; any other touch event only restarts the timeout.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (isShowing()) {
                if ((event.getAction() == MotionEvent.ACTION_OUTSIDE)
                        || (event.getAction() == MotionEvent.ACTION_DOWN)) {
                    dismissH(1);
                    return true;
                } else {
                    rescheduleTimeoutH();
                }
            }

            return false;
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {

            return super.dispatchPopulateAccessibilityEvent(event);
        }

        /**
         * Back and Home are consumed on both down and up, and dismiss with reason 7 on up. Volume
         * keys adjust the music stream by one step on key down and are consumed on both edges, so
         * they do not reach the default handling.
         */
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                    || event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    dismissH(7);
                }
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
                    || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    boolean isUp = event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP;
                    mAudioManager.adjustStreamVolume(
                            AudioManager.STREAM_MUSIC, isUp ? 1 : -1, AudioManager.FLAG_FROM_KEY);
                }
                return true;
            }

            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Runs on the main looper and routes SHOW, DISMISS and DATA_PREPARED; the message's arg1
     * carries the reason code and obj carries the finished runnable.
     */
    final class H extends Handler {
        private static final int SHOW = 1;
        private static final int DISMISS = 2;
        static final int DATA_PREPARED = 3;

        public H() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what == SHOW) {
                showH(msg.arg1);
            } else if (what == DISMISS) {
                dismissH(msg.arg1);
            } else if (what == DATA_PREPARED) {
                onColumnDataPrepared(msg.obj);
            }
        }
    }

    /**
     * Only animated vector drawables are started; other drawables are left as they are.
     */
    void startIconAnimation(ImageView imageView) {
        Drawable d = imageView.getDrawable();
        if (d instanceof AnimatedVectorDrawable) {
            ((AnimatedVectorDrawable) d).start();
        }
    }

    /**
     * The tag is built from the column's hash code so each column gets its own Folme value target;
     * the listener links that target's updates to the column's slider.
     */
    IStateStyle createFolmeAnimator(VolumeColumnBase column) {

        String tagCache = "progress-" + column.hashCode();
        IStateStyle folmeAnim = Folme.useValue(tagCache).setup(tagCache);
        folmeAnim.addListener(new FolmeAnimationListener(column));

        return folmeAnim;
    }

    /**
     * Fractions at or below 0 give db <= -50 and a gain of 0; 1 gives exp(0) = 1, full volume, and
     * values in between rise exponentially, for example 0.5 gives about 0.056.
     */
    float progressToDB(double progress) {
        double db = (progress - 1) * MIN_DB;
        if (db <= -MIN_DB) {
            return 0;
        }

        return (float) Math.exp(db * PROGRESS_DB_CHANGE_NUM);
    }

    /**
     * Inverse of progressToDB for positive gains: ln(gain) / 0.115129 / 50 + 1, so a gain of 1
     * returns 1 and 0.056 returns about 0.5.
     */
    float DBToProgress(float db) {
        double log = Math.log(db);
        return (float) (log / PROGRESS_DB_CHANGE_NUM) / MIN_DB + 1;
    }

    /**
     * Reads the static PRIVATE_FLAG_TRUSTED_OVERLAY by reflection and returns 0 when the field is
     * missing or not accessible.
     */
    public static int getTrustedOverlayFlag(WindowManager.LayoutParams mWindowParams) {
        int flag = 0;
        try {
            flag = (int) WindowManager.LayoutParams.class
                    .getField("PRIVATE_FLAG_TRUSTED_OVERLAY")
                    .get(mWindowParams);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e(TAG, "NoSuchFieldException | IllegalAccessException error: ", e);
        }
        return flag;
    }
}
