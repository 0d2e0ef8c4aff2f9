/*
 * One page of a paged chooser with four buttons, A, B, C and D in that order, the last two held in
 * checkBoxNoDiff and checkBoxNeither. onCreateView reads the page index from the arguments, takes
 * the shared choice array and listener from the activity-scoped PageContentViewModel, and
 * highlights the stored choice. A tap is handled only when this page's 1-based number equals
 * SoundIdEffectTestActivity.mCurIndex; it highlights the tapped button through clickButton and
 * reports the choice to the listener. Choices are coded 1 to 4 for highlighting and 0 to 3 when
 * reported.
 */
package com.miui.torrera.soundid.view;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.miui.torrera.R;
import com.miui.torrera.soundid.SoundIdEffectTestActivity;

import java.util.Arrays;

public class PageContentFragment extends Fragment {
    /**
     * Bundle key for the 0-based page index set by newInstance.
     */
    static final String ARG_NUMBER = "PAGE_CONTENT_NUMBER";
    static final String TAG = "PageContentFragment";

    Button checkBoxA;

    Button checkBoxB;

    Context mContext;
    /**
     * 1-based page number (argument plus one), compared with the activity's current index before a
     * tap is accepted.
     */
    int mCurrentPosition;

    Button checkBoxNoDiff;

    Button checkBoxNeither;

    ItemChangedListener mItemChangedListener;

