// Stand-in for the framework's date field kinds (cn.cerc.ui.ssr.form.DatetimeKindEnum): what a date field edits.
package cn.cerc.ui.ssr.form;

public enum DatetimeKindEnum {
    Datetime,
    OnlyDate,
    OnlyTime,
    YearMonth;
}
