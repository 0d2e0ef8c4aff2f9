/*
 * A vertical panel whose header shows a title, a date text and a time text. Tapping the date or
 * time text opens the matching picker section below it. toggleCalendar and toggleTime each close
 * the other section before flipping their own. Every path that opens or closes a section updates
 * three things together: the expand flag, the toggle's selected state and the container's
 * visibility. The toggles and the header collapse also report the new pair of flags to the
 * expand-state listener. Picker callbacks and the lunar switch rewrite the header texts and pass
 * the values on to the registered listeners.
 */
package miuix.appcompat.app;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.MarginLayoutParamsCompat;

import java.util.Calendar;
import java.util.Locale;

import app.resources.ResourceIdTable;

import com.miui.torrera.R;

import miuix.pickerwidget.widget.Calendar.CalendarDatePicker;
import miuix.pickerwidget.widget.TimePicker;
import miuix.slidingwidget.widget.SlidingButton;

public class CalendarDateTimePickerPanel extends LinearLayout {
    /**
     * Mirrors whether calendarContainer is shown. Each method that writes it also sets
     * calendarToggleView's selected state to the same value.
     */
    private boolean calendarExpanded;
    private LinearLayout calendarContainer;
    private CalendarDatePicker calendarPicker;
    private SlidingButton lunarSwitch;
    private View headerView;
    private OnDateChangedListener dateChangedListener;
    // Section the header click reopens: 1 calendar, 2 time, 0 none yet
    private int expandState;
    private OnExpandStateChangedListener expandStateListener;
    private OnLunarCheckedChangeListener lunarCheckedListener;
    private View lunarSwitchContainer;
    private OnTimeChangedListener timeChangedListener;
    private LinearLayout timeContainer;
    private TimePicker timePicker;
    /**
     * Same pairing as calendarExpanded, for timeContainer and timeToggleView. While it is true and
     * the time picker reports a touch, collapse and both toggles leave everything unchanged.
     */
    private boolean timeExpanded;
    private TextView calendarToggleView;
    private TextView timeToggleView;
    private TextView titleView;

    /**
     * Delegates with defStyleAttr 0, so only the XML attributes and the theme apply.
     */
    public CalendarDateTimePickerPanel(Context context, @Nullable AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Does nothing at all while the time section is open and timePicker.isTouching() is true. Both toggles
     * share this guard, so header taps and toggles leave the time section open in that state.
     */
    private void collapse() {
        if (this.timeExpanded && this.timePicker.isTouching()) {
            return;
        }
        if (this.calendarExpanded) {
            this.calendarExpanded = false;
            this.calendarToggleView.setSelected(false);
            this.calendarContainer.setVisibility(GONE);
        }
        if (this.timeExpanded) {
            this.timeExpanded = false;
            this.timeToggleView.setSelected(false);
            this.timeContainer.setVisibility(GONE);
        }
        // Runs only after the touch guard has passed and both flags are cleared, so the listener
        // receives (false, false) here.
        notifyExpandStateChanged();
    }

    /**
     * Applies only attributes that are present in the XML, so absent ones keep the inflated
     * layout's state. The true default passed to getBoolean is never used, because hasValue is
     * checked first. An empty titleText keeps the inflated title. This must run after initViews,
     * because the setters touch the cached views.
     */
    private void applyAttributes(Context context, @Nullable AttributeSet attributeSet) {
        if (attributeSet == null) {
            return;
        }
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.CalendarDateTimePickerPanel);
        try {
            String title = typedArray.getString(R.styleable.CalendarDateTimePickerPanel_titleText);
            if (!TextUtils.isEmpty(title)) {
                this.titleView.setText(title);
            }
            if (typedArray.hasValue(R.styleable.CalendarDateTimePickerPanel_lunarSwitchVisible)) {
                setLunarSwitchVisible(typedArray.getBoolean(R.styleable.CalendarDateTimePickerPanel_lunarSwitchVisible, true));
            }
            if (typedArray.hasValue(R.styleable.CalendarDateTimePickerPanel_calendarVisible)) {
                setCalendarVisible(typedArray.getBoolean(R.styleable.CalendarDateTimePickerPanel_calendarVisible, true));
            }
            if (typedArray.hasValue(R.styleable.CalendarDateTimePickerPanel_timePickerVisible)) {
                setTimePickerVisible(typedArray.getBoolean(R.styleable.CalendarDateTimePickerPanel_timePickerVisible, true));
            }
        } finally {
            // Recycling in finally returns the TypedArray even if one of the setters throws.
            typedArray.recycle();
        }
    }

