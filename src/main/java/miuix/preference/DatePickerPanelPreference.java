/*
 * Backs a DatePickerPanel row and keeps its chosen date, time and expanded sections in fields of
 * the preference, because the row view can be recycled or rebuilt. Panel listeners installed at
 * bind copy every change into those fields before passing it on to the caller's listener. The next
 * bind resets the panel and replays the saved values, so the state survives rebinding.
 */
package miuix.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;

import com.miui.torrera.R;

import miuix.appcompat.app.DatePickerPanel;

public class DatePickerPanelPreference extends BasePreference {
    private String title;
    private boolean datePickerVisible;
    private boolean timePickerVisible;
    private boolean dateExpanded;
    private boolean timeExpanded;
    /**
     * Holds the last bound panel and is replaced on every bind.
     */
    private DatePickerPanel datePickerPanel;

    /**
     * -1 marks a date or time that has not been chosen yet.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;

    private DatePickerPanel.OnDateChangedListener dateChangeListener;
    private DatePickerPanel.OnTimeChangedListener timeChangeListener;

    public DatePickerPanelPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.datePickerPanelPreferenceStyle);
    }

    public DatePickerPanelPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        datePickerVisible = true;
        timePickerVisible = true;
        dateExpanded = false;
        timeExpanded = false;
        year = -1;
        month = -1;
        day = -1;
        hour = -1;
        minute = -1;

        // Overrides any dividerVisible value the super constructor read from the xml, so this row
        // never reports a divider.
        setDividerVisible(false);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DatePickerPanelPreference, defStyle, 0);
        // Null when titleText is absent.
        title = ta.getString(R.styleable.DatePickerPanelPreference_titleText);
        datePickerVisible = ta.getBoolean(R.styleable.DatePickerPanelPreference_datePickerVisible, true);
        timePickerVisible = ta.getBoolean(R.styleable.DatePickerPanelPreference_timePickerVisible, true);
        ta.recycle();
    }

    public void setOnDateChangedListener(DatePickerPanel.OnDateChangedListener listener) {
        dateChangeListener = listener;
    }

    public void setOnTimeChangedListener(DatePickerPanel.OnTimeChangedListener listener) {
        timeChangeListener = listener;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // 先重置面板，再恢复保存的日期、时间和展开状态
        datePickerPanel = (DatePickerPanel) holder.itemView;
        datePickerPanel.reset();
        datePickerPanel.setTitleText(title);
        datePickerPanel.setDatePickerVisible(datePickerVisible);
        datePickerPanel.setTimePickerVisible(timePickerVisible);
        // year > 0 skips the -1 sentinel, while hour uses >= 0 because 0 is a valid hour. minute
        // is applied only together with hour.
        if (year > 0) {
            datePickerPanel.setDate(year, month, day);
        }
        if (hour >= 0) {
            datePickerPanel.setTime(hour, minute);
        }
        datePickerPanel.restoreExpanded(dateExpanded, timeExpanded);

        // Stores the values before forwarding, so the date is kept even when no caller listener is
        // set.
        datePickerPanel.setOnDateChangedListener((datePanel, pyear, pmonth, pday) -> {
            this.year = pyear;
            this.month = pmonth;
            this.day = pday;
            // Read into a local so that the null check and the call see the same listener.
            DatePickerPanel.OnDateChangedListener listener = this.dateChangeListener;
            if (listener != null) {
                listener.onDateChanged(datePanel, pyear, pmonth, pday);
            }

        });

        datePickerPanel.setOnTimeChangedListener((timePanel, phour, pminute) -> {
            this.hour = phour;
            this.minute = pminute;
            DatePickerPanel.OnTimeChangedListener listener = this.timeChangeListener;
            if (listener != null) {
                listener.onTimeChanged(timePanel, phour, pminute);
            }
        });

        // Only stored, not forwarded, and restoreExpanded applies it on the next bind.
        datePickerPanel.setOnExpandStateChangedListener((datePickerExpanded, timePickerExpanded) -> {
            this.dateExpanded = datePickerExpanded;
            this.timeExpanded = timePickerExpanded;
        });
    }

}
