/*
 * A selectable row inflated from a layout with a title, a state line, an animated PlayView icon
 * and a highlight background. Two flags, selected and playing, decide what shows. setSelectState
 * shows or hides the highlight. setPlayState shows or hides the icon and switches the state text
 * between the playing and to-use strings. toggleState and onClick change the flags, and from an
 * unselected state either one selects the row and starts playing.
 */
package com.miui.torrera.soundid.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.miui.torrera.R;

import headset.CurveStyleable;

public class EarScanEffectView extends LinearLayout implements View.OnClickListener {
    boolean selected;
    boolean playing;
    TextView titleText;
    TextView stateText;

    PlayView playView;

    ImageView touchArea;
    ImageView selectBg;
    private int textColor;
    /**
     * Field initialisers run after super(), so getContext() is already valid here, and the field
     * is set before the constructor body calls initViews.
     */
    Context context = getContext();

    public EarScanEffectView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
        // Must run after initViews, because it writes into titleText and stateText, which
        // initViews looks up.
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, CurveStyleable.EFFECT_VIEW_ATTRS);
        // The indices are positions in CurveStyleable.EFFECT_VIEW_ATTRS: 2 is the title, 0 the
        // state text and 1 the colour, which defaults to black. Reordering that array changes
        // which attribute each read returns.
        String title = typedArray.getString(2);
        String text = typedArray.getString(0);
        // Kept in a field because setPlayState reapplies this colour every time it swaps the state
        // text.
        textColor = typedArray.getColor(1, Color.BLACK);
        typedArray.recycle();
        titleText.setText(title);
        stateText.setText(text);
        stateText.setTextColor(textColor);
    }


    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_ear_scan_effect_view, this);
        titleText = findViewById(R.id.v_ear_scan_effect_music_text);
        stateText = findViewById(R.id.ear_scan_effect_state);
        playView = findViewById(R.id.v_ear_scan_effect_music_icon);
        touchArea = findViewById(R.id.v_ear_scan_effect_touch_area);
        selectBg = findViewById(R.id.v_ear_scan_effect_on_bg);
        playing = false;
    }

    public void toggleState() {
        // Traced by case: selected and idle starts playing; selected and playing stops; unselected
        // becomes selected and playing. This method never clears the selection; resetState does.
        if (selected && !playing) {
            playing = true;
        } else if (selected && playing) {
            playing = false;
        } else if (!selected) {
            selected = true; // 未选中需要选中并且播放
            playing = true;
        }
        setPlayState(playing);
        setSelectState(selected);
    }

    public void resetState() {
        setPlayState(false);
        setSelectState(false);
    }

    public boolean getSelectState() {
        return selected;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // A click on the outer layout is only logged and changes no state.
            case R.id.layout_effect_view:
                Log.d("EarScanEffectView", "onClick: layout_effect_view");
                break;
            case R.id.v_ear_scan_effect_touch_area:
            case R.id.ear_scan_effect_state:
            case R.id.v_ear_scan_effect_music_icon:
            case R.id.v_ear_scan_effect_music_text:
                Log.d("EarScanEffectView", "onClick: v_ear_scan_effect_touch_area");
                setSelectState(!selected); // 反向
                // 选中但未播放时开始播放
                if (selected && !playing) {
                    setPlayState(true);
                }
                break;
        }
    }

    public void setPlayState(boolean play) {
        this.playing = play;
        playView.setVisibility(play ? VISIBLE : GONE);
        // Both strings come from resources, and the XML colour is reapplied so the swap keeps the
        // styled text colour.
        stateText.setText(play ? R.string.ear_scan_effect_playing : R.string.ear_scan_effect_to_use);
        stateText.setTextColor(textColor);
    }

    public void setSelectState(boolean selected) {
        this.selected = selected;
        selectBg.setVisibility(selected ? VISIBLE : GONE);
    }
}
