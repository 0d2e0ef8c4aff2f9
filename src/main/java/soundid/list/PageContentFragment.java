/*
 * Shows one page of four option buttons, A to D, and keeps their selected look in sync.
 * onCreateView reads the 0-based page index from the arguments, stores a 1-based pageNumber, pulls
 * the listener and the shared states array from the activity-scoped PageContentViewModel, and then
 * styles the buttons from states[page]. A click is acted on only when the activity's static
 * currentPage equals this page's pageNumber. The clicked button is restyled through
 * updateButtonStates, which counts buttons from 1, and the listener receives the 0-based button
 * index.
 */
package soundid.list;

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
    Context context;
    /**
     * 1-based: it is the argument plus one, and it is compared with
     * SoundIdEffectTestActivity.currentPage.
     */
    int pageNumber;
    OnItemChangedListener listener;
    Button buttonA, buttonB, buttonC, buttonD;
    /**
     * First replaced by setStates from newInstance, then by the view model's array in
     * initViewModel.
     */
    int[] states = new int[9];
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignore clicks while this page is not the one currently shown
            if(pageNumber != SoundIdEffectTestActivity.currentPage) {
                Log.d("PageContentFragment", "onClick: now is " + SoundIdEffectTestActivity.currentPage + " not on page " + pageNumber);
                return;
            }
            // An unrecognised view id leaves which at -1. updateButtonStates(0) then matches no
            // case, and the listener receives -1.
            int which = -1;
            switch (v.getId()) {
                case R.id.btn_a:
                    which = 0;
                    break;
                case R.id.btn_b:
                    which = 1;
                    break;
                case R.id.btn_c:
                    which = 2;
                    break;
                case R.id.btn_d:
                    which = 3;
                    break;
            }
            // Converts to the 1-based numbering of updateButtonStates. For example, btn_c gives
            // which = 2, and case 3 highlights C.
            updateButtonStates(which+1);
            if(listener != null) {
                listener.onItemChanged(which);
            }
        }
    };
    public PageContentFragment() {
    }

    /**
     * The pageNumber parameter here is the 0-based argument, not the 1-based field.
     */
    private void initView(int pageNumber, View view) {
        Log.d("PageContentFragment", "initView: " + pageNumber);
        buttonA = view.findViewById(R.id.btn_a);
        buttonB = view.findViewById(R.id.btn_b);
        buttonC = view.findViewById(R.id.btn_c);
        buttonD = view.findViewById(R.id.btn_d);
        buttonA.setOnClickListener(clickListener);
        buttonB.setOnClickListener(clickListener);
        buttonC.setOnClickListener(clickListener);
        buttonD.setOnClickListener(clickListener);
        // states holds 1 to 4 for a chosen button. For example, states[0] = 2 highlights B on the
        // first page, while -1 leaves the buttons as the layout defined them.
        updateButtonStates(states[pageNumber]);
    }

    private void initViewModel() {
        // Scoping the provider to the activity gives every page the same view model and array.
        // getActivity() must be non-null, so this needs the fragment attached.
        PageContentViewModel pageContentViewModel = new ViewModelProvider(getActivity()).get(PageContentViewModel.class);
        listener = pageContentViewModel.getListener();
        // Must run before initView, which indexes this array.
        states = pageContentViewModel.getStates();
    }

    /**
     * Only the page index goes into the arguments Bundle. context and states are plain fields, so
     * a fragment the framework recreates through the empty constructor gets states only from
     * initViewModel.
     */
    public static PageContentFragment newInstance(Context context, int pageNumber, int[] states) {
        PageContentFragment pageContentFragment = new PageContentFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("PAGE_CONTENT_NUMBER", pageNumber);
        pageContentFragment.setArguments(bundle);
        pageContentFragment.setContext(context);
        pageContentFragment.setStates(states);
        return pageContentFragment;
    }

    /**
     * A value of 1 to 4 gives button A to D the selected text color, background and the selected
     * talkback prefix, and gives the other three the unselected versions. Any other value changes
     * nothing. The buttons must already be found by initView.
     */
    public void updateButtonStates(int clicked) {
        Log.i("PageContentFragment", "clickButton: current " + clicked + " all " + Arrays.toString(states));
        // Refreshes context from the attached fragment, so this requires getContext() to be
        // non-null.
        context = getContext();
        switch (clicked) {
            case 1:
                buttonA.setTextColor(context.getResources().getColor(R.color.sound_id_test_button_text_selected_color));
                buttonB.setTextColor(context.getResources().getColor(R.color.sound_id_test_button_text_unselected_color));
                buttonC.setTextColor(context.getResources().getColor(R.color.sound_id_test_button_text_unselected_color));
                buttonD.setTextColor(context.getResources().getColor(R.color.sound_id_test_button_text_unselected_color));
                buttonA.setBackgroundResource(R.drawable.bg_sound_id_music_test_selected_button);
                buttonB.setBackgroundResource(R.drawable.bg_sound_id_music_test_unselect_button);
                buttonC.setBackgroundResource(R.drawable.bg_sound_id_music_test_unselect_button);
                buttonD.setBackgroundResource(R.drawable.bg_sound_id_music_test_unselect_button);
                // The content description is the talkback prefix, a comma, then the button's own
                // text.
                buttonA.setContentDescription(getString(R.string.dolby_dax_geq_select_selected_talkback)+"," + buttonA.getText());
                buttonB.setContentDescription(getString(R.string.dolby_dax_geq_select_not_selected_talkback)+"," + buttonB.getText());
                buttonC.setContentDescription(getString(R.string.dolby_dax_geq_select_not_selected_talkback)+"，" + buttonC.getText());
                buttonD.setContentDescription(getString(R.string.dolby_dax_geq_select_not_selected_talkback)+"," + buttonD.getText());
                break;
            case 2:
                buttonA.setTextColor(context.getResources().getColor(R.color.sound_id_test_button_text_unselected_color));
                buttonB.setTextColor(context.getResources().getColor(R.color.sound_id_test_button_text_selected_color));
                buttonC.setTextColor(context.getResources().getColor(R.color.sound_id_test_button_text_unselected_color));
                buttonD.setTextColor(context.getResources().getColor(R.color.sound_id_test_button_text_unselected_color));
                buttonA.setBackgroundResource(R.drawable.bg_sound_id_music_test_unselect_button);
                buttonB.setBackgroundResource(R.drawable.bg_sound_id_music_test_selected_button);
                buttonC.setBackgroundResource(R.drawable.bg_sound_id_music_test_unselect_button);
                buttonD.setBackgroundResource(R.drawable.bg_sound_id_music_test_unselect_button);
                buttonA.setContentDescription(getString(R.string.dolby_dax_geq_select_not_selected_talkback)+"," + buttonA.getText());
                buttonB.setContentDescription(getString(R.string.dolby_dax_geq_select_selected_talkback)+"," + buttonB.getText());
                buttonC.setContentDescription(getString(R.string.dolby_dax_geq_select_not_selected_talkback)+"," + buttonC.getText());
                buttonD.setContentDescription(getString(R.string.dolby_dax_geq_select_not_selected_talkback)+"," + buttonD.getText());
                break;
            case 3:
                buttonA.setTextColor(context.getResources().getColor(R.color.sound_id_test_button_text_unselected_color));
                buttonB.setTextColor(context.getResources().getColor(R.color.sound_id_test_button_text_unselected_color));
                buttonC.setTextColor(context.getResources().getColor(R.color.sound_id_test_button_text_selected_color));
                buttonD.setTextColor(context.getResources().getColor(R.color.sound_id_test_button_text_unselected_color));
                buttonA.setBackgroundResource(R.drawable.bg_sound_id_music_test_unselect_button);
                buttonB.setBackgroundResource(R.drawable.bg_sound_id_music_test_unselect_button);
                buttonC.setBackgroundResource(R.drawable.bg_sound_id_music_test_selected_button);
                buttonD.setBackgroundResource(R.drawable.bg_sound_id_music_test_unselect_button);
                buttonA.setContentDescription(getString(R.string.dolby_dax_geq_select_not_selected_talkback)+"," + buttonA.getText());
                buttonB.setContentDescription(getString(R.string.dolby_dax_geq_select_not_selected_talkback)+"," + buttonB.getText());
                buttonC.setContentDescription(getString(R.string.dolby_dax_geq_select_selected_talkback)+"," + buttonC.getText());
                buttonD.setContentDescription(getString(R.string.dolby_dax_geq_select_not_selected_talkback)+"," + buttonD.getText());
                break;
            case 4:
                buttonA.setTextColor(context.getResources().getColor(R.color.sound_id_test_button_text_unselected_color));
                buttonB.setTextColor(context.getResources().getColor(R.color.sound_id_test_button_text_unselected_color));
                buttonC.setTextColor(context.getResources().getColor(R.color.sound_id_test_button_text_unselected_color));
                buttonD.setTextColor(context.getResources().getColor(R.color.sound_id_test_button_text_selected_color));
                buttonA.setBackgroundResource(R.drawable.bg_sound_id_music_test_unselect_button);
                buttonB.setBackgroundResource(R.drawable.bg_sound_id_music_test_unselect_button);
                buttonC.setBackgroundResource(R.drawable.bg_sound_id_music_test_unselect_button);
                buttonD.setBackgroundResource(R.drawable.bg_sound_id_music_test_selected_button);
                buttonA.setContentDescription(getString(R.string.dolby_dax_geq_select_not_selected_talkback)+"," + buttonA.getText());
                buttonB.setContentDescription(getString(R.string.dolby_dax_geq_select_not_selected_talkback)+"," + buttonB.getText());
                buttonC.setContentDescription(getString(R.string.dolby_dax_geq_select_not_selected_talkback)+"," + buttonC.getText());
                buttonD.setContentDescription(getString(R.string.dolby_dax_geq_select_selected_talkback)+"," + buttonD.getText());
                break;
        }
    }

    public void setStates(int[] states) {
        this.states = states;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to the container here. The framework attaches the returned
        // view.
        View view = inflater.inflate(R.layout.fragment_selections_of_sound_effect_test, container, false);
        int page = 0;
        if (getArguments() != null) {
            page = getArguments().getInt("PAGE_CONTENT_NUMBER", 0);
        }
        // The page index defaults to 0 when there are no arguments, which makes pageNumber 1.
        pageNumber = page + 1;
        // This order matters: the view model supplies the listener and states before initView
        // styles the buttons from states[page].
        initViewModel();
        initView(page, view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Receives the 0-based index of the clicked button, or -1 for an unrecognised view.
     */
    public interface OnItemChangedListener {
        void onItemChanged(int position);
    }
}
