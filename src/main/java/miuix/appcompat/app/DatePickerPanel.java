/*
 * A vertical panel with a header row (title, date text, time text) and two collapsible pickers
 * beneath it. Tapping the date or time text toggles that picker and closes the other one. Tapping
 * elsewhere on the header closes whatever is open, or reopens the picker that was closed last,
 * which expandState records. Picker callbacks rewrite the header text and forward to the optional
 * date and time listeners, and toggles and header taps report to the expand listener. The
 * constructor inflates and binds views before readAttributes calls setters on them, then fills the
 * header text; the text is filled again whenever the window regains focus.
 */
package miuix.appcompat.app;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.MarginLayoutParamsCompat;

import java.util.Locale;

import app.resources.ResourceIdTable;

import com.miui.torrera.R;

import miuix.pickerwidget.widget.DatePicker;
import miuix.pickerwidget.widget.TimePicker;

public class DatePickerPanel extends LinearLayout {
    private LinearLayout datePanel;
    private DatePicker datePicker;
    private LinearLayout timePanel;
    private TimePicker timePicker;
    private View headerView;
    private TextView titleView;
    private TextView dateView;
    private TextView timeView;
    private OnDateChangedListener dateListener;
    private OnTimeChangedListener timeListener;
    private OnExpandStateChangedListener expandListener;
    /**
     * Each flag is kept in step with its header text's selected state and its panel's visibility.
     */
    private boolean dateExpanded = false;
    private boolean timeExpanded = false;
    // Which picker was collapsed last: 0 none, 1 date, 2 time.
    private int expandState = 0;


