/*
 * Builds a daily reminder of members whose birthdays fall within the next 10 days and stores it as
 * a report message. The query filters by company, card status and birthday month and day, and
 * joins customer info. The fetched names form a subject line, and the whole result, serialized to
 * JSON, is written as the company's message row of class ReportVipBirthAnalysis. The returned
 * DataSet only carries state 1; the report data itself lives in ReportMsg.
 */
package com.sytenix.retail.report;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.pur.report.IReportService;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ReportVipBirthAnalysisService implements IReportService {

    @Override
    public String title() {
        return Lang.as("每日会员生日提醒");
    }

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        Datetime beginDate = new Datetime();
        // The window runs from today to 10 days ahead, and matching on month and day ignores the
        // birth year.
        Datetime endDate = new Datetime().inc(Datetime.DateType.Day, 10);

        BuildQuery bq = new BuildQuery(handle);
        bq.byField("v.CorpNo_", handle.getCorpNo());
        bq.byParam("v.Status_<>2");
        // the 10-day window spans two months: query the end of this month and the start of the next
        if (endDate.get(Datetime.DateType.Month) != beginDate.get(Datetime.DateType.Month)) {
            // Example: begin 25 March and end 4 April gives month 3 with days 25 to March's
            // month-end day, or month 4 from its month-start day to 4.
            bq.byParam(String.format("(month(v.BirthDay_)=%d and day(v.BirthDay_) between %d and %d) or " +
                    "(month(v.BirthDay_)=%d and day(v.BirthDay_) between %d and %d)",
                    beginDate.get(Datetime.DateType.Month),
                    beginDate.get(Datetime.DateType.Day),
                    beginDate.toMonthEof().get(Datetime.DateType.Day),
                    endDate.get(Datetime.DateType.Month),
                    endDate.toMonthBof().get(Datetime.DateType.Day),
                    endDate.get(Datetime.DateType.Day)
                    ));
        } else {
            // Example: begin 5 May and end 15 May gives month 5, days 5 to 15.
            bq.byParam(String.format("month(v.BirthDay_)=%d and day(v.BirthDay_) between %d and %d",
                    beginDate.get(Datetime.DateType.Month),
                    beginDate.get(Datetime.DateType.Day),
                    endDate.get(Datetime.DateType.Day)
            ));
        }
        bq.add("select v.Code_,v.Phone_,v.Name_,v.CusCode_,c.ShortName_ as CusName_,v.BirthDay_");
        bq.add("from %s v ", "vipcard");
        // Only members whose customer has SalesMode_ 1 are kept.
        bq.add("inner join %s c on v.CorpNo_=c.CorpNo_ and v.CusCode_=c.Code_ and c.SalesMode_=1",
                "cusinfo");
        bq.setOrderText("order by v.Code_");
        MysqlQuery cdsTmp = bq.openReadonly();
        cdsTmp.head().setValue("Title", Lang.as("每日会员生日提醒"));
        String subject = "";
        // eof() is checked before any fetch, so an empty result yields the no-birthday subject.
        if (cdsTmp.eof()) {
            subject = Lang.as("最近10天之内，暂时没有要生日的会员。");
        } else {
            String names = "";
            while (cdsTmp.fetch()) {
                names += cdsTmp.getString("Name_") + "，";
            }
            subject = String.format(Lang.as("最近10天之内，将有如下 %d 位会员生日：%s" +
                    "您可以点击右上方详情链接查询具体生日时间。"), cdsTmp.size(), names);
        }
        cdsTmp.head().setValue("Subject_", subject);
        MysqlQuery cdsReport = new MysqlQuery(handle);
        cdsReport.add("select * from %s where CorpNo_='%s' and Class_='ReportVipBirthAnalysis'",
                "ReportMsg", handle.getCorpNo());
        cdsReport.open();
        // Only the first matching row, if one exists, is deleted before the new row is appended.
        if (!cdsReport.eof()) {
            cdsReport.delete();
        }
        cdsReport.append();
        cdsReport.setValue("CorpNo_", handle.getCorpNo());
        cdsReport.setValue("Data_", cdsTmp.json());
        cdsReport.setValue("Class_", "ReportVipBirthAnalysis");
        cdsReport.setValue("ReportType_", 0);
        cdsReport.setValue("Sort_", 16);
        cdsReport.setValue("AppUser_", handle.getUserCode());
        cdsReport.setValue("AppDate_", new Datetime());
        cdsReport.post();
        return new DataSet().setState(1);
    }

}