    /**
     * Stored choice per page, indexed by 0-based page; initViewModel replaces it with the view
     * model's array.
     */
    int[] itemList = new int[9];
    View.OnClickListener btnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Taps on a page that is not the current one are ignored; the index read here is
            // static, so every page compares against the same value.
            if (PageContentFragment.this.mCurrentPosition != SoundIdEffectTestActivity.mCurIndex) {
                Log.d(PageContentFragment.TAG, "onClick: now is " + SoundIdEffectTestActivity.mCurIndex + " not on page " + PageContentFragment.this.mCurrentPosition);
                return;
            }
            // Maps button ids to 0 to 3; an unknown id leaves -1, which makes clickButton(0)
            // change nothing and reports -1.
            int item = -1;
            switch (v.getId()) {
                case R.id.btn_a:
                    item = 0;
                    break;
                case R.id.btn_b:
                    item = 1;
                    break;
                case R.id.btn_c:
                    item = 2;
                    break;
                case R.id.btn_d:
                    item = 3;
                    break;
            }
            // clickButton uses 1-based codes, hence item + 1; for example tapping the B button
            // passes 2 and reports 1.
            PageContentFragment.this.clickButton(item + 1);
            if (PageContentFragment.this.mItemChangedListener != null) {
                PageContentFragment.this.mItemChangedListener.onItemChange(item);
            }
        }
    };

    public interface ItemChangedListener {
        void onItemChange(int i);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }

    public void setItemList(int[] itemList) {
        this.itemList = itemList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int i = 0;
        View view = inflater.inflate(R.layout.fragment_selections_of_sound_effect_test, container, false);
        if (getArguments() != null) {
            i = getArguments().getInt(ARG_NUMBER);
        }
        // Page 0 gets mCurrentPosition 1 and page 5 gets 6; without arguments the page counts as
        // index 0.
        this.mCurrentPosition = i + 1;
        // The view model must be read before initView, since initView indexes the array it
        // supplies.
        initViewModel();
        initView(i, view);
        return view;
    }

    private void initViewModel() {
        // Scoped to the activity, so every page gets the same view model, listener and array, and
        // they outlive recreation of this fragment.
        PageContentViewModel viewModel = (PageContentViewModel) new ViewModelProvider(getActivity()).get(PageContentViewModel.class);
        // These overwrite the listener and array set through newInstance or
        // setItemChangedListener; a null listener in the view model leaves taps only changing the
        // highlight.
        this.mItemChangedListener = viewModel.getmItemChangedListener();
        this.itemList = viewModel.getItemList();
    }

    private void initView(int position, View view) {
        Log.d(TAG, "initView: " + position);
        this.checkBoxA = (Button) view.findViewById(R.id.btn_a);
        this.checkBoxB = (Button) view.findViewById(R.id.btn_b);
        this.checkBoxNoDiff = (Button) view.findViewById(R.id.btn_c);
        this.checkBoxNeither = (Button) view.findViewById(R.id.btn_d);
        this.checkBoxA.setOnClickListener(this.btnClickListener);
        this.checkBoxB.setOnClickListener(this.btnClickListener);
        this.checkBoxNoDiff.setOnClickListener(this.btnClickListener);
        this.checkBoxNeither.setOnClickListener(this.btnClickListener);
        // Restores the stored choice; a value outside 1 to 4, such as the initial -1, leaves the
        // buttons as the layout inflated them.
        clickButton(this.itemList[position]);
    }

    /**
     * Highlights one of the four buttons by code 1 to 4: the chosen one gets the selected text
     * color and background, the other three the unselected ones. Other values return without
     * touching any button. It needs the views from initView and an attached fragment, since it
     * reads the context again on each call.
     */
    public void clickButton(int item) {
        Log.i(TAG, "clickButton: current " + item + " all " + Arrays.toString(this.itemList));
        // The context is refreshed from the host, replacing any context passed to newInstance.
        this.mContext = getContext();
        switch (item) {
            case 1:
                this.checkBoxA.setTextColor(this.mContext.getResources().getColor(R.color.sound_id_test_button_text_selected_color));
                this.checkBoxB.setTextColor(this.mContext.getResources().getColor(R.color.sound_id_test_button_text_unselected_color));
                this.checkBoxNoDiff.setTextColor(this.mContext.getResources().getColor(R.color.sound_id_test_button_text_unselected_color));
                this.checkBoxNeither.setTextColor(this.mContext.getResources().getColor(R.color.sound_id_test_button_text_unselected_color));
                this.checkBoxA.setBackgroundResource(R.drawable.bg_sound_id_music_test_selected_button);
                this.checkBoxB.setBackgroundResource(R.drawable.bg_sound_id_music_test_unselect_button);
                this.checkBoxNoDiff.setBackgroundResource(R.drawable.bg_sound_id_music_test_unselect_button);
                this.checkBoxNeither.setBackgroundResource(R.drawable.bg_sound_id_music_test_unselect_button);
                return;
            case 2:
                this.checkBoxA.setTextColor(this.mContext.getResources().getColor(R.color.sound_id_test_button_text_unselected_color));
                this.checkBoxB.setTextColor(this.mContext.getResources().getColor(R.color.sound_id_test_button_text_selected_color));
                this.checkBoxNoDiff.setTextColor(this.mContext.getResources().getColor(R.color.sound_id_test_button_text_unselected_color));
                this.checkBoxNeither.setTextColor(this.mContext.getResources().getColor(R.color.sound_id_test_button_text_unselected_color));
                this.checkBoxA.setBackgroundResource(R.drawable.bg_sound_id_music_test_unselect_button);
                this.checkBoxB.setBackgroundResource(R.drawable.bg_sound_id_music_test_selected_button);
                this.checkBoxNoDiff.setBackgroundResource(R.drawable.bg_sound_id_music_test_unselect_button);
                this.checkBoxNeither.setBackgroundResource(R.drawable.bg_sound_id_music_test_unselect_button);
                return;
            case 3:
                this.checkBoxA.setTextColor(this.mContext.getResources().getColor(R.color.sound_id_test_button_text_unselected_color));
                this.checkBoxB.setTextColor(this.mContext.getResources().getColor(R.color.sound_id_test_button_text_unselected_color));
                this.checkBoxNoDiff.setTextColor(this.mContext.getResources().getColor(R.color.sound_id_test_button_text_selected_color));
                this.checkBoxNeither.setTextColor(this.mContext.getResources().getColor(R.color.sound_id_test_button_text_unselected_color));
                this.checkBoxA.setBackgroundResource(R.drawable.bg_sound_id_music_test_unselect_button);
                this.checkBoxB.setBackgroundResource(R.drawable.bg_sound_id_music_test_unselect_button);
                this.checkBoxNoDiff.setBackgroundResource(R.drawable.bg_sound_id_music_test_selected_button);
                this.checkBoxNeither.setBackgroundResource(R.drawable.bg_sound_id_music_test_unselect_button);
                return;
            case 4:
                this.checkBoxA.setTextColor(this.mContext.getResources().getColor(R.color.sound_id_test_button_text_unselected_color));
                this.checkBoxB.setTextColor(this.mContext.getResources().getColor(R.color.sound_id_test_button_text_unselected_color));
                this.checkBoxNoDiff.setTextColor(this.mContext.getResources().getColor(R.color.sound_id_test_button_text_unselected_color));
                this.checkBoxNeither.setTextColor(this.mContext.getResources().getColor(R.color.sound_id_test_button_text_selected_color));
                this.checkBoxA.setBackgroundResource(R.drawable.bg_sound_id_music_test_unselect_button);
                this.checkBoxB.setBackgroundResource(R.drawable.bg_sound_id_music_test_unselect_button);
                this.checkBoxNoDiff.setBackgroundResource(R.drawable.bg_sound_id_music_test_unselect_button);
                this.checkBoxNeither.setBackgroundResource(R.drawable.bg_sound_id_music_test_selected_button);
                return;
            default:
                return;
        }
    }

    /**
     * Lets the owner set the highlight from outside with the same 1 to 4 codes.
     */
    public void setCheckedBox(int itemId) {
        clickButton(itemId);
    }

    /**
     * Only the page index goes into the arguments, which survive recreation of the fragment; the
     * context and array are plain fields set on this instance only.
     */
    public static PageContentFragment newInstance(Context context, int position, int[] itemList) {
        PageContentFragment fragment = new PageContentFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_NUMBER, position);
        fragment.setArguments(args);
        fragment.setmContext(context);
        fragment.setItemList(itemList);
        return fragment;
    }

    /**
     * Overwritten by initViewModel once the view is created.
     */
    public void setItemChangedListener(ItemChangedListener itemChangedListener) {
        this.mItemChangedListener = itemChangedListener;
    }
}