    public DatePickerPanel(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Used by header taps. It closes both panels and then notifies, even when nothing was open.
     */
    private void collapsePanels() {
        // While the time panel is open and timePicker.isTouching() is true, nothing collapses and no
        // listener fires.
        if ((!timeExpanded || !timePicker.isTouching())) {
            if (dateExpanded) {
                dateExpanded = false;
                dateView.setSelected(false);
                datePanel.setVisibility(View.GONE);
            }
            if (timeExpanded) {
                timeExpanded = false;
                timeView.setSelected(false);
                timePanel.setVisibility(View.GONE);
            }
            // Fires whenever the guard passes, even if both panels were already closed.
            notifyExpandChanged();
        }
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Without attrs, the title and both visibilities stay as the layout inflated them.
        if (attrs == null) return;
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DatePickerPanel);
        try {
            var title = ta.getString(R.styleable.DatePickerPanel_titleText);
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
            }
            // The hasValue check means an absent attribute leaves the inflated visibility alone
            // instead of forcing it visible.
            if (ta.hasValue(R.styleable.DatePickerPanel_datePickerVisible)) {
                setDatePickerVisible(ta.getBoolean(R.styleable.DatePickerPanel_datePickerVisible, true));
            }
            if (ta.hasValue(R.styleable.DatePickerPanel_timePickerVisible)) {
                setTimePickerVisible(ta.getBoolean(R.styleable.DatePickerPanel_timePickerVisible, true));
            }
        } finally {
            ta.recycle();
        }
    }

    private void bindListeners() {
        // If a panel is open, the tap records which one is closing and collapses it. Otherwise it
        // reopens: with expandState 2 the time picker is tried first, falling back to the date
        // picker if the time text is hidden; with 0 or 1 the date picker is tried first.
        headerView.setOnClickListener(v -> {
            if (dateExpanded || timeExpanded) {
                // If both panels are open, the date panel wins and 1 is recorded.
                expandState = dateExpanded ? 1 : 2;
                collapsePanels();
            } else {
                if (expandState == 2) {
                    if (timeView.getVisibility() == View.VISIBLE) toggleTime();
                    else if (dateView.getVisibility() == View.VISIBLE) toggleDate();
                } else {
                    if (dateView.getVisibility() == View.VISIBLE) toggleDate();
                    else if (timeView.getVisibility() == View.VISIBLE) toggleTime();
                }
            }
        });

        dateView.setOnClickListener(v -> toggleDate());
        timeView.setOnClickListener(v -> toggleTime());

        // init passes the picker's current date back in, so only the callback changes. The month
        // arrives zero-based here, and updateDateText adds one for display.
        datePicker.init(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                (view, year, month, day, isUser) -> {
                    updateDateText(year, month, day);
                    if (dateListener != null) dateListener.onDateChanged(this, year, month, day);
                });

        timePicker.setOnTimeChangedListener((view, hour, minute) -> {
            // For example, hour 9 and minute 5 show as "09:05". Locale.ROOT keeps ASCII digits in
            // any locale.
            timeView.setText(String.format(Locale.ROOT, "%02d:%02d", hour, minute));
            if (timeListener != null) timeListener.onTimeChanged(this, hour, minute);
        });
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.date_picker_panel, this, true);
        titleView = findViewById(ResourceIdTable.datePickerPanelTitle);
        dateView = findViewById(ResourceIdTable.datePickerPanelDate);
        timeView = findViewById(ResourceIdTable.datePickerPanelTime);
        headerView = findViewById(ResourceIdTable.datePickerPanelHeader);
        datePanel = findViewById(ResourceIdTable.datePickerLayout);
        datePicker = findViewById(ResourceIdTable.datePicker);
        timePanel = findViewById(ResourceIdTable.timePickerLayout);
        timePicker = findViewById(ResourceIdTable.timePicker);
        // The 24-hour view keeps the picker's hour in 0..23, matching the two-digit hour text.
        timePicker.setIs24HourView(true);
        // Posted so the widths are computed after the header has been laid out and has a real
        // width.
        headerView.post(this::updateTitleWidths);
    }

    private void notifyExpandChanged() {
        if (expandListener != null) expandListener.onExpandStateChanged(dateExpanded, timeExpanded);
    }

    private void initDateTime() {
        updateDateText(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        // The time text comes from timePicker, so it matches getHour and getMinute.
        timeView.setText(String.format(Locale.ROOT, "%02d:%02d", timePicker.getCurrentHour(), timePicker.getCurrentMinute()));
    }

    private void updateDateText(int year, int month, int day) {
        // Month 0 shows as 01. The year is padded to four digits and the month and day to two,
        // with "/" between them.
        String dateStr = String.format(Locale.ROOT, "%04d/%02d/%02d", year, month + 1, day);
        dateView.setText(dateStr);
    }

    // Splits the header's free width 3:5:2 between title, date and time.
    private void updateTitleWidths() {
        // Removes the earlier caps first, so the next layout measures freely before the inner post
        // reads the header width.
        titleView.setMaxWidth(Integer.MAX_VALUE);
        dateView.setMaxWidth(Integer.MAX_VALUE);
        timeView.setMaxWidth(Integer.MAX_VALUE);
        headerView.post(() -> {
            // The header width minus its start and end padding and the start and end margins of
            // all three texts.
            int availableWidth = headerView.getWidth() - headerView.getPaddingStart()
                    - headerView.getPaddingEnd()
                    - MarginLayoutParamsCompat.getMarginStart((MarginLayoutParams) titleView.getLayoutParams())
                    - MarginLayoutParamsCompat.getMarginEnd((MarginLayoutParams) titleView.getLayoutParams())
                    - MarginLayoutParamsCompat.getMarginStart((MarginLayoutParams) dateView.getLayoutParams())
                    - MarginLayoutParamsCompat.getMarginEnd((MarginLayoutParams) dateView.getLayoutParams())
                    - MarginLayoutParamsCompat.getMarginStart((MarginLayoutParams) timeView.getLayoutParams())
                    - MarginLayoutParamsCompat.getMarginEnd((MarginLayoutParams) timeView.getLayoutParams());
            // Width is zero before layout, or negative when the margins exceed it. In that case
            // the caps stay unlimited.
            if (availableWidth <= 0) return;
            // For example, 1000 pixels free gives caps of 300, 500 and 200. Integer division on
            // 999 gives 299, 499 and 199.
            titleView.setMaxWidth(3 * availableWidth / 10);
            dateView.setMaxWidth(5 * availableWidth / 10);
            timeView.setMaxWidth(2 * availableWidth / 10);
        });
    }

    public int getDayOfMonth() {
        return datePicker.getDayOfMonth();
    }

    public int getHour() {
        return timePicker.getCurrentHour();
    }

    public int getMinute() {
        return timePicker.getCurrentMinute();
    }

    public int getMonth() {
        return datePicker.getMonth();
    }

    public int getYear() {
        return datePicker.getYear();
    }

    /**
     * Unlike collapsePanels, this ignores timePicker.isTouching(), does not notify the listener, and
     * forgets which panel closed last.
     */
    public void reset() {
        if (dateExpanded) {
            dateExpanded = false;
            dateView.setSelected(false);
            datePanel.setVisibility(View.GONE);
        }
        if (timeExpanded) {
            timeExpanded = false;
            timeView.setSelected(false);
            timePanel.setVisibility(View.GONE);
        }
        expandState = 0;
    }

    public void restoreExpanded(boolean wasDateExpanded, boolean wasTimeExpanded) {
        // Reopens only panels whose header text is visible. Both panels can open together here,
        // because neither closes the other. No listener is told, and expandState is unchanged.
        if (wasDateExpanded && dateView.getVisibility() == View.VISIBLE) {
            dateExpanded = true;
            dateView.setSelected(true);
            datePanel.setVisibility(View.VISIBLE);
        }
        if (wasTimeExpanded && timeView.getVisibility() == View.VISIBLE) {
            timeExpanded = true;
            timeView.setSelected(true);
            timePanel.setVisibility(View.VISIBLE);
        }
    }

    public void setDate(int year, int month, int day) {
        // Writes the header text directly, without the date listener.
        datePicker.updateDate(year, month, day);
        updateDateText(year, month, day);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Header widths can change with the configuration, so the 3:5:2 caps are recomputed.
        updateTitleWidths();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            // Refreshes both header texts from the pickers each time the window regains focus.
            initDateTime();
        }
    }

    public void setTime(int hour, int minute) {
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        // Writes the header text directly; the time listener is not called from here.
        timeView.setText(String.format(Locale.ROOT, "%02d:%02d", hour, minute));
    }

    public void toggleDate() {
        // The toggle is ignored while the open time picker is being touched, so its panel stays
        // open.
        if (timeExpanded && timePicker.isTouching()) return;
        if (timeExpanded) {
            timeExpanded = false;
            timeView.setSelected(false);
            timePanel.setVisibility(View.GONE);
        }
        dateExpanded = !dateExpanded;
        dateView.setSelected(dateExpanded);
        datePanel.setVisibility(dateExpanded ? View.VISIBLE : View.GONE);
        // expandState is recorded only when the date panel closes. Opening it leaves the previous
        // value for the next header tap.
        if (!dateExpanded) expandState = 1;
        notifyExpandChanged();
    }

    public void toggleTime() {
        // Same touch guard as toggleDate: the call does nothing while the open time picker is
        // being touched.
        if (timeExpanded && timePicker.isTouching()) return;
        if (dateExpanded) {
            dateExpanded = false;
            dateView.setSelected(false);
            datePanel.setVisibility(View.GONE);
        }
        timeExpanded = !timeExpanded;
        timeView.setSelected(timeExpanded);
        timePanel.setVisibility(timeExpanded ? View.VISIBLE : View.GONE);
        // Records only a close, so a header tap with nothing open reopens the time picker first.
        if (!timeExpanded) expandState = 2;
        notifyExpandChanged();
    }

    /**
     * Hiding the date text also closes its panel. The expand listener is not notified and
     * expandState is kept.
     */
    public void setDatePickerVisible(boolean visible) {
        dateView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible && dateExpanded) {
            dateExpanded = false;
            dateView.setSelected(false);
            datePanel.setVisibility(View.GONE);
        }
    }

    public void setOnDateChangedListener(@Nullable OnDateChangedListener listener) {
        this.dateListener = listener;
    }

    public void setOnExpandStateChangedListener(@Nullable OnExpandStateChangedListener listener) {
        this.expandListener = listener;
    }

    public void setOnTimeChangedListener(@Nullable OnTimeChangedListener listener) {
        this.timeListener = listener;
    }

    /**
     * Mirrors setDatePickerVisible for the time text and time panel, again without notifying the
     * expand listener.
     */
    public void setTimePickerVisible(boolean visible) {
        timeView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible && timeExpanded) {
            timeExpanded = false;
            timeView.setSelected(false);
            timePanel.setVisibility(View.GONE);
        }
    }

    public void setTitleText(@Nullable String text) {
        titleView.setText(text);
    }

    /**
     * The order matters: initViews must run before bindListeners and readAttributes, which use the
     * found views, and initDateTime runs last to fill the header text.
     */
    public DatePickerPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        initViews(context);
        bindListeners();
        readAttributes(context, attrs);
        initDateTime();
    }

    public interface OnDateChangedListener {
        void onDateChanged(DatePickerPanel view, int year, int month, int dayOfMonth);
    }

    public interface OnExpandStateChangedListener {
        void onExpandStateChanged(boolean datePickerExpanded, boolean timePickerExpanded);
    }

    public interface OnTimeChangedListener {
        void onTimeChanged(DatePickerPanel view, int hourOfDay, int minute);
    }
}
