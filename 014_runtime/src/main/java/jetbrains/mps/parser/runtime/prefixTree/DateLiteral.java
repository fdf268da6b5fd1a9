/*
 * Holds a partly typed date and time as fourteen digit slots: four for the year and two each for
 * month, day, hour, minute and second. Each slot is -1 until setDigit fills it, and the object
 * also records the current DateNode. toCalendar fills unset slots from the current time and clamps
 * each field into its valid range. getSuggestion formats that calendar with the pattern the node
 * chooses, and getFormat asks the node for its presentation text.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateLiteral {

  /**
   * The slot layout is year 0..3, month 4..5, day 6..7, hour 8..9, minute 10..11 and second
   * 12..13.
   */
  public static final int YEAR_INDEX = 0;
  public static final int YEAR_LENGTH = 4;
  public static final int MONTH_INDEX = YEAR_INDEX + YEAR_LENGTH;
  public static final int MONTH_LENGTH = 2;
  public static final int DAY_INDEX = MONTH_INDEX + MONTH_LENGTH;
  public static final int DAY_LENGTH = 2;


  public static final int HOUR_INDEX = DAY_INDEX + DAY_LENGTH;
  public static final int HOUR_LENGTH = 2;
  public static final int MINUTE_INDEX = HOUR_INDEX + HOUR_LENGTH;
  public static final int MINUTE_LENGTH = 2;
  public static final int SECOND_INDEX = MINUTE_INDEX + MINUTE_LENGTH;
  public static final int SECOND_LENGTH = 2;

  public enum Type {
    YEAR,
    MONTH,
    HOUR;

    /**
     * Enum constants are single instances, so each root node set here is shared by every user of
     * that Type.
     */
    private DateNode rootNode;

    public DateNode getRootNode() {
      return rootNode;
    }

    public void setRootNode(DateNode rootNode) {
      this.rootNode = rootNode;
    }
  }

  private DateNode node;

  private byte[] data = new byte[SECOND_INDEX + SECOND_LENGTH];


  public DateLiteral(DateNode node) {
    this.node = node;
    // A value of -1 marks an unset digit; getValue treats a whole field as unset when its first
    // digit is -1.
    for (int i = 0; i < data.length; i++) {
      data[i] = -1;
    }
  }

  public String getSuggestion(TimeZone timeZone) {
    Calendar calendar = toCalendar(timeZone);
    String format = node.getSuggestionFormat(this);
    SimpleDateFormat formatter = new SimpleDateFormat(format);
    formatter.setTimeZone(timeZone);
    return formatter.format(calendar.getTime());
  }

  public String getFormat() {
    return node.getFormatPresentation(this);
  }

  public DateNode getNode() {
    return node;
  }

  public void setNode(DateNode node) {
    this.node = node;
  }

  /**
   * The index is not range-checked, and the digit is expected to be 0..9 because getValue
   * multiplies by 10 per slot.
   */
  public void setDigit(int index, int digit) {
    data[index] = (byte) digit;
  }

  public Calendar toCalendar(TimeZone defaultTimeZone) {
    Calendar calendar = new GregorianCalendar(defaultTimeZone);
    // Starts from the present date and time in the given zone, and typed digits then overwrite
    // single slots. For example, a typed year "19" with the current year 2024 gives slots 1,9,2,4,
    // which is 1924.
    byte[] current = new byte[SECOND_INDEX + SECOND_LENGTH];
    setValue(current,YEAR_INDEX, YEAR_LENGTH, calendar.get(Calendar.YEAR));
    setValue(current, MONTH_INDEX, MONTH_LENGTH, calendar.get(Calendar.MONTH) + 1);
    setValue(current, DAY_INDEX, DAY_LENGTH, calendar.get(Calendar.DAY_OF_MONTH));
    setValue(current, HOUR_INDEX, HOUR_LENGTH, calendar.get(Calendar.HOUR_OF_DAY));
    setValue(current, MINUTE_INDEX, MINUTE_LENGTH, calendar.get(Calendar.MINUTE));
    setValue(current,SECOND_INDEX, SECOND_LENGTH, calendar.get(Calendar.SECOND));

    for (int i = 0; i < data.length; i++) {
      if (data[i] != -1) current[i] = data[i];
    }

    //put all in range (working with day of month is funny because of rolling calendar)
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    int value;
    value = getValue(current, YEAR_INDEX, YEAR_LENGTH);
    calendar.set(Calendar.YEAR, value);
    value = getValue(current, MONTH_INDEX, MONTH_LENGTH);
    // Converts the 1-based month to the zero-based calendar value before clamping, so a typed
    // month 13 becomes 12 and is clamped to 11, December.
    setInRange(calendar, Calendar.MONTH, value-1); //Calendar months are zero-based
    value = getValue(current, DAY_INDEX, DAY_LENGTH);
    // The day is clamped against the month and year already set, so day 31 in April becomes 30.
    // This is why the day was first set to 1 and why the month is set before the day.
    setInRange(calendar, Calendar.DAY_OF_MONTH, value);
    value = getValue(current,HOUR_INDEX, HOUR_LENGTH);
    setInRange(calendar, Calendar.HOUR_OF_DAY, value);
    value = getValue(current,MINUTE_INDEX, MINUTE_LENGTH);
    setInRange(calendar, Calendar.MINUTE, value);
    value = getValue(current, SECOND_INDEX, SECOND_LENGTH);
    setInRange(calendar, Calendar.SECOND, value);

    return calendar;
  }

  private void setInRange(Calendar calendar, int calendarField, int value) {
    int min = calendar.getActualMinimum(calendarField);
    int max = calendar.getActualMaximum(calendarField);
    // The actual minimum and maximum depend on the calendar's other fields as they are set at this
    // point.
    calendar.set(calendarField, Math.max(min, Math.min(value, max)));
  }

  /**
   * Works in the default time zone from the current date, replacing the year and month when they
   * are set. For example, year 2024 and month 2 give 29.
   */
  public int getDaysInMoth() {
    Calendar calendar = new GregorianCalendar();
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    if(getYear() != -1) calendar.set(Calendar.YEAR, getYear());
    if(getMonth() != -1) calendar.set(Calendar.MONTH, getMonth()-1);
    return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
  }

  public int getYear() {
    return getValue(data, YEAR_INDEX, YEAR_LENGTH);
  }

  public int getMonth() {
    return getValue(data, MONTH_INDEX, MONTH_LENGTH);
  }

  public int getDay() {
    return getValue(data, DAY_INDEX, DAY_LENGTH);
  }

  public int getHour() {
    return getValue(data,HOUR_INDEX, HOUR_LENGTH);
  }

  public int getMinute() {
    return getValue(data,MINUTE_INDEX, MINUTE_LENGTH);
  }

  public int getSecond() {
    return getValue(data,SECOND_INDEX, SECOND_LENGTH);
  }

  private int getValue(byte[] data, int index, int length) {
    // Returns -1 only when the first digit is unset; later unset digits count as 0, so month slots
    // 1,-1 read as 10.
    int value = -1;
    if (data[index] != -1) {
      value = 0;
      for (int i = index; i < index + length; i++) {
        byte d = data[i];
        value = value * 10 + (d != -1 ? d : 0);
      }
    }
    return value;
  }

  private void setValue(byte[] data, int index, int length, int value) {
    // Fills the slots from the last to the first, so a value wider than the field keeps only its
    // low digits; 2024 written into two slots becomes 2,4.
    for (int i = index + length-1; i >= index; i--) {
      data[i] = (byte) (value % 10);
      value /= 10;
    }
  }


}
