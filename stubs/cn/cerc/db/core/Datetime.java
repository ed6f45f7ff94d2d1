// Stand-in for the framework's date-time value (cn.cerc.db.core.Datetime). A Datetime is a point in
// local time (seconds precision) or empty; methods that move it return a new value of the same
// kind (Datetime, FastDate or FastTime; from a FastDate, one with a time of day is a Datetime) and
// leave this one as it is. toString gives "yyyy-MM-dd HH:mm:ss" (FastDate "yyyy-MM-dd", FastTime
// "HH:mm:ss"); an empty value gives "".
package cn.cerc.db.core;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class Datetime implements Serializable, Comparable<Datetime>, Cloneable {
    private static final long serialVersionUID = 1L;

    public enum DateType {
        Year, Month, Day, Hour, Minute, Second;
    }

    /** The value; null when empty. */
    protected LocalDateTime data;

    public Datetime() {
        this.data = LocalDateTime.now().withNano(0);
    }

    public Datetime(String text) {
        this.data = parse(text);
    }

    public Datetime(long timestamp) {
        this.data = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault()).withNano(0);
    }

    public Datetime(Date date) {
        this.data = date == null ? null : toLocal(date);
    }

    public Datetime(LocalDateTime value) {
        this.data = value == null ? null : value.withNano(0);
    }

    public Datetime(LocalDate value) {
        this.data = value == null ? null : value.atStartOfDay();
    }

    public Datetime(Datetime value) {
        this.data = value == null ? null : value.data;
    }

    public Datetime(int year, int month, int day) {
        this.data = LocalDate.of(year, month, day).atStartOfDay();
    }

    /** An empty value. */
    public static Datetime zero() {
        Datetime result = new Datetime();
        result.data = null;
        return result;
    }

    public static Datetime now() {
        return new Datetime();
    }

    private static LocalDateTime toLocal(Date date) {
        if (date instanceof java.sql.Date sd)
            return sd.toLocalDate().atStartOfDay();
        if (date instanceof java.sql.Time st)
            return LocalDate.of(1970, 1, 1).atTime(st.toLocalTime());
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault()).withNano(0);
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd", "yyyy-MM",
     * "yyyyMM", "yyyy" and "HH:mm[:ss]"; a blank or unreadable text (or a zero date) gives empty.
     */
    static LocalDateTime parse(String text) {
        if (text == null)
            return null;
        String s = text.trim().replace('/', '-').replace('T', ' ');
        if (s.isEmpty() || s.startsWith("0000"))
            return null;
        int dot = s.indexOf('.');
        if (dot > 0 && s.indexOf(':') > 0)
            s = s.substring(0, dot);
        try {
            if (s.matches("\\d{4}"))
                return LocalDate.of(Integer.parseInt(s), 1, 1).atStartOfDay();
            if (s.matches("\\d{6}"))
                return LocalDate.of(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4)), 1)
                        .atStartOfDay();
            if (s.matches("\\d{8}"))
                return LocalDate.of(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4, 6)),
                        Integer.parseInt(s.substring(6))).atStartOfDay();
            if (s.matches("\\d{1,2}:\\d{1,2}(:\\d{1,2})?"))
                return LocalDate.of(1970, 1, 1).atTime(parseTime(s));
            String[] parts = s.split("\\s+", 2);
            String[] ymd = parts[0].split("-");
            int year = Integer.parseInt(ymd[0]);
            int month = ymd.length > 1 ? Integer.parseInt(ymd[1]) : 1;
            int day = ymd.length > 2 ? Integer.parseInt(ymd[2]) : 1;
            LocalDate date = LocalDate.of(year, month, day);
            if (parts.length > 1)
                return date.atTime(parseTime(parts[1]));
            return date.atStartOfDay();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static LocalTime parseTime(String s) {
        String[] hms = s.split(":");
        int hour = Integer.parseInt(hms[0]);
        int minute = hms.length > 1 ? Integer.parseInt(hms[1]) : 0;
        int second = hms.length > 2 ? Integer.parseInt(hms[2]) : 0;
        return LocalTime.of(hour, minute, second);
    }

    /** A copy of the same kind holding the given value. */
    protected Datetime build(LocalDateTime value) {
        try {
            Datetime result = (Datetime) super.clone();
            result.data = value;
            return result;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Datetime clone() {
        return build(data);
    }

    public boolean isEmpty() {
        return data == null;
    }

    public boolean isPresent() {
        return data != null;
    }

    /** The value as LocalDateTime; an empty value reads as 1970-01-01 00:00:00. */
    protected LocalDateTime value() {
        return data != null ? data : LocalDate.of(1970, 1, 1).atStartOfDay();
    }

    public long getTimestamp() {
        return value().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public Date asBaseDate() {
        return new Date(getTimestamp());
    }

    public LocalDate asLocalDate() {
        return value().toLocalDate();
    }

    public LocalDateTime asLocalDateTime() {
        return value();
    }

    public java.sql.Timestamp asTimestamp() {
        return java.sql.Timestamp.valueOf(value());
    }

    /** Formats with java.time patterns (e.g. "yyyyMM", "yyyy-MM-dd HH:mm:ss"); an empty value gives "". */
    public String format(String pattern) {
        if (data == null)
            return "";
        return data.format(DateTimeFormatter.ofPattern(pattern));
    }

    /** yyyy-MM-dd */
    public String getDate() {
        return format("yyyy-MM-dd");
    }

    /** HH:mm:ss */
    public String getTime() {
        return format("HH:mm:ss");
    }

    /** yyyyMM */
    public String getYearMonth() {
        return format("yyyyMM");
    }

    /** MM-dd */
    public String getMonthDay() {
        return format("MM-dd");
    }

    /** yyyy */
    public String getYear() {
        return format("yyyy");
    }

    /** yyyy-MM-dd HH:mm:ss */
    public String getFull() {
        return format("yyyy-MM-dd HH:mm:ss");
    }

    public int get(DateType type) {
        LocalDateTime v = value();
        return switch (type) {
        case Year -> v.getYear();
        case Month -> v.getMonthValue();
        case Day -> v.getDayOfMonth();
        case Hour -> v.getHour();
        case Minute -> v.getMinute();
        case Second -> v.getSecond();
        };
    }

    public int getMonth() {
        return get(DateType.Month);
    }

    public int getDay() {
        return get(DateType.Day);
    }

    public int getHour() {
        return get(DateType.Hour);
    }

    public int getMinute() {
        return get(DateType.Minute);
    }

    public int getSecond() {
        return get(DateType.Second);
    }

    /** Moves by value units (negative goes back); an empty value stays empty. */
    public Datetime inc(DateType type, int value) {
        if (data == null)
            return build(null);
        return build(switch (type) {
        case Year -> data.plusYears(value);
        case Month -> data.plusMonths(value);
        case Day -> data.plusDays(value);
        case Hour -> data.plusHours(value);
        case Minute -> data.plusMinutes(value);
        case Second -> data.plusSeconds(value);
        });
    }

    /** Drops everything below the given unit: cut(Day) gives the day start, cut(Month) the month's first day. */
    public Datetime cut(DateType type) {
        if (data == null)
            return build(null);
        LocalDateTime v = data;
        return build(switch (type) {
        case Year -> LocalDate.of(v.getYear(), 1, 1).atStartOfDay();
        case Month -> LocalDate.of(v.getYear(), v.getMonthValue(), 1).atStartOfDay();
        case Day -> v.toLocalDate().atStartOfDay();
        case Hour -> v.truncatedTo(ChronoUnit.HOURS);
        case Minute -> v.truncatedTo(ChronoUnit.MINUTES);
        case Second -> v;
        });
    }

    /** First day of the month, 00:00:00. */
    public Datetime toMonthBof() {
        return cut(DateType.Month);
    }

    /** Last day of the month, 23:59:59. */
    public Datetime toMonthEof() {
        if (data == null)
            return build(null);
        LocalDate first = data.toLocalDate().withDayOfMonth(1);
        return build(first.plusMonths(1).minusDays(1).atTime(23, 59, 59));
    }

    public Datetime toDayStart() {
        return cut(DateType.Day);
    }

    public Datetime toDayEnd() {
        if (data == null)
            return build(null);
        return build(data.toLocalDate().atTime(23, 59, 59));
    }

    public Datetime toYearBof() {
        return cut(DateType.Year);
    }

    public Datetime toYearEof() {
        if (data == null)
            return build(null);
        return build(LocalDate.of(data.getYear(), 12, 31).atTime(23, 59, 59));
    }

    /**
     * this minus other, in whole units: Year and Month count calendar years/months, Day counts calendar
     * days, Hour/Minute/Second the whole units of time between.
     */
    public long subtract(DateType type, Datetime other) {
        LocalDateTime a = value();
        LocalDateTime b = other == null ? LocalDate.of(1970, 1, 1).atStartOfDay() : other.value();
        return switch (type) {
        case Year -> a.getYear() - b.getYear();
        case Month -> (a.getYear() * 12L + a.getMonthValue()) - (b.getYear() * 12L + b.getMonthValue());
        case Day -> a.toLocalDate().toEpochDay() - b.toLocalDate().toEpochDay();
        case Hour -> ChronoUnit.HOURS.between(b, a);
        case Minute -> ChronoUnit.MINUTES.between(b, a);
        case Second -> ChronoUnit.SECONDS.between(b, a);
        };
    }

    public boolean before(Datetime other) {
        return compareTo(other) < 0;
    }

    public boolean after(Datetime other) {
        return compareTo(other) > 0;
    }

    @Override
    public int compareTo(Datetime other) {
        if (other == null)
            return 1;
        return Long.compare(getTimestamp(), other.getTimestamp());
    }

    public FastDate toFastDate() {
        return data == null ? FastDate.empty() : new FastDate(data.toLocalDate());
    }

    public FastTime toFastTime() {
        FastTime result = new FastTime();
        result.data = data;
        return result;
    }

    public Datetime toDatetime() {
        Datetime result = new Datetime();
        result.data = data;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Datetime other))
            return false;
        return toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return format("yyyy-MM-dd HH:mm:ss");
    }
}