    private void setupListeners() {
        // The header tap acts as a single open/close switch. If a section is open, it records
        // which one and collapses. Otherwise it reopens the last-closed section, falling back to
        // whichever toggle is visible. Example: with time open, a tap stores 2 and closes it; the
        // next tap finds expandState 2 and a visible time toggle, so toggleTime reopens the time
        // section.
        this.headerView.setOnClickListener(view -> {
            if (this.calendarExpanded || this.timeExpanded) {
                // Calendar wins when setExpandState has left both sections open. expandState is
                // written before collapse, so it changes even when collapse's touch guard returns
                // early.
                this.expandState = this.calendarExpanded ? 1 : 2;
                collapse();
            } else if (this.expandState == 2) {
                if (this.timeToggleView.getVisibility() == VISIBLE) {
                    toggleTime();
                } else if (this.calendarToggleView.getVisibility() == VISIBLE) {
                    toggleCalendar();
                }
            } else if (this.calendarToggleView.getVisibility() == VISIBLE) {
                toggleCalendar();
            } else if (this.timeToggleView.getVisibility() == VISIBLE) {
                toggleTime();
            }
        });
        this.calendarToggleView.setOnClickListener(view -> {
            toggleCalendar();
        });
        this.timeToggleView.setOnClickListener(view -> {
            toggleTime();
        });
        // Sets the picker's lunar mode first, then reads the date and builds the text. It updates
        // the header, then notifies the lunar listener before the date listener. When the switch
        // is unchecked, lunarDate is null and the header shows the numeric date.
        this.lunarSwitch.setOnPerformCheckedChangeListener((compoundButton, isChecked) -> {
            this.calendarPicker.setLunarMode(isChecked);
            int year = this.calendarPicker.getYear();
            int month = this.calendarPicker.getMonth();
            int dayOfMonth = this.calendarPicker.getDayOfMonth();
            String lunarDate = isChecked ? getLunarDate(year, month, dayOfMonth) : null;
            updateDateText(year, month, dayOfMonth, lunarDate);
            if (this.lunarCheckedListener != null) {
                this.lunarCheckedListener.onLunarCheckedChanged(isChecked);
            }
            if (this.dateChangedListener != null) {
                this.dateChangedListener.onDateChanged(this, year, month, dayOfMonth, lunarDate);
            }
        });
        // Ignores the picker's own lunarText argument and recomputes it from the switch, so the
        // header and the listener get null whenever the switch is off.
        this.calendarPicker.setOnDateChangedListener((calendarView, year, month, dayOfMonth, lunarText) -> {
            String lunarDate = this.lunarSwitch.isChecked() ? getLunarDate(year, month, dayOfMonth) : null;
            updateDateText(year, month, dayOfMonth, lunarDate);
            if (this.dateChangedListener != null) {
                this.dateChangedListener.onDateChanged(this, year, month, dayOfMonth, lunarDate);
            }
        });
        // Locale.ROOT with zero padding turns 9 and 5 into 09:05 with ASCII digits on any device
        // locale.
        this.timePicker.setOnTimeChangedListener((timePicker, hourOfDay, minute) -> {
            this.timeToggleView.setText(String.format(Locale.ROOT, "%02d:%02d", Integer.valueOf(hourOfDay), Integer.valueOf(minute)));
            if (this.timeChangedListener != null) {
                this.timeChangedListener.onTimeChanged(this, hourOfDay, minute);
            }
        });
    }

