/*
 * Builds a card of recent purchase orders of type DA for the current company. updateTranDAProcess
 * joins header, body and supplier rows, stores the status-code labels in the dataset head and
 * shortens both dates to month and day. process then labels the columns and swaps each progress
 * code for its text from the head. The query must run before the replacement loop, because the
 * labels that loop reads are only put into the head by the query method.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.forms.ui.IVuiReportTable;
import site.diteng.common.my.other.CardGroup;

@CardGroup("TPur")
@Component
@Description(value = "采购单进度数据")
@Permission(value = "purchase.report.total")
@ServiceCache(expire = 600, level = ServiceCacheLevel.user)
public class SvrCardSupTranDA extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, EmptyEntity>
        implements IVuiReportTable {
    public static final String title = "采购单进度数据";

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        DataSet dataOut = this.updateTranDAProcess(handle);
        dataOut.setMeta(true);
        dataOut.fields().add("SupName").setName(Lang.as("客户名称"));
        dataOut.fields().add("TBDate_").setName(Lang.as("单据日期"));
        dataOut.fields().add("ReceiveDate_").setName(Lang.as("交货日期"));
        dataOut.fields().add("Finish_").setName(Lang.as("订单进度"));
        // 将进度代码替换为头部中对应的状态名称
        dataOut.first();
        // Each Finish_ code is used as a key into the head; for example, a row with Finish_ 1
        // reads the head value "1" and becomes 已完成.
        while (dataOut.fetch()) {
            dataOut.setValue("Finish_", dataOut.head().getString(dataOut.getString("Finish_")));
        }
        return dataOut.setOk();
    }

    @Description("采购单进度数据")
    private DataSet updateTranDAProcess(IHandle handle) {
        //采购的三个状态：0未完成、1已完成、2已结案
        Datetime now = new Datetime();
        MysqlQuery ds = new MysqlQuery(handle);
        // The inner join on TBNo_ yields one row per body line, so an order with several lines
        // appears several times; SupName comes from the supplier's short name.
        ds.add("select C.ShortName_ as SupName,H.TBDate_,H.ReceiveDate_,B.Finish_ from %s H", "PurH");
        ds.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "PurB");
        ds.add("inner join %s C on C.CorpNo_=H.CorpNo_ and C.Code_=H.SupCode_", "supinfo");
        // Only headers of this company, of type DA and with Status_ 1 are kept, with TBDate_
        // between toMonthBof of the date one month back and toMonthEof of now.
        ds.addWhere().eq("H.CorpNo_", handle.getCorpNo())
            .between("H.TBDate_", now.inc(Datetime.DateType.Month, -1).toMonthBof(), now.toMonthEof())
            .eq("H.TB_", TBType.DA.name())
            .eq("H.Status_", 1).build();
        ds.add("order by H.TBDate_ desc, H.supcode_");
        // Caps the card at 100 rows, newest document dates first.
        ds.setMaximum(100);
        ds.openReadonly();
        ds.head().setValue("0", Lang.as("未完成")).setValue("1", Lang.as("已完成")).setValue("2", Lang.as("已结案"));
        if (!ds.eof()) {
            ds.first();
            while (ds.fetch()) {
                ds.setValue("TBDate_", ds.getDatetime("TBDate_").getMonthDay());
                ds.setValue("ReceiveDate_", ds.getDatetime("ReceiveDate_").getMonthDay());
            }
        }
        return ds;
    }

}
