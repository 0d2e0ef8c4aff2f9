/*
 * Picks a fixed festival name for a grid cell from the calendar's current solar and lunar month
 * and the cell's row and column, without reading the cell's day.
 */
package miuix.pickerwidget.widget.Calendar;

import lunar.ChineseCalendar;

abstract class LunarFestivals {

    // Returns the holiday shown in the given grid cell for the calendar's current date, or null.
    static String getFestival(int row, int column, int firstWeekOffset, ChineseCalendar calendar) {
        int solarMonth = calendar.get(ChineseCalendar.MONTH);
        int lunarMonth = calendar.get(ChineseCalendar.LUNAR_MONTH);
        if (solarMonth == 4 && row == 1 && column == 6) {
            return "母亲节";
        }
        if (solarMonth == 5 && row == 2 && column == 6) {
            return "父亲节";
        }
        if (solarMonth == 10 && column == 3) {
            // If the month's first-weekday offset is below 4 the name goes in row 3, otherwise row
            // 4; offset 2 picks row 3.
            int gratitudeRow = firstWeekOffset < 4 ? 3 : 4;
            if (gratitudeRow == row) {
                return "感恩节";
            }
        }
        if (lunarMonth == 11) {
            // The last day of lunar month index 11 is found from that lunar month's actual length.
            int lastDay = calendar.getActualMaximum(ChineseCalendar.LUNAR_DAY);
            if (calendar.get(ChineseCalendar.LUNAR_DAY) == lastDay) {
                return "除夕";
            }
        }
        return null;
    }
}
