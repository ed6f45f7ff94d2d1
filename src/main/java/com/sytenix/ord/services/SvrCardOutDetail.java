/*
 * Lists up to 100 recent shipment documents (BC in TranB1H, Status_ 1) of the current company,
 * newest first. It covers the start of the month two months back through the end of this month and
 * shows customer name, date, warehouse and preparation status. process returns the stored sample
 * DataSet for CardOutDetail when one exists. Otherwise updateOutDetail runs the query and adds
 * format_date_ and ScanStatusName_ to each row, and process copies four columns into a DataSet
 * whose field labels come from BodyOutEntity.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.IVuiReport;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import com.sytenix.stock.forms.ScanStatus;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Optional;

import lombok.Data;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.forms.ui.IVuiReportTable;
import site.diteng.common.my.other.CardGroup;

@CardGroup("TOrd")
@Component
@Description(SvrCardOutDetail.title)
@Permission("sell.report.total")
@ServiceCache(expire = 10 * 60, level = ServiceCacheLevel.user)
public class SvrCardOutDetail
    extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardOutDetail.BodyOutEntity>
    implements IVuiReportTable {
    public static final String title = "出货通知";

    @Data
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "客户名称")
        String Name_;
        @Column(length = 20, name = "销售日期")
        String format_date_;
        @Column(length = 20, name = "发货仓别")
        String WHCode_;
        @Column(length = 20, name = "备货状态")
        String ScanStatusName_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {

        // 获取数据样板
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardOutDetail");
        if (sampleData.isPresent()) {
            DataSet dataSet = sampleData.get();
            return dataSet.setOk();
        }

        var data = updateOutDetail(handle);
        // Meta is enabled and every field is declared from BodyOutEntity before any row is added,
        // so each column carries its label.
        DataSet dataOut = new DataSet().setMeta(true);
        IVuiReport.buildFields(BodyOutEntity.class).forEach((field, name) -> {
            dataOut.fields().add(field).setName(name);
        });

        // updateOutDetail has already walked the query to its end while adding columns, so the
        // cursor is reset before it is read again.
        data.first();
        while (data.fetch()) {
            dataOut.append()
                .setValue("Name_", data.getString("Name_"))
                .setValue("format_date_", data.getString("format_date_"))
                .setValue("ScanStatusName_", data.getString("ScanStatusName_"))
                .setValue("WHCode_", data.getString("WHCode_"));
        }
        return dataOut.setOk();
    }

    @Description("出货通知")
    private DataSet updateOutDetail(IHandle handle) {
        var now = new Datetime();
        var query = new MysqlQuery(handle);
        query.add("select c.Name_,h.TBDate_,h.WHCode_,h.ScanStatus_ from %s h", "TranB1H");
        // The inner join drops documents whose CusCode_ has no cusinfo row in the same company.
        query.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        // On any day of the current month, the range covers this month and the two before it,
        // whole months only.
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo())
            .between("h.TBDate_", now.inc(Datetime.DateType.Month, -2).toMonthBof(), now.toMonthEof())
            .eq("h.TB_", TBType.BC.name())
            .eq("h.Status_", 1).build();
        query.add("order by h.TBDate_ desc, h.TBNo_");
        // With the descending date order, this keeps the 100 newest documents; ties on date fall
        // back to TBNo_ order.
        query.setMaximum(100);
        query.openReadonly();
        query.first();
        while (query.fetch()) {
            query.setValue("format_date_", query.getDatetime("TBDate_").format("MM-dd"));
            // ScanStatus_ is used as an index into ScanStatus.values(), so the stored number must
            // be a valid ordinal of that enum. The constant's name becomes the shown status.
            query.setValue("ScanStatusName_", ScanStatus.values()[query.getInt("ScanStatus_")].name());
        }
        return query;
    }
}
