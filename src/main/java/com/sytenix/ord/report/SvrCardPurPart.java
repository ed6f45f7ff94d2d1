/*
 * Computes the current year's purchase-quantity share per product category for a pie report.
 * updatePartPur sums line quantities from PurB, joined to their PurH headers and to PartInfo. It
 * limits them to the caller's corporation, TB type DA, status 1, and header dates within the
 * current year. It then converts the sums into percentages, keeping the four largest categories
 * and folding the rest into one 其他 slice. process maps each slice to key_, value_ and a title_
 * label.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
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
import site.diteng.common.my.forms.ui.IVuiReportPie;
import site.diteng.common.my.other.CardGroup;

@CardGroup(value = "TPur")
@Component
@Description(value = "商品采购数据占比")
@Permission(value = "purchase.report.total")
@ServiceCache(expire = 600, level = ServiceCacheLevel.user)
public class SvrCardPurPart extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, EmptyEntity>
        implements IVuiReportPie {
    public static final String title = "商品采购数据占比";

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        var dataSet = this.updatePartPur(handle);
        var dataOut = new DataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            // The label joins category and rate. For example, category A at 42.5 gives "A :
            // 42.5%".
            var title = String.format("%s : %s%%", dataSet.getString("Class1_"), dataSet.getDouble("rate_", -2));
            dataOut.append().setValue("key_", dataSet.getString("Class1_"))
                    .setValue("value_", dataSet.getDouble("rate_", -2))
                    .setValue("title_", title);
        }
        return dataOut.setOk();
    }

    @Description(value = "今年商品采购数据")
    private DataSet updatePartPur(IHandle handle){
        var now = new Datetime();
        var query = new MysqlQuery(handle);
        query.add("select pi.Class1_,sum(B.Num_) as num_ from %s H", "PurH");
        query.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "PurB");
        query.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        // Dates run from the start of January 1 to the end of December 31 of the year read from
        // the server clock at call time.
        query.addWhere().eq("H.CorpNo_", handle.getCorpNo())
                .between("H.TBDate_",
                        new Datetime(now.getYear() + "-01-01").toDayStart(),
                        new Datetime(now.getYear() + "-12-31").toDayEnd())
                .eq("H.TB_",
                        TBType.DA.name())
                .eq("H.Status_", 1)
                .build();
        // Ordering by summed quantity, largest first, is what makes the first four records the
        // biggest categories.
        query.add("group by pi.Class1_");
        query.add("order by num_ desc");
        query.openReadonly();
        // With no matching purchases, the empty query itself is returned, and process then emits
        // no rows.
        if(query.eof()) {
            return query;
        }
        // total is the sum of num_ over all categories and is the denominator of every rate.
        double total = query.records().stream().mapToDouble(row -> row.getDouble("num_")).sum();
        // 重构成 echart 需要的数据
        var result = new DataSet();
        // A total of zero or less returns an empty result, which also keeps the rate division from
        // running with a zero denominator.
        if (total > 0) {
            query.first();
            double sum = 0;
            while (query.fetch()) {
                // Once the loop passes the fourth record, one 其他 row gets 100 minus the rates
                // already added, and the method returns. For example, sums of 50, 30, 10, 5, 3 and
                // 2 give 50, 30, 10, 5 and 其他 = 5. With four or fewer categories, no 其他 row is
                // added.
                if (query.recNo() > 4) {
                    // 后面的全部合到其它类型去
                    result.append().setValue("Class1_", Lang.as("其他")).
                            setValue("rate_", Utils.roundTo(100 - sum, -1));
                    return result;
                }

                // 前几大类型独自显示
                double rate = Utils.roundTo(query.getDouble("num_") / total * 100, -1);
                sum += rate;
                // A category with no Class1_ value is labelled 未知.
                result.append().setValue("Class1_", query.current().hasValue("Class1_") ? query.getString("Class1_") : Lang.as("未知"))
                        .setValue("rate_", rate);
            }
            return result;
        }
        return result;
    }
}
