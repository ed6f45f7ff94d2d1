/*
 * Builds a to-do card for stock staff that counts documents still awaiting action. If the menu
 * list supplies sample data, that is returned unchanged. Otherwise one query counts today's
 * unconfirmed documents by type, two of those counts become rows, and a local service call
 * supplies the count of unprocessed drafts as a third row.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.forms.ui.IVuiReportGroup;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.other.CardGroup;
import site.diteng.common.sign.AdminServices;

/**
 * 库存待办事项
 * [生产领料单、完工入库单]
 * [未处理单据]
 */
@CardGroup("TStock")
@Component
@Description(value = "库存待办事项")
@Permission("stock.tran.ad")
@ServiceCache(expire = 1200,level = ServiceCacheLevel.user)
public class SvrCardStockWaitDoneData extends 
            CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardStockWaitDoneData.BodyOutEntity> implements IVuiReportGroup {
    public static final String title = "库存待办事项";

    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "键")
        String key_;
        @Column(length = 20, name = "值")
        Integer value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {

        // When sample data exists, no query or service call is made.
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardStockWaitDoneData");
        if (sampleData.isPresent()) {
            return sampleData.get().setOk();
        }
        DataSet dataOut = new DataSet();
        
        Datetime now = new Datetime();
        MysqlQuery query = new MysqlQuery(handle);
        //当日未生效的生产领料单BA、完工入库单AD，以及BR、AE单据数量
        query.add("select sum( case when TB_ = 'BA' then 1 else 0 end ) as BA_num_,");
        query.add("sum( case when TB_ = 'AD' then 1 else 0 end ) as AD_num_,");
        query.add("sum( case when TB_ = 'BR' then 1 else 0 end ) as BR_num_,");
        query.add("sum( case when TB_ = 'AE' then 1 else 0 end ) as AE_num_ from %s ", "TranC2H");
        // The filter limits the query to the current company, today's date range, the four listed
        // types and Status_ 0.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).between("TBDate_", now.toDayStart(), now.toDayEnd())
                      .in("TB_", List.of(TBType.BA.name(), TBType.AD.name(), TBType.BR.name(), TBType.AE.name()))
                      .eq("Status_", 0)
                      .build();
        // The query returns one aggregate row, which is read directly with no fetch loop.
        query.openReadonly();
        ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
        
        //生产领料单
        dataOut.append().setValue("key_", Lang.as("生产领料单"))
                        .setValue("value_", query.getInt("BA_num_"))
                        .setValue("icon_", imageConfig.CardGroup16());
        //完工入库单
        dataOut.append().setValue("key_", Lang.as("完工入库单"))
                        .setValue("value_", query.getInt("AD_num_"))
                        .setValue("icon_", imageConfig.CardGroup10());
        //未处理单据
        ServiceSign draftNum = AdminServices.SvrCheckDraftTB.getDraftNum.callLocal(handle);
        // The draft count comes from a separate local service. On success its head field draftNum
        // is shown with an icon.
        if (draftNum.isOk()) {
            dataOut.append().setValue("key_", Lang.as("未处理单据"))
                  .setValue("value_", draftNum.dataOut().head().getInt("draftNum"))
                  .setValue("icon_", imageConfig.CardGroup7());            
        } else {
            // If the draft service fails, the row still appears with value 0 and no icon, so the
            // card always has three rows.
            dataOut.append().setValue("key_", Lang.as("未处理单据"))
                  .setValue("value_", 0);
        }
        return dataOut.setOk();
    }
}
