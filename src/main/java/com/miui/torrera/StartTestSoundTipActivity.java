/*
 * Shows the instructions for a sound test. Its single bottom button launches
 * PersonalizeSoundActivity for a result, which it hands straight back to its own caller before
 * closing. While open, it listens for wired-headset plug broadcasts and finishes once neither a
 * wired nor a Bluetooth headset is connected. Layout code keeps the content's side margins in step
 * with orientation and extra-padding changes. It also pads the scroll view's bottom by the content
 * inset, so the button bar does not cover the text.
 */
package com.miui.torrera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.torrera.util.TorreRaActionBarStrategy;

import app.audio.AudioUtils;
import app.audio.InsetViewUtil;
import display.DisplayUtils;
import headset.HeadsetUtils;
import responsive.SideMarginProvider;
import scroll.ScrollUtils;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.BottomButtonBar;
import miuix.core.widget.NestedScrollView;

public class StartTestSoundTipActivity extends AppCompatActivity {
    private static final String TAG = "StartTestSoundTipActivity";
    /**
     * Used for the one child launch; onActivityResult does not compare it and forwards whatever
     * result arrives.
     */
    private static final int PERSONALIZE_SOUND_REQUEST_CODE = 1001;
    private NestedScrollView mNestedScrollView;
    private View mContentView;
    private int mFooterHeight;

    private void onStartTestClick(View v) {
        startTest();
    }

    private void startTest() {
        Log.i(TAG, "start test");
        startActivityForResult(PersonalizeSoundActivity.createResultIntent(this, null), PERSONALIZE_SOUND_REQUEST_CODE);
    }

    public static Intent createIntent(Activity context) {
        return new Intent(context, StartTestSoundTipActivity.class);
    }

    private void updateContentMargins() {
        // Returns without change when the view is missing or its layout params carry no margins,
        // since only MarginLayoutParams have left and right margins to set.
        if (mContentView == null || !(mContentView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }

        // Only landscape asks the side margin provider. Portrait, and a missing
        // provider, keeps 28. The value is in dp, so 28 at density 3.0 becomes 84 px on each side.
        boolean useSideMargin = DisplayUtils.getOrientation(this) == Configuration.ORIENTATION_LANDSCAPE;

        int margin = 28;
        if (useSideMargin) {
            SideMarginProvider sideMarginProvider = getSideMarginProvider();
            margin = sideMarginProvider != null ? sideMarginProvider.getSideMargin(false) : 28;
        }

        float density = getResources().getDisplayMetrics().density;
        int marginPx = Math.round(margin * density);

        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) mContentView.getLayoutParams();
        params.leftMargin = marginPx;
        params.rightMargin = marginPx;

        // Setting the params back requests a new layout, so the new margins take effect.
        mContentView.setLayoutParams(params);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives as long as the activity.
     * Headset plug is a sticky broadcast, so registering delivers the current state at once and
     * the headset check also runs at start.
     */
    private final BroadcastReceiver mHeadsetsPlugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive, action=" + action);
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                checkHeadsetStatus();
            }
        }
    };

    /**
     * Finishes only when both checks are false. For example, pulling the wired plug while a
     * Bluetooth headset is connected keeps the screen open.
     */
    void checkHeadsetStatus() {
        boolean headsetOn = HeadsetUtils.isHeadsetPlugged(this);
        boolean bluetoothOn = HeadsetUtils.isBluetoothHeadsetConnected();
        if (!headsetOn && !bluetoothOn) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Copies the child's result code and data to this activity's caller.
        // overridePendingTransition(0, 0) comes after finish, so the screen closes with no exit
        // animation.
        setResult(resultCode, data);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Horizontal extra padding is turned on but not applied to the content;
        // updateContentMargins sets the content's side margins itself and reruns from
        // onExtraPaddingChanged.
        setExtraHorizontalPaddingEnabled(true);
        setExtraPaddingAppliedToContent(false);

        // Only tablets and flipped devices get user-controlled rotation; other devices keep their
        // default requested orientation.
        if (AudioUtils.isTablet() || AudioUtils.isFlippedDevice(getContentResolver())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        ActionBar appCompatActionBar = getAppCompatActionBar();
        if (appCompatActionBar != null) {
            // The strategy is set before setContentView inflates the layout.
            appCompatActionBar.setActionBarStrategy(new TorreRaActionBarStrategy());
        }
        setContentView(R.layout.start_test_sound_layout);
        BottomButtonBar buttonBarLayout;

        mContentView = findViewById(R.id.spring_back_start_test);
        mNestedScrollView = findViewById(R.id.sbl_scroll_customize);
        // Paired with detachInsetView in onDestroy.
        InsetViewUtil.attachInsetView(this, mContentView, false);
        buttonBarLayout = BottomButtonBar.builder().addButton(0, getString(R.string.start_test_sound), this::onStartTestClick)
                .build();
        setBottomButtonBar(buttonBarLayout);
        // mFooterHeight is only set in onContentInsetChanged; if that already ran, its value is applied here.
        if (mFooterHeight > 0) {
            ScrollUtils.applyBottomInset(mNestedScrollView, mFooterHeight);
        }

        // Substituted into the four_note format string, so that note shows the number 3.
        final int config_num = 3;
        TextView note4 = findViewById(R.id.tv_note_four);
        note4.setText(String.format(getResources().getString(R.string.four_note), config_num));
        // Applies the first margins; later changes arrive through onExtraPaddingChanged.
        updateContentMargins();
        // Exported so the system's plug broadcast can reach the receiver.
        registerReceiver(mHeadsetsPlugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG), Context.RECEIVER_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mHeadsetsPlugReceiver);
        InsetViewUtil.detachInsetView(this, mContentView);
        super.onDestroy();
    }

    @Override
    public void onContentInsetChanged(Rect rect) {
        super.onContentInsetChanged(rect);
        mFooterHeight = rect.bottom;
        if (mNestedScrollView != null) {
            ScrollUtils.applyBottomInset(mNestedScrollView, mFooterHeight);
        }
    }

    @Override
    public void onExtraPaddingChanged(int i) {
        super.onExtraPaddingChanged(i);
        updateContentMargins();
    }
}
