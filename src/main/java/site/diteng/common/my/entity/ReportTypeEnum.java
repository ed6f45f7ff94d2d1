package site.diteng.common.my.entity;

/** The analysis snapshots kept in ReportMsg; the name is the row's Class_. */
public enum ReportTypeEnum {
    /**
     * Rows are matched by the constant's name, so renaming a constant loses its stored snapshots.
     */
    ReportSaleDayAnalysis,
    ReportSaleMonthAnalysis,
    ReportABDayAnalysis,
    ReportABMonthAnalysis,
    ReportAGYearAnalysis,
    ReportBCSaleAnalyse,
    ReportBCYearAnalysis,
    ReportClassMonthAnalysis,
    ReportClassMonthProfitAnalysis,
    ReportCusDayAnalysis,
    ReportCusMonthAnalysis,
    ReportMKYearAnalysis,
    ReportODYearAnalysis,
    ReportVipBirthAnalysis;
}
