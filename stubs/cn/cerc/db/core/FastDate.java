// Stand-in for the framework's date-only value (cn.cerc.db.core.FastDate): a Datetime at 00:00:00
// whose toString is "yyyy-MM-dd". A value moved from it to a time of day (toDayEnd, toMonthEof,
// inc by hours) is a plain Datetime, so it keeps that time.
package cn.cerc.db.core;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;

public class FastDate extends Datetime {
    private static final long serialVersionUID = 1L;

    public FastDate() {
        super();
        this.data = data.toLocalDate().atStartOfDay();
    }

    public FastDate(String text) {
        super(text);
        if (data != null)
            this.data = data.toLocalDate().atStartOfDay();
    }

    public FastDate(Date date) {
        super(date);
        if (data != null)
            this.data = data.toLocalDate().atStartOfDay();
    }

    public FastDate(LocalDate date) {
        super(date);
    }

    public FastDate(long timestamp) {
        super(timestamp);
        this.data = data.toLocalDate().atStartOfDay();
    }

    public FastDate(Datetime value) {
        super(value == null || value.isEmpty() ? null : value.data.toLocalDate());
    }

    public static FastDate empty() {
        FastDate result = new FastDate();
        result.data = null;
        return result;
    }

    @Override
    protected Datetime build(LocalDateTime value) {
        if (value == null || value.toLocalTime().equals(LocalTime.MIDNIGHT))
            return super.build(value);
        return new Datetime(value);
    }

    @Override
    public FastDate clone() {
        return (FastDate) build(data);
    }

    @Override
    public FastDate cut(DateType type) {
        return (FastDate) super.cut(type);
    }

    @Override
    public FastDate toMonthBof() {
        return (FastDate) super.toMonthBof();
    }

    @Override
    public FastDate toFastDate() {
        return this;
    }

    @Override
    public String toString() {
        return getDate();
    }
}
