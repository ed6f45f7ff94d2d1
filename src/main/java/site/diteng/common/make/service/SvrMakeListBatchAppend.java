/*
 * Refuses an empty order number, and refuses an order whose material list already has rows or that
 * has no lines. It then walks the order lines in It_ order and, for each one, the lines of that
 * product's final bill. Each bill line becomes a MakeListB row, appended through the same query
 * that checked for existing rows. Item numbers run across the whole order, and their count is
 * returned in Records_.
 */
package site.diteng.common.make.service;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

/**
 * Builds the material list of a production order (TBNo_, lines in OrdB): every line's product is
 * expanded through its effective manufacturing BOM (BOMB + BOML1) into one MakeListB row per material,
 * needing the line's quantity times the material's AssNum_.
 */
@Component
@Description("生成需求用料清单")
public class SvrMakeListBatchAppend implements IService {

    public DataSet execute(IHandle handle, DataRow headIn) throws DataValidateException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("生产订单号不允许为空！"), Utils.isEmpty(tbNo));

        MysqlQuery list = new MysqlQuery(handle);
        list.add("select * from %s", "MakeListB");
        list.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("OrdNo_", tbNo).build();
        list.open();
        // The list query is opened with open, not openReadonly, because it is also the append
        // target below. Any existing row for this order refuses the run, so an order keeps a
        // single list.
        DataValidateException.stopRun(String.format(Lang.as("生产订单 %s 的用料清单已存在"), tbNo), !list.eof());

        MysqlQuery lines = new MysqlQuery(handle);
        lines.add("select It_,PartCode_,Num_ from %s", "OrdB");
        lines.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        lines.add("order by It_");
        lines.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("生产订单 %s 没有单身"), tbNo), lines.eof());

        // Numbering runs across all order lines, not per order line. For example, two lines with 3
        // and 2 bill lines give It_ 1 to 5 and Records_ 5.
        int it = 0;
        while (lines.fetch()) {
            // Only a bill flagged Final_ counts, and only its BOML1 rows with an empty or MBOM
            // BomType_. A product without such a bill adds no rows and raises no error.
            MysqlQuery bom = new MysqlQuery(handle);
            bom.add("select l1.PartCode_,l1.AssNum_ from %s b", "BOMB");
            bom.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
            bom.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.PartCode_", lines.getString("PartCode_"))
                    .eq("b.Final_", true).build();
            bom.add("and (l1.BomType_='' or l1.BomType_='MBOM') order by l1.It_");
            bom.openReadonly();
            while (bom.fetch()) {
                // Example: an order line with Num_ 10 and a material with AssNum_ 2.5 needs 25.
                // NeedNum_ and ReqNum_ both start at that value.
                double need = lines.getDouble("Num_") * bom.getDouble("AssNum_");
                list.append();
                list.setValue("CorpNo_", handle.getCorpNo());
                list.setValue("TBNo_", tbNo);
                list.setValue("It_", ++it);
                // TBNo_ and OrdNo_ both hold the order number, and OrdIt_ links the row back to
                // its order line.
                list.setValue("OrdNo_", tbNo);
                list.setValue("OrdIt_", lines.getInt("It_"));
                list.setValue("OrdNum_", lines.getDouble("Num_"));
                list.setValue("PartCode_", bom.getString("PartCode_"));
                list.setValue("NeedNum_", need);
                list.setValue("ReqNum_", need);
                list.setValue("Final_", false);
                list.setValue("TBDate_", new FastDate());
                list.setValue("AppUser_", handle.getUserCode());
                list.post();
            }
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TBNo_", tbNo).setValue("Records_", it);
        return dataOut.setOk();
    }
}
