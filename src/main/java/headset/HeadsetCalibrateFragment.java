/*
 * Runs a headset key calibration screen. Until a volume key arrives, the diagram blinks every 400
 * ms through this fragment's own run loop, and four headset keys are swallowed on key down. The
 * first volume key released sets the swap flag (down means swapped), shows labels placed against
 * the diagram and switches to the success view. onResume saves the user's HeadsetKeyMode mode and
 * swap flag and applies test settings; onPause puts the saved ones back unless the user confirmed
 * through the dialog or applyCalibration. While calibrating, leaving by back or home first asks
 * for confirmation.
 */
package headset;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.torrera.HeadsetCalibrateActivity;
import com.miui.torrera.R;

import app.audio.InsetViewUtil;

import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.Fragment;
import miuix.core.widget.NestedScrollView;

public class HeadsetCalibrateFragment extends Fragment implements Runnable {

    private NestedScrollView scrollView;

    private TextView keyUpText;

    private TextView keyDownText;

    private View diagramView;

    private View hintView;

    private View successView;

    /**
     * Once true, finishActivity does nothing, so the activity is finished at most once.
     */
    private boolean finished;

    /**
     * Captured in every onResume and written back in onPause when the user has not confirmed.
     */
    private String savedMode = null;

    private boolean savedFlag = false;

    /**
     * Set by the dialog's positive button or by applyCalibration; when true, onPause leaves the
     * calibrated settings in place.
     */
    boolean userConfirmed = false;

    /**
     * Once true, key events pass through, the diagram stays hidden and exiting needs confirmation;
     * nothing in this class sets it back to false.
     */
    private boolean calibrating = false;

    /**
     * Kept so onResume can apply the measured swap again after a pause.
     */
    private boolean calibratedSwap = false;

    /**
     * calibrateMode is true when the released key was volume down, for example a headset whose
     * upper key reports volume down.
     */
    private void startCalibration(boolean calibrateMode) {
        calibrating = true;
        calibratedSwap = calibrateMode;
        HeadsetKeyMode.setKeySwapped(calibrateMode, getActivity());
        keyUpText.setVisibility(View.VISIBLE);
        keyDownText.setVisibility(View.VISIBLE);

        if (getActivity() instanceof HeadsetCalibrateActivity) {
            ((HeadsetCalibrateActivity) getActivity()).showApplyButton();
        }

        hintView.setVisibility(View.GONE);
        successView.setVisibility(View.VISIBLE);
        // Posted so the scroll runs after the visibility changes above have been laid out.
        scrollView.post(this::scrollToTop);

        // Position labels relative to layout diagram after they know their own height
        keyUpText.post(this::onLabelsLaidOut);

        // The mode was just restored from savedMode, so the labels follow the user's own mode:
        // music shows track labels, and any other value shows volume labels.
        if ("music".equals(HeadsetKeyMode.getMode())) {
            keyUpText.setText(R.string.music_headset_calibrate_prev_track);
            keyDownText.setText(R.string.music_headset_calibrate_next_track);
        } else {
            keyUpText.setText(R.string.music_headset_calibrate_volume_up);
            keyDownText.setText(R.string.music_headset_calibrate_volume_down);
        }
    }

    private void scrollToTop() {
        scrollView.fullScroll(View.FOCUS_UP);
    }

    private void onLabelsLaidOut() {
        positionLabels();
    }

    /**
     * Places the key labels at fixed fractions of the diagram height.
     */
    private void positionLabels() {
        // Heights are 0 before layout, which is why this runs from a post. Example: with a 1000 px
        // diagram and 40 px labels, the up label's top margin is 490 - 20 = 470 and the down
        // label's is 670 - 20 = 650.
        double diagramH = diagramView.getHeight();
        double labelUpH = keyUpText.getHeight();
        double labelDownH = keyDownText.getHeight();

        ViewGroup.MarginLayoutParams upLp = (ViewGroup.MarginLayoutParams) keyUpText.getLayoutParams();
        upLp.topMargin = (int) (diagramH * 0.49 - labelUpH / 2);
        keyUpText.setLayoutParams(upLp);

        ViewGroup.MarginLayoutParams downLp = (ViewGroup.MarginLayoutParams) keyDownText.getLayoutParams();
        downLp.topMargin = (int) (diagramH * 0.67 - labelDownH / 2);
        keyDownText.setLayoutParams(downLp);
    }

    /**
     * Returns true when the dialog was shown, so callers treat the event as handled; false lets
     * the normal exit go ahead.
     */
    private boolean confirmExit() {
        if (calibrating && !userConfirmed) {
            new miuix.appcompat.app.AlertDialog.Builder(getActivity())
                    .setTitle(R.string.not_support_sound_transmission_prompt)
                    .setMessage(R.string.music_headset_calibrate_confirm)
                    .setPositiveButton(R.string.eq_ok, confirmListener)
                    .setNegativeButton(R.string.eq_cancel, confirmListener)
                    .show();
            return true;
        }
        return false;
    }

