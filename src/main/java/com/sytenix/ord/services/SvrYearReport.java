/*
 * Builds yearly reports from stored and live data. compute deletes the YearReportEntity rows for
 * one year and document type, then regroups monthly quantities from order, purchase or transfer
 * documents (via getData) into one row per part with num1_ to num12_ and total_num_. search reads
 * those stored rows back, keeps only parts matching the filters, and fills in part attributes and
 * stock. searchFinance works apart from the stored rows: it sums monthly AR or AP figures from
 * Arapamount per customer or supplier, using the same num and total column naming.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import com.sytenix.ord.entity.YearReportEntity;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.ar.entity.Arapamount;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.entity.PartstockEntity;
import site.diteng.common.scm.entity.SupInfoEntity;

@Component
@Description("接单年报统计")
public class SvrYearReport implements IService {

    /**
     * Running the class directly passes it to ServiceSign.buildSourceCode.
     */
    public static void main(String[] args) throws IOException {
        ServiceSign.buildSourceCode(SvrYearReport.class);
    }

    /**
     * 查询
     */
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        String year = headIn.getString("year_");
        DataValidateException.stopRun(Lang.as("查询年份不能为空！"), Utils.isEmpty(year));

        TBType tb = (TBType) headIn.getEnum("tb_", TBType.class);
        // SearchText_ is split into a list of codes. When that list has entries they are used as
        // an exact Code_ list; otherwise the raw text is fuzzy-matched against Code_, Desc_ and
        // Spec_.
        List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
        // Holds the matching parts keyed by code. This map both limits the report query and
        // supplies the columns filled in below.
        Map<String, PartinfoEntity> part = new HashMap<>();
        EntityQuery.findMany(handle, PartinfoEntity.class, where -> {
            where.setDataRow(headIn).eq("Class1_").eq("Class2_").eq("Class3_").eq("Brand_").eq("Desc_").eq("Spec_");
            if (headIn.hasValue("SearchText_")) {
                if (items.size() > 0) {
                    where.in("Code_", items);
                } else {
                    where.AND().like("Code_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                            .like("Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                            .like("Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
                }
            }
        }).forEach(item -> part.put(item.getCode_(), item));

        SqlWhere where = SqlWhere.create(handle, YearReportEntity.class);
        where.setDataRow(headIn).eq("year_").eq("tb_", tb.name());
        // Report rows are restricted to the matched part codes only when some part matched.
        if (!part.isEmpty()) {
            where.in("obj_code_", part.keySet());
        }
        SqlText sql = where.build();
        DataSet dataOut = EntityMany.open(handle, YearReportEntity.class, sql).dataSet().disableStorage();

        Map<String, PartstockEntity> stock = new LinkedHashMap<>();
        // Stock is loaded only for the matched parts, keyed by code.
        if (!part.isEmpty()) {
            EntityQuery.findMany(handle, PartstockEntity.class, w -> w.in("Code_", part.keySet())).forEach(item -> {
                stock.put(item.getCode_(), item);
            });
        }
        // Rows whose obj_code_ is not among the matched parts are deleted. When no part matched,
        // every row goes and the result is empty.
        while (dataOut.fetch()) {
            String objCode = dataOut.getString("obj_code_");
            if (part.containsKey(objCode)) {
                PartinfoEntity partInfo = part.get(objCode);
                dataOut.setValue("Unit_", partInfo.getUnit_());
                dataOut.setValue("Brand_", partInfo.getBrand_());
                dataOut.setValue("Class1_", partInfo.getClass1_());
                dataOut.setValue("Class2_", partInfo.getClass2_());
                dataOut.setValue("Class3_", partInfo.getClass3_());
                dataOut.setValue("Desc_", partInfo.getDesc_());
                dataOut.setValue("Spec_", partInfo.getSpec_());

                // Stock_ is set only when a stock record exists for the part; otherwise it stays
                // unset.
                if(!stock.isEmpty() && stock.containsKey(objCode)) {
                    dataOut.setValue("Stock_", stock.get(objCode).getStock_());
                }
            } else {
                dataOut.delete();
            }
        }

        // The final order groups rows by brand, then the three classes, then description and
        // specification.
        dataOut.setSort(new String[]{"Brand_", "Class1_", "Class2_", "Class3_", "Desc_", "Spec_"});
        return dataOut.setOk();
    }

    /**
     * 按单别重新统计全年各月数量(OrdH/PurH/TranA2H)
     */
    public DataSet compute(IHandle handle, DataRow headIn) throws DataValidateException {
        String year = headIn.getString("year_");
        DataValidateException.stopRun(Lang.as("年份不能为空！"), Utils.isEmpty(year));
        TBType tb = (TBType) headIn.getEnum("tb_", TBType.class);
        DataValidateException.stopRun(Lang.as("统计单别不允许为空！"), !headIn.hasValue("tb_"));
        EntityMany<YearReportEntity> open = EntityMany.open(handle, YearReportEntity.class, new String[]{year, tb.name()});
        // Existing report rows for this year and type are deleted before recomputing, so repeated
        // runs replace rather than add. If the source has no rows, the year and type are left with
        // no report rows.
        open.deleteAll();
        DataSet data = this.getData(handle, tb, year);
        if (data.eof()) {
            return new DataSet().setOk();
        }
        FieldDefs fields = open.dataSet().fields();
        // Source rows are grouped by PartCode_, and each group becomes one new entity row whose
        // month columns come from TBMonth_. For example, a row with month 3 and Num_ 12 sets num3_
        // to 12 and adds 12 to total_num_.
        data.records().stream().collect(Collectors.groupingBy(i -> i.getString("PartCode_"))).forEach(
                (k, v) -> {
                    DataRow dataRow = new DataRow(fields).setValue("year_", year);
                    dataRow.setValue("tb_", tb.name()).setValue("obj_code_", k);
                    // total_num_ starts at 0 so the running sum below has a base.
                    dataRow.setValue("total_num_", 0);
                    v.forEach(item -> {
                        String feild = String.format("num%d_", item.getInt("TBMonth_"));
                        dataRow.setValue(feild, item.getDouble("Num_"));
                        dataRow.setValue("total_num_", dataRow.getDouble("total_num_") + dataRow.getDouble(feild));
                    });
                    YearReportEntity yp = dataRow.asEntity(YearReportEntity.class);
                    // UID_ is cleared and the entity is attached to the opened set before it is
                    // posted.
                    yp.setUID_(null).setEntityHome(open);
                    yp.post();
                }
        );

        return new DataSet().setOk();
    }

    /**
     * 获取单据数据
     */
    private DataSet getData(IHandle handle, TBType tb, String year) throws DataValidateException {
        MysqlQuery query = new MysqlQuery(handle);
        // OD reads OrdH/OrdB and DA reads PurH/PurB, while AB and BG both read TranA2H/TranA2B;
        // any other type raises an error.
        switch (tb) {
            case OD:
            case DA:
            case AB:
            case BG:
                String tableH = tb == TBType.OD ? "OrdH" : (tb == TBType.DA ? "PurH" : "TranA2H");
                String tableB = tb == TBType.OD ? "OrdB" : (tb == TBType.DA ? "PurB" : "TranA2B");
                // Quantities are summed per month of TBDate_ and per part. Only documents of this
                // company and type, in the given year and with Status_ 1, are counted.
                query.add("select month(h.TBDate_) as TBMonth_,b.PartCode_,sum(b.Num_) as Num_ from %s h", tableH);
                query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", tableB);
                query.add("where h.CorpNo_='%s' and TB_='%s'", handle.getCorpNo(), tb.name());
                query.add("and year(h.TBDate_)='%s' and h.Status_=1", Utils.safeString(year));
                // For OD and DA, body lines with Finish_ 2 are left out; AB and BG keep all lines.
                if (tb == TBType.OD || tb == TBType.DA) {
                    query.add(" and b.Finish_<>2");
                }
                query.add("group by month(h.TBDate_),b.PartCode_");
                break;
            default:
                throw new DataValidateException(Lang.as("找不到单别：") + tb);
        }
        return query.openReadonly();
    }

    /**
     * 收款年报(AR)、付款年报(AP)
     */
    public DataSet searchFinance(IHandle handle, DataRow headIn) throws DataValidateException {
        String year = headIn.getString("year_");
        DataValidateException.stopRun(Lang.as("查询年份不能为空！"), Utils.isEmpty(year));
        TBType tb = (TBType) headIn.getEnum("tb_", TBType.class);

        // searchArea is split on "/" into up to three area fields, e.g. "A/B" sets Area1_ to A and
        // Area2_ to B. Segments beyond the third are ignored.
        if (headIn.hasValue("searchArea")) {
            String[] area = headIn.getString("searchArea").split("/");
            if (area.length > 2) {
                headIn.setValue("Area1_", area[0]);
                headIn.setValue("Area2_", area[1]);
                headIn.setValue("Area3_", area[2]);
            } else if (area.length > 1) {
                headIn.setValue("Area1_", area[0]);
                headIn.setValue("Area2_", area[1]);
            } else {
                headIn.setValue("Area1_", area[0]);
            }
        }

        Map<String, DataRow> cus = new HashMap<>();
        // CR looks up customers, also filtered by type and areas; any other type looks up
        // suppliers by code and salesperson. Both match SearchText_ against ShortName_.
        if (tb == TBType.CR) {
            EntityQuery.findDataSet(handle, CusInfoEntity.class, where -> {
                where.setDataRow(headIn).eq("Code_").eq("CusType_");
                where.eq("SalesCode_").eq("Area1_").eq("Area2_").eq("Area3_");
                if (headIn.hasValue("SearchText_")) {
                    where.like("ShortName_", headIn.getString("SearchText_").trim(), SqlWhere.LinkOptionEnum.All);
                }
            }).forEach(item -> cus.put(item.getString("Code_"), item));
        } else {
            EntityQuery.findDataSet(handle, SupInfoEntity.class, where -> {
                where.setDataRow(headIn).eq("Code_").eq("SalesCode_");
                if (headIn.hasValue("SearchText_")) {
                    where.like("ShortName_", headIn.getString("SearchText_").trim(), SqlWhere.LinkOptionEnum.All);
                }
            }).forEach(item -> cus.put(item.getString("Code_"), item));
        }

        SqlWhere where = SqlWhere.create(handle, Arapamount.class);
        where.setDataRow(headIn).eq("left(YM_, 4)", year);
        if (!cus.isEmpty()) {
            where.in("ObjCode_", cus.keySet());
        }
        SqlText sql = where.eq("TB_", tb == TBType.CR ? "AR" : "AP").build();
        DataSet query = EntityMany.open(handle, Arapamount.class, sql).dataSet().disableStorage();

        Map<String, List<DataRow>> map = query.records().stream().collect(Collectors.groupingBy(i -> i.getString("ObjCode_")));
        DataSet dataOut = new DataSet();
        // Output follows the keys of the counterparty map and skips any key with no amount
        // records. When no counterparty matched, the loop runs zero times and the result is empty.
        for (String objCode : cus.keySet()) {
            if (!map.containsKey(objCode)) {
                continue;
            }
            DataRow cusInfo = cus.get(objCode);
            dataOut.append();
            dataOut.setValue("obj_code_", objCode);
            dataOut.setValue("obj_name_", cusInfo.getString("ShortName_"));
            map.get(objCode).forEach(i -> {
                // The month is what remains of YM_ after removing the year text, e.g. 202403 with
                // year 2024 leaves 03, which gives month 3 and column num3_.
                int month = Integer.parseInt(i.getString("YM_").replace(year, ""));
                // The net amount per record is AddAmount_ minus BackAmount_ plus AdjAmount_, e.g.
                // 100 - 30 + 5 gives 75. ActualAmount_ is summed separately into back_num and
                // total_back_num_.
                double amount = i.getDouble("AddAmount_") - i.getDouble("BackAmount_") + i.getDouble("AdjAmount_");

                String numStr = String.format("num%d_", month);
                dataOut.setValue(numStr, dataOut.getDouble(numStr) + amount);
                dataOut.setValue("total_num_", dataOut.getDouble("total_num_") + amount);

                String backNumStr = String.format("back_num%d_", month);
                dataOut.setValue(backNumStr, dataOut.getDouble(backNumStr) + i.getDouble("ActualAmount_"));
                dataOut.setValue("total_back_num_", dataOut.getDouble("total_back_num_") + i.getDouble("ActualAmount_"));
            });
        }

        return dataOut.setOk();
    }
}
