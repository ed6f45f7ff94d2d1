/*
 * Counts the company's sent messages per year-month over the last six calendar months with one
 * grouped MySQL query. It returns the query itself as the line chart data. Sample data for the
 * card code takes precedence.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.my.forms.ui.IVuiReportLine;

@Component
@Description("近半年简讯发送记录统计")
@ServiceCache(expire = 1800L, level = ServiceCacheLevel.user)
public class SvrCardSendMessageLine
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, EmptyEntity>
        implements IVuiReportLine {

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        SysMenuList menuList = new SysMenuList();
        Optional<DataSet> optSample = menuList.getSampleData(handle, "CardSendMessageLine");
        if (optSample.isPresent()) {
            return optSample.get().setOk();
        }
        FastDate now = new FastDate();

        MysqlQuery query = new MysqlQuery(handle);
        // The percent signs are doubled because add formats its text, with %s replaced by the
        // table name SendMsg, so the SQL finally sees %Y%m.
        query.add("select date_format(TBDate_,'%%Y%%m') as key_,count(*) as value_ from %s", "SendMsg");
        // The range starts at the first day of the month five months back and ends at the end of
        // today. A run in month M therefore covers months M-5 through M, six in total, limited to
        // the caller's company.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).between("TBDate_", now.inc(Datetime.DateType.Month, -5).toMonthBof(), now.toDayEnd()).build();
        // Grouping by the key_ alias yields one row per year-month that has messages. Months
        // without any messages are absent rather than zero.
        query.add("group by key_");
        query.openReadonly().disableStorage();
        // Meta is enabled so the translated captions travel with the result.
        query.setMeta(true);
        query.fields().add("key_").setName(Lang.as("年月"));
        query.fields().add("value_").setName(Lang.as("数量"));
        return query.setOk();
    }

}