    /**
     * Positive confirms and finishes; negative only dismisses, so calibration stays active and
     * onPause would still restore the saved settings.
     */
    private final DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                userConfirmed = true;
                finishActivity();
            }
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                dialog.dismiss();
            }
        }
    };

    /**
     * Marks the calibration confirmed before finishing, so the onPause that follows keeps the
     * calibrated settings.
     */
    public void applyCalibration() {
        userConfirmed = true;
        finishActivity();
    }

    /**
     * Finishes at most once. Later calls do nothing, as do calls after consumeBackPress has set
     * finished.
     */
    public void finishActivity() {
        if (!finished) {
            finished = true;
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * Returns true when the dialog took the press; otherwise it sets finished, so a later
     * finishActivity call does not call finish again.
     */
    public boolean consumeBackPress() {
        boolean result = confirmExit();
        if (!result) {
            finished = true;
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setThemeRes(R.style.Theme_DayNight_Settings_NoTitle);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.music_headset_calibrate, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        scrollView = view.findViewById(R.id.root_scroll_view);
        if (getActivity() instanceof AppCompatActivity) {
            InsetViewUtil.bindInsetView((AppCompatActivity) getActivity(), scrollView);
        }

        keyUpText = view.findViewById(R.id.headset_key_up);
        keyDownText = view.findViewById(R.id.headset_key_down);
        diagramView = view.findViewById(R.id.diagram_anim);
        hintView = view.findViewById(R.id.calibrate_hint);
        successView = view.findViewById(R.id.calibrate_success);

        // Starting state: the hint is shown and the labels and success view are hidden until a
        // volume key arrives.
        keyUpText.setVisibility(View.GONE);
        keyDownText.setVisibility(View.GONE);
        hintView.setVisibility(View.VISIBLE);
        successView.setVisibility(View.GONE);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        if (getActivity() instanceof AppCompatActivity) {
            // Paired with the bindInsetView call in onViewCreated.
            InsetViewUtil.detachInsetView((AppCompatActivity) getActivity(), scrollView);
        }
        super.onDestroyView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before calibration these four keys report handled on key down; after it, every key
        // returns false.
        return !calibrating && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Volume keys start calibration and the hook or play/pause keys show a wrong-key toast;
        // once calibrating, no key is handled here.
        if (!calibrating) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                    || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                // Undoes the forced volume mode from onResume before the labels read the mode.
                HeadsetKeyMode.setMode(savedMode, getActivity());
                startCalibration(keyCode != KeyEvent.KEYCODE_VOLUME_UP);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                Toast.makeText(getActivity(), R.string.music_headset_calibrate_wrong_key, Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && confirmExit()) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Stops the blink loop; onResume posts it again.
        diagramView.removeCallbacks(this);
        // Without confirmation, the user's mode and swap flag are restored even mid-calibration.
        if (!userConfirmed) {
            HeadsetKeyMode.setMode(savedMode, getActivity());
            HeadsetKeyMode.setKeySwapped(savedFlag, getActivity());
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Saves the user's settings, then forces volume mode with no swap, so the pressed key is
        // read under neutral settings. Once calibrated, the measured swap is put back instead.
        savedMode = HeadsetKeyMode.getMode();
        savedFlag = HeadsetKeyMode.isKeySwapped();
        if (calibrating) {
            // Applies the measured swap again, since onPause restored the saved flag when the user
            // had not confirmed.
            HeadsetKeyMode.setKeySwapped(calibratedSwap, getActivity());
        } else {
            HeadsetKeyMode.setMode("volume", getActivity());
            HeadsetKeyMode.setKeySwapped(false, getActivity());
        }
        // Starts the blink loop; run posts itself again every 400 ms until calibration starts.
        diagramView.postDelayed(this, 400L);
    }

    @Override
    public void run() {
        // Stops the loop once the fragment has no activity.
        if (getActivity() == null) {
            diagramView.removeCallbacks(this);
            return;
        }
        if (calibrating) {
            diagramView.setVisibility(View.GONE);
            return;
        }
        // Each tick flips the diagram. Once calibrating, the diagram stays hidden and no tick is
        // posted.
        int nextVisibility = diagramView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE;
        // Example: a visible diagram becomes GONE and a GONE one becomes VISIBLE, so it blinks
        // with a 400 ms half period.
        diagramView.setVisibility(nextVisibility);
        diagramView.postDelayed(this, 400L);
    }
}
