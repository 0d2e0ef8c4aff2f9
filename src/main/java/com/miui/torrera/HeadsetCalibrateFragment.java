/*
 * Walks the user through detecting whether the headset's volume keys arrive swapped, and keeps
 * that swap setting only once the user confirms it. On resume it records the current key mode and
 * swap flag, sets the keys to volume mode with no swap, and starts a blinking diagram driven by
 * run() reposting itself. The first volume key release calls calibrate(), which stores the swap
 * and shows the key labels and the apply button. Apply or the dialog's OK sets mCalibrateConfirmed
 * and finishes. Without that flag, onPause writes back the recorded mode and swap, so leaving
 * unconfirmed undoes the changes.
 */
package com.miui.torrera;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import headset.HeadsetKeyMode;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.Fragment;

public class HeadsetCalibrateFragment extends Fragment implements View.OnClickListener, Runnable {
    /**
     * Blink half-period in milliseconds: the diagram flips between shown and hidden every 400 ms.
     */
    private static final int DIAGRAM_ANIM_DURATION = 400;
    private TextView mViewKeyUp, mViewKeyDown;
    private View mViewDiagramAnim, mViewCalibrateHint, mViewCalibrateSuccess, mViewApply;
    /**
     * Set once finish() has run, or when a back press leaves without a dialog, so finish() acts at
     * most once.
     */
    private boolean mFinish;
    /**
     * Key mode and swap flag captured in onResume and written back in onPause when calibration is
     * not confirmed.
     */
    private String mOrignalMode = null;
    private boolean mOrignalIsSwitch = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThemeRes(R.style.Theme_DayNight_Settings_NoTitle);
    }

    @Override
    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.music_headset_calibrate, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mViewKeyUp = view.findViewById(R.id.headset_key_up);
        mViewKeyDown = view.findViewById(R.id.headset_key_down);
        mViewDiagramAnim = view.findViewById(R.id.diagram_anim);
        mViewCalibrateHint = view.findViewById(R.id.calibrate_hint);
        mViewCalibrateSuccess = view.findViewById(R.id.calibrate_success);
        mViewApply = view.findViewById(R.id.apply);

        // Starts in the waiting state: only the hint shows until calibrate() reveals the labels,
        // success text and apply button.
        mViewKeyUp.setVisibility(View.GONE);
        mViewKeyDown.setVisibility(View.GONE);
        mViewApply.setVisibility(View.GONE);
        mViewCalibrateHint.setVisibility(View.VISIBLE);
        mViewCalibrateSuccess.setVisibility(View.GONE);

        mViewApply.setOnClickListener(this);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if (v == mViewApply) {
            // Marks the result as accepted so onPause keeps the new swap instead of restoring the
            // recorded one.
            mCalibrateConfirmed = true;
            finish();
        }
    }

    @Override
    public void run() {
        // Once the fragment is detached, the loop stops reposting itself and ends.
        if (getActivity() == null) {
            mViewDiagramAnim.removeCallbacks(this);
            return;
        }

        // After calibration the diagram is hidden and not rescheduled, so the blinking stops.
        if (mCalibrated) {
            mViewDiagramAnim.setVisibility(View.GONE);
        } else {
            final boolean visible = mViewDiagramAnim.getVisibility() != View.VISIBLE;
            mViewDiagramAnim.setVisibility(visible ? View.VISIBLE : View.GONE);
            mViewDiagramAnim.postDelayed(this, DIAGRAM_ANIM_DURATION);
        }
    }

    /**
     * Current mode & state, when we leave, store them back
     */
    @Override
    public void onResume() {
        super.onResume();
        // Recaptured on every resume; after an unconfirmed pause these equal the values onPause
        // just restored.
        mOrignalMode = HeadsetKeyMode.getMode();
        mOrignalIsSwitch = HeadsetKeyMode.isKeySwapped();
        // A page already calibrated reapplies its detected swap; otherwise the keys go to volume
        // mode with no swap while waiting for a press.
        if (mCalibrated) {
            HeadsetKeyMode.setKeySwapped(mCalibratedSwitch, getActivity());
        } else {
            HeadsetKeyMode.setMode("volume", getActivity());
            HeadsetKeyMode.setKeySwapped(false, getActivity());
        }
        mViewDiagramAnim.postDelayed(this, DIAGRAM_ANIM_DURATION);
    }

    public void finish() {
        if (mFinish) {
            return;
        }
        mFinish = true;
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onPause() {
        // Stops the blink loop while paused; onResume restarts it.
        mViewDiagramAnim.removeCallbacks(this);
        if (!mCalibrateConfirmed) {
            HeadsetKeyMode.setMode(mOrignalMode, getActivity());
            HeadsetKeyMode.setKeySwapped(mOrignalIsSwitch, getActivity());
        }
        super.onPause();
    }

    private boolean mCalibrated = false;
    private boolean mCalibratedSwitch = false;
    boolean mCalibrateConfirmed = false;

    /**
     * While uncalibrated, swallows presses of the volume and play/hook keys so only onKeyUp
     * reacts; afterwards it returns false for every key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!mCalibrated) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                    || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                    || keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                return true;
            }
        }
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!mCalibrated) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                    || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                // Restores the recorded mode before calibrate() reads it to pick the labels. A
                // VOLUME_UP release gives switchOn false and a VOLUME_DOWN release gives true.
                HeadsetKeyMode.setMode(mOrignalMode, getActivity());
                calibrate(keyCode != KeyEvent.KEYCODE_VOLUME_UP);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                // Play/hook keys cannot tell up from down, so they only show a hint toast and
                // leave the page uncalibrated.
                Toast.makeText(getActivity(), R.string.music_headset_calibrate_wrong_key, Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the confirm dialog was shown; otherwise it sets mFinish, so a later
     * finish() call returns at once.
     */
    public boolean onBackPressed() {
        final boolean show = showConfirmDialog();
        if (!show) {
            mFinish = true;
        }
        return show;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up navigation is consumed only when the dialog appears; otherwise the default
            // handling runs.
            if (showConfirmDialog())
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fixes the result: later key events fall through and the blink loop stops at its next tick.
     */
    private void calibrate(boolean switchOn) {
        mCalibrated = true;
        mCalibratedSwitch = switchOn;
        HeadsetKeyMode.setKeySwapped(switchOn, getActivity());
        mViewKeyUp.setVisibility(View.VISIBLE);
        mViewKeyDown.setVisibility(View.VISIBLE);
        mViewApply.setVisibility(View.VISIBLE);
        mViewCalibrateHint.setVisibility(View.GONE);
        mViewCalibrateSuccess.setVisibility(View.VISIBLE);
        // In music mode the two keys are labelled previous and next track; any other mode shows
        // volume up and down.
        if ("music".equals(HeadsetKeyMode.getMode())) {
            mViewKeyUp.setText(R.string.music_headset_calibrate_prev_track);
            mViewKeyDown.setText(R.string.music_headset_calibrate_next_track);
        } else {
            mViewKeyUp.setText(R.string.music_headset_calibrate_volume_up);
            mViewKeyDown.setText(R.string.music_headset_calibrate_volume_down);
        }
    }

    private boolean showConfirmDialog() {
        // A dialog appears only for a result that exists but is not yet accepted; false lets the
        // caller leave.
        if (!mCalibrated || mCalibrateConfirmed)
            return false;
        new AlertDialog.Builder(getActivity())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.music_headset_calibrate_confirm)
                .setPositiveButton(android.R.string.ok, mDialogListener)
                .setNegativeButton(android.R.string.cancel, mDialogListener)
                .show();
        return true;
    }

    private final DialogInterface.OnClickListener mDialogListener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // OK accepts the swap and closes the activity; Cancel only closes the dialog,
                    // leaving the page open.
                    if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                        mCalibrateConfirmed = true;
                        finish();
                    }
                    if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
                        dialog.dismiss();
                    }
                }
            };
}