    /**
     * Inflates into this panel with attachToRoot true, then caches every child view the other
     * methods dereference. It must run before any of them.
     */
    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.calendar_date_time_picker_panel, this, true);
        this.titleView = findViewById(ResourceIdTable.pickerPanelTitle);
        this.calendarToggleView = findViewById(ResourceIdTable.pickerPanelDate);
        this.timeToggleView = findViewById(ResourceIdTable.pickerPanelTime);
        this.headerView = findViewById(ResourceIdTable.pickerPanelHeader);
        this.calendarContainer = findViewById(ResourceIdTable.calendarContainer);
        this.calendarPicker = findViewById(ResourceIdTable.calendarDatePicker);
        this.lunarSwitchContainer = findViewById(ResourceIdTable.lunarSwitchContainer);
        this.lunarSwitch = findViewById(ResourceIdTable.lunarSwitch);
        this.timeContainer = findViewById(ResourceIdTable.timePickerContainer);
        this.timePicker = findViewById(ResourceIdTable.timePicker);
        // A 24-hour view matches the %02d:%02d header text, which has no AM/PM part.
        this.timePicker.setIs24HourView(Boolean.TRUE);
        // Posted rather than called directly, so it does not run inside the constructor, where the
        // header has no width yet.
        this.headerView.post(() -> {
            updateTextWidths();
        });
    }

    private void notifyExpandStateChanged() {
        if (this.expandStateListener != null) {
            this.expandStateListener.onExpandStateChanged(this.calendarExpanded, this.timeExpanded);
        }
    }

    /**
     * The date text comes from the picker's current date, and the time text comes from timePicker.
     * This runs on every focus gain, so the texts always match the pickers' values.
     */
    private void refreshHeaderTexts() {
        int year = this.calendarPicker.getYear();
        int month = this.calendarPicker.getMonth();
        int dayOfMonth = this.calendarPicker.getDayOfMonth();
        updateDateText(year, month, dayOfMonth, this.lunarSwitch.isChecked() ? getLunarDate(year, month, dayOfMonth) : null);
        this.timeToggleView.setText(String.format(Locale.ROOT, "%02d:%02d", Integer.valueOf(getHour()), Integer.valueOf(getMinute())));
    }

    /**
     * A non-empty lunar text wins. Otherwise the date shows as year/month/day, with the month
     * raised by 1 from its 0-based value: (5, 0, 7) gives 0005/01/07. A null lunarText also takes
     * the numeric branch.
     */
    private void updateDateText(int year, int month, int dayOfMonth, String lunarText) {
        String numericDate = String.format(Locale.ROOT, "%04d/%02d/%02d", Integer.valueOf(year), Integer.valueOf(month + 1), Integer.valueOf(dayOfMonth));
        if (!TextUtils.isEmpty(lunarText)) {
            this.calendarToggleView.setText(lunarText);
        } else {
            this.calendarToggleView.setText(numericDate);
        }
    }

    /**
     * First removes the old caps so the next layout is not bounded by them. After that layout, it
     * splits the header's free width 3:5:2 among the title, date and time texts. Example: width
     * 1000 with 100 of padding and margins leaves 900, giving caps of 270, 450 and 180.
     */
    private void updateTextWidths() {
        this.titleView.setMaxWidth(Integer.MAX_VALUE);
        this.calendarToggleView.setMaxWidth(Integer.MAX_VALUE);
        this.timeToggleView.setMaxWidth(Integer.MAX_VALUE);
        this.headerView.post(() -> {
            int width = this.headerView.getWidth();
            int paddingStart = this.headerView.getPaddingStart();
            int paddingEnd = this.headerView.getPaddingEnd();
            ViewGroup.MarginLayoutParams titleParams = (ViewGroup.MarginLayoutParams) this.titleView.getLayoutParams();
            ViewGroup.MarginLayoutParams dateParams = (ViewGroup.MarginLayoutParams) this.calendarToggleView.getLayoutParams();
            ViewGroup.MarginLayoutParams timeParams = (ViewGroup.MarginLayoutParams) this.timeToggleView.getLayoutParams();
            // The casts require all three texts to have MarginLayoutParams from their parent.
            // Otherwise this throws ClassCastException.
            int paddingAndMargins = paddingStart + paddingEnd + MarginLayoutParamsCompat.getMarginStart(titleParams) + MarginLayoutParamsCompat.getMarginEnd(titleParams) + MarginLayoutParamsCompat.getMarginStart(dateParams) + MarginLayoutParamsCompat.getMarginEnd(dateParams) + MarginLayoutParamsCompat.getMarginStart(timeParams) + MarginLayoutParamsCompat.getMarginEnd(timeParams);
            int available = width - paddingAndMargins;
            // No room, as before the header is laid out, keeps the unbounded widths set above
            // instead of applying zero or negative caps.
            if (available <= 0) {
                return;
            }
            // Integer division floors each share, so the three caps can sum to a few pixels less
            // than available.
            int titleMaxWidth = (available * 3) / 10;
            int dateMaxWidth = (available * 5) / 10;
            int timeMaxWidth = (available * 2) / 10;
            this.titleView.setMaxWidth(titleMaxWidth);
            this.calendarToggleView.setMaxWidth(dateMaxWidth);
            this.timeToggleView.setMaxWidth(timeMaxWidth);
        });
    }

    public int getDayOfMonth() {
        return this.calendarPicker.getDayOfMonth();
    }

    public int getHour() {
        return this.timePicker.getCurrentHour();
    }

    public int getMinute() {
        return this.timePicker.getCurrentMinute();
    }

    /**
     * Passed through from the picker. updateDateText treats it as 0-based by adding 1.
     */
    public int getMonth() {
        return this.calendarPicker.getMonth();
    }

    public int getYear() {
        return this.calendarPicker.getYear();
    }

    /**
     * Delegates to the picker. A null or empty result makes updateDateText fall back to the
     * numeric date.
     */
    public String getLunarDate(int year, int month, int dayOfMonth) {
        return this.calendarPicker.getLunarDateText(year, month, dayOfMonth);
    }

    /**
     * Closes both sections and sets expandState to 0, so the next header tap opens the calendar
     * first. It does not notify the expand-state listener. Turning lunar off here sets the picker
     * mode and header text directly, without going through the switch's listener.
     */
    public void reset() {
        if (this.calendarExpanded) {
            this.calendarExpanded = false;
            this.calendarToggleView.setSelected(false);
            this.calendarContainer.setVisibility(GONE);
        }
        if (this.timeExpanded) {
            this.timeExpanded = false;
            this.timeToggleView.setSelected(false);
            this.timeContainer.setVisibility(GONE);
        }
        this.expandState = 0;
        if (this.lunarSwitch.isChecked()) {
            this.lunarSwitch.setChecked(false);
            this.calendarPicker.setLunarMode(false);
            updateDateText(getYear(), getMonth(), getDayOfMonth(), null);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // A configuration change can change the header width, so the 3:5:2 caps are recomputed.
        updateTextWidths();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            refreshHeaderTexts();
        }
    }

    /**
     * Only opens sections: a false argument leaves that section as it is, and a hidden toggle
     * blocks opening. Unlike the toggles, it can open both sections together, leaves expandState
     * alone and sends no listener callback.
     */
    public void setExpandState(boolean expandCalendar, boolean expandTime) {
        if (expandCalendar && this.calendarToggleView.getVisibility() == VISIBLE) {
            this.calendarExpanded = true;
            this.calendarToggleView.setSelected(true);
            this.calendarContainer.setVisibility(VISIBLE);
        }
        if (expandTime && this.timeToggleView.getVisibility() == VISIBLE) {
            this.timeExpanded = true;
            this.timeToggleView.setSelected(true);
            this.timeContainer.setVisibility(VISIBLE);
        }
    }

    public void setDate(int year, int month, int dayOfMonth) {
        // Calendar.getInstance keeps the current time of day and replaces only the year, month and
        // day. The default lenient Calendar rolls over out-of-range values: month 0, day 32
        // becomes day 1 of month 1.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        this.calendarPicker.updateDate(calendar.getTimeInMillis(), false);
        // The header text is built from the arguments, with lunar text only while the switch is
        // checked. The date listener is not called here.
        updateDateText(year, month, dayOfMonth, this.lunarSwitch.isChecked() ? getLunarDate(year, month, dayOfMonth) : null);
    }

    public void setTime(int hour, int minute) {
        this.timePicker.setCurrentHour(hour);
        this.timePicker.setCurrentMinute(minute);
        // Writes the header directly from the arguments, in the same format the time callback
        // uses.
        this.timeToggleView.setText(String.format(Locale.ROOT, "%02d:%02d", Integer.valueOf(hour), Integer.valueOf(minute)));
    }

    /**
     * Closes the time section first, then flips the calendar. On opening, it brings the picker's
     * lunar mode in line with the switch. On closing, it records 1 so the next header tap reopens
     * the calendar. Example: with time open, tapping the date closes time, opens the calendar and
     * reports (true, false).
     */
    public void toggleCalendar() {
        if (this.timeExpanded && this.timePicker.isTouching()) {
            return;
        }
        if (this.timeExpanded) {
            this.timeExpanded = false;
            this.timeToggleView.setSelected(false);
            this.timeContainer.setVisibility(GONE);
        }
        boolean expanded = !this.calendarExpanded;
        this.calendarExpanded = expanded;
        this.calendarToggleView.setSelected(expanded);
        this.calendarContainer.setVisibility(this.calendarExpanded ? VISIBLE : GONE);
        if (this.calendarExpanded) {
            boolean isChecked = this.lunarSwitch.isChecked();
            // setLunarMode is called only when the mode differs from the switch.
            if (this.calendarPicker.isLunarMode() != isChecked) {
                this.calendarPicker.setLunarMode(isChecked);
            }
        } else {
            this.expandState = 1;
        }
        notifyExpandStateChanged();
    }

    public void setCalendarFixedWidth(boolean fixedWidth) {
        if (this.calendarPicker != null) {
            // calendarPicker is null only if the inflated layout lacks that id.
            this.calendarPicker.setFixedWidth(fixedWidth);
        }
    }

    /**
     * Hiding the date toggle also closes an open calendar section, so its container is never left
     * showing. expandState and the listener are untouched. Showing the toggle does not reopen the
     * section.
     */
    public void setCalendarVisible(boolean visible) {
        this.calendarToggleView.setVisibility(visible ? VISIBLE : GONE);
        if (!visible && this.calendarExpanded) {
            this.calendarExpanded = false;
            this.calendarToggleView.setSelected(false);
            this.calendarContainer.setVisibility(GONE);
        }
    }

    /**
     * Keeps the switch, the picker's mode and the header text in step. The lunar text is read for
     * the picker's current date.
     */
    public void setLunarChecked(boolean checked) {
        this.lunarSwitch.setChecked(checked);
        this.calendarPicker.setLunarMode(checked);
        updateDateText(getYear(), getMonth(), getDayOfMonth(), checked ? getLunarDate(getYear(), getMonth(), getDayOfMonth()) : null);
    }

    /**
     * Hiding the switch also turns lunar mode off, so the header falls back to the numeric date.
     * Showing it leaves the switch state unchanged.
     */
    public void setLunarSwitchVisible(boolean visible) {
        this.lunarSwitchContainer.setVisibility(visible ? VISIBLE : GONE);
        if (!visible && this.lunarSwitch.isChecked()) {
            this.lunarSwitch.setChecked(false);
            this.calendarPicker.setLunarMode(false);
            updateDateText(getYear(), getMonth(), getDayOfMonth(), null);
        }
    }

    /**
     * Passing null removes the listener. Every callback site checks for null before calling.
     */
    public void setOnDateChangedListener(@Nullable OnDateChangedListener onDateChangedListener) {
        this.dateChangedListener = onDateChangedListener;
    }

    public void setOnExpandStateChangedListener(@Nullable OnExpandStateChangedListener onExpandStateChangedListener) {
        this.expandStateListener = onExpandStateChangedListener;
    }

    public void setOnLunarCheckedChangeListener(@Nullable OnLunarCheckedChangeListener onLunarCheckedChangeListener) {
        this.lunarCheckedListener = onLunarCheckedChangeListener;
    }

    public void setOnTimeChangedListener(@Nullable OnTimeChangedListener onTimeChangedListener) {
        this.timeChangedListener = onTimeChangedListener;
    }

    /**
     * Same rule as setCalendarVisible, for the time toggle and its section.
     */
    public void setTimePickerVisible(boolean visible) {
        this.timeToggleView.setVisibility(visible ? VISIBLE : GONE);
        if (!visible && this.timeExpanded) {
            this.timeExpanded = false;
            this.timeToggleView.setSelected(false);
            this.timeContainer.setVisibility(GONE);
        }
    }

    public void setTitleText(@Nullable String text) {
        this.titleView.setText(text);
    }

    /**
     * Mirrors toggleCalendar with the sections swapped. On closing, it records 2 so the header tap
     * reopens the time section first. There is no lunar mode to sync.
     */
    public void toggleTime() {
        if (this.timeExpanded && this.timePicker.isTouching()) {
            return;
        }
        if (this.calendarExpanded) {
            this.calendarExpanded = false;
            this.calendarToggleView.setSelected(false);
            this.calendarContainer.setVisibility(GONE);
        }
        boolean expanded = !this.timeExpanded;
        this.timeExpanded = expanded;
        this.timeToggleView.setSelected(expanded);
        this.timeContainer.setVisibility(this.timeExpanded ? VISIBLE : GONE);
        if (!this.timeExpanded) {
            this.expandState = 2;
        }
        notifyExpandStateChanged();
    }

    public CalendarDateTimePickerPanel(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.calendarExpanded = false;
        this.timeExpanded = false;
        this.expandState = 0;
        setOrientation(VERTICAL);
        // Order matters: initViews fills the fields that setupListeners and applyAttributes
        // dereference. applyAttributes may uncheck the lunar switch before refreshHeaderTexts reads
        // it.
        initViews(context);
        setupListeners();
        applyAttributes(context, attributeSet);
        // Fills both header texts from the pickers' starting values, so they are set before any
        // picker callback.
        refreshHeaderTexts();
    }

    /**
     * lunarText is null while the switch is off. month follows the picker's 0-based month.
     */
    public interface OnDateChangedListener {
        void onDateChanged(CalendarDateTimePickerPanel panel, int year, int month, int dayOfMonth, String lunarText);
    }

    public interface OnTimeChangedListener {
        void onTimeChanged(CalendarDateTimePickerPanel panel, int hourOfDay, int minute);
    }

    /**
     * Fired by the toggles and the header collapse only. setExpandState, reset and the visibility
     * setters change sections without calling it.
     */
    public interface OnExpandStateChangedListener {
        void onExpandStateChanged(boolean calendarExpanded, boolean timeExpanded);
    }

    public interface OnLunarCheckedChangeListener {
        void onLunarCheckedChanged(boolean checked);
    }
}
