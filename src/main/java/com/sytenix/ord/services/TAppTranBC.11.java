package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.trade.api.ApiTranBC;

@Component
@Scope("prototype")
public class TAppTranBC extends CustomService implements ApiTranBC {

    @Autowired
    private UserList userList;

    public boolean mergeBC() throws DataException, TBNoNotFindException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            DataSet dataIn = this.dataIn();
            String tbNo = headIn.getString("TBNo_");
            DataValidateException.stopRun(Lang.as("合并单号不允许为空！"), "".equals(tbNo));
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
            // Stays 1 when the target has no detail lines; otherwise it starts one past the
            // highest existing It_, so moved lines never collide with target lines before the
            // renumbering below.
            int maxIt = 1;
            List<String> items = new ArrayList<>();
            if (!cdsTranB.eof()) {
                // Sorting by It_ descending puts the largest line number first so maxIt can be
                // read from the first row; the fetch loop then still visits every row.
                cdsTranB.setSort(new String[]{"It_ DESC"});
                cdsTranB.first();
                maxIt = cdsTranB.getInt("It_") + 1;
                while (cdsTranB.fetch()) {
                    // Every target line must come from a sales order (non-empty OrdNo_ and
                    // non-zero OrdIt_); one bad line aborts the whole merge before anything is
                    // written.
                    if ("".equals(cdsTranB.getString("OrdNo_")) || cdsTranB.getInt("OrdIt_") == 0) {
                        throw new DataValidateException(String.format(Lang.as("单号 %s 单身存在无销售订单导入商品，不允许执行！"), tbNo));
                    }
                    // The duplicate key is part code, a 1/0 flag for whether SpareNum_ is
                    // positive, and the order number, joined with backquotes; e.g. "P01`1`SO9" and
                    // "P01`0`SO9" are distinct lines, so a spare and a regular line of one part
                    // may coexist.
                    String partCodeFree = cdsTranB.getString("PartCode_") + "`" + ((cdsTranB.getDouble("SpareNum_") > 0 ? "1" : "0") + "`" + cdsTranB.getString("OrdNo_"));
                    // Duplicates are checked across the target and all source bills together, so
                    // the same key appearing in two source bills also aborts.
                    if (items.contains(partCodeFree)) {
                        throw new DataValidateException(String.format(Lang.as("单据 %s 中包含了重复商品，不允许执行！"), tbNo));
                    } else {
                        items.add(partCodeFree);
                    }
                }
            }
            dataIn.first();
            while (dataIn.fetch()) {
                //处理每一个明细单
                String mergeTBNo = dataIn.getString("MergeTBNo");
                MysqlQuery cdsMergeH = new MysqlQuery(this);
                MysqlQuery cdsMergeB = new MysqlQuery(this);
                this.OpenTranDetail(cdsMergeH, cdsMergeB, mergeTBNo, false);
                // A source bill with no detail lines is an error rather than being silently
                // emptied and cancelled.
                if (cdsMergeB.eof()) {
                    throw new DataQueryException(String.format(Lang.as("单号 %s 单身内容为空，无法合并！"), mergeTBNo));
                }
                while (cdsMergeB.fetch()) {
                    String partCodeFree = cdsMergeB.getString("PartCode_") + "`" + ((cdsMergeB.getDouble("SpareNum_") > 0 ? "1" : "0") + "`" + cdsMergeB.getString("OrdNo_"));
                    // The duplicate check runs before the sales-order check here, the reverse of
                    // the target loop, so a line failing both reports the duplicate message.
                    if (items.contains(partCodeFree)) {
                        throw new DataValidateException(String.format(Lang.as("单据 %s 中包含了重复商品，不允许执行！"), mergeTBNo));
                    } else {
                        items.add(partCodeFree);
                    }
                    if ("".equals(cdsMergeB.getString("OrdNo_")) || cdsMergeB.getInt("OrdIt_") == 0) {
                        throw new DataValidateException(String.format(Lang.as("单号 %s 单身存在无销售订单导入商品，不允许执行！"), mergeTBNo));
                    }
                    // Moving a line means rewriting its TBNo_ to the target bill and giving it the
                    // next free line number; e.g. target lines 1..3 make the first moved line 4.
                    cdsMergeB.edit();
                    cdsMergeB.setValue("TBNo_", tbNo);
                    cdsMergeB.setValue("It_", maxIt);
                    cdsMergeB.post();
                    maxIt++;
                }
                // The emptied source header is zeroed and marked Status_ -1; it is not deleted.
                cdsMergeH.edit();
                cdsMergeH.setValue("TOriAmount_", 0);
                cdsMergeH.setValue("Status_", -1);
                cdsMergeH.post();
            }
            //重新刷新it号
            cdsTranB.setSort(new String[]{"Desc_", "Spec_"});//以产品名称与规格正排序
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                cdsTranB.edit();
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.post();
            }
            // Reopened so the moved lines are included when summing the header total; the
            // in-memory set from before holds only the original target lines.
            this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
            double oriAmount = 0;
            while (cdsTranB.fetch()) {
                oriAmount += cdsTranB.getDouble("OriAmount_");
            }
            cdsTranH.edit();
            cdsTranH.setValue("TOriAmount_", oriAmount);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            // All header, detail and source changes commit together; any exception above leaves
            // the transaction uncommitted.
            tx.commit();
            return true;
        }
    }

    public boolean searchBCByCWAccount() {
        DataRow headIn = this.dataIn().head();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select pc.*,h.CusCode_,h.Remark_,h.Contact_ from %s pc ", "printcwsorting");
        cdsTmp.add("inner join %s h on h.CorpNo_=pc.CorpNo_ and h.TBNo_=pc.TBNo_ ", "TranB1H");
        cdsTmp.add("where pc.CorpNo_='%s' ", this.getCorpNo());
        if (headIn.hasValue("TBNo_")) {
            cdsTmp.add("and pc.TBNo_='%s' ", sqlText(headIn.getString("TBNo_")));
        }
        if (headIn.hasValue("PrintCWAccount_")) {
            cdsTmp.add("and pc.PrintCWAccount_='%s' ", sqlText(headIn.getString("PrintCWAccount_")));
        }
        if (headIn.hasValue("Date_From")) {
            // Both bounds are shifted 10 hours: for Date_From 2 the range is day 1 10:00:00 to day
            // 2 10:00:00, inclusive at both ends.
            Datetime beginDate = headIn.getFastDate("Date_From").inc(Datetime.DateType.Day, -1);
            Datetime endDate = headIn.getFastDate("Date_From");
            // 查询区间为前一日10点至当日10点
            cdsTmp.add("and pc.UpdateDate_ between '%s' and '%s'",
                    beginDate.inc(Datetime.DateType.Hour, 10).format("yyyy-MM-dd HH:mm:ss"),
                    endDate.inc(Datetime.DateType.Hour, 10).format("yyyy-MM-dd HH:mm:ss"));
        }
        if (headIn.hasValue("PrintTimes_")) {
            // A range "a-b" filters PrintTimes_ between a and b; an empty side becomes 0, so "-3"
            // means 0..3 and "2-" means 2..0, which matches nothing in a BETWEEN.
            if (headIn.getString("PrintTimes_").contains("-")) {
                String begin = headIn.getString("PrintTimes_").split("-", -1)[0];
                if (Utils.isEmpty(begin)) {
                    begin = "0";
                }
                String end = headIn.getString("PrintTimes_").split("-", -1)[1];
                if (Utils.isEmpty(end)) {
                    end = "0";
                }
                cdsTmp.add("and pc.PrintTimes_ between '%s' and '%s'", sqlText(begin), sqlText(end));
            } else {
                // Without a dash the value is read as an integer, so it goes into the SQL
                // unquoted.
                cdsTmp.add("and pc.PrintTimes_=%s", headIn.getInt("PrintTimes_"));
            }
        }
        cdsTmp.add("order by pc.CusCode_");
        cdsTmp.open();
        this.dataOut().appendDataSet(cdsTmp);

        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        this.dataOut().first();

        // 是否导出excel
        boolean exportExcel = headIn.getBoolean("ExportExcel_");
        MysqlQuery cdsTranB = new MysqlQuery(this);
        while (this.dataOut().fetch()) {
            String updateUser = this.dataOut().getString("UpdateUser_");
            this.dataOut().setValue("UpdateName_", userList.getName(updateUser));
            String appUser = this.dataOut().getString("AppUser_");
            this.dataOut().setValue("AppName_", userList.getName(appUser));
            this.dataOut().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, this.dataOut().getString("CusCode_")));
            if (exportExcel) {
                // Runs one extra query per output row, only when exporting to Excel; the same
                // query object is cleared and reused each time.
                setPart(cdsTranB, this.dataOut());
            }
        }
        return true;
    }

    /**
     * PartCount is the number of distinct part codes on the bill whose storage location belongs to
     * the printer account; Num_ is their total quantity and overwrites any Num_ already on the
     * row.
     */
    private void setPart(MysqlQuery cdsTranB, DataSet dataOut) {
        cdsTranB.clear();
        cdsTranB.add("select b.PartCode_,sum(b.Num_) as Num_");
        cdsTranB.add("from %s b ", "TranB1B");
        cdsTranB.add("inner join %s sl on b.CorpNo_=sl.CorpNo_ and b.CWCode_=sl.CWCode_ ", "stockcwlist");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s' and sl.CWAccount_='%s' ", this.getCorpNo(), sqlText(dataOut.getString("TBNo_")), sqlText(dataOut.getString("PrintCWAccount_")));
        cdsTranB.add("group by b.PartCode_ ");
        cdsTranB.open();
        double num = 0;
        while (cdsTranB.fetch()) {
            num += cdsTranB.getDouble("Num_");
        }
        dataOut.setValue("PartCount", cdsTranB.size());
        dataOut.setValue("Num_", num);
    }

    /**
     * Null becomes an empty string; backslashes are doubled before quotes so the added escapes are
     * not themselves re-escaped, e.g. a'b becomes a''b.
     */
    private static String sqlText(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    public boolean searchPrintBC() {
        DataRow headIn = this.dataIn().head();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select h.*,c.Contact_ as Contact,c.Address_ as Address,c.Tel1_,c.Mobile_,max(b.It_) as It_,");
        cdsTmp.add("sum(b.Num_) as Num_ from %s h ", "TranB1H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "TranB1B");
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.RecCode_=c.Code_ ", "cusinfo");
        // Only bills with a non-zero CWSortingCount_ are listed; the inner joins also drop bills
        // with no detail lines or no matching customer record.
        cdsTmp.add("where h.CorpNo_='%s' and h.CWSortingCount_<>0 ", this.getCorpNo());
        if (headIn.hasValue("TBNo_")) {
            cdsTmp.add("and h.TBNo_='%s' ", sqlText(headIn.getString("TBNo_")));
        }
        if (headIn.hasValue("TBDate_From")) {
            cdsTmp.add("and h.TBDate_ between '%s' and '%s' ", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        // Any value in PrintTimes_ restricts to never-printed bills; the value itself is ignored.
        if (headIn.hasValue("PrintTimes_")) {
            cdsTmp.add("and h.PrintTimes_=0 ");
        }
        cdsTmp.add("group by h.TBNo_ order by h.UpdateDate_ ");
        cdsTmp.open();
        this.dataOut().appendDataSet(cdsTmp);

        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        this.dataOut().first();
        while (this.dataOut().fetch()) {
            String salesCode = this.dataOut().getString("SalesCode_");
            this.dataOut().setValue("SalesName_", userList.getName(salesCode));
            this.dataOut().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, this.dataOut().getString("CusCode_")));
            String updateUser = this.dataOut().getString("UpdateUser_");
            this.dataOut().setValue("UpdateName_", userList.getName(updateUser));
            if ("".equals(this.dataOut().getString("Contact_"))) {
                this.dataOut().setValue("Contact_", this.dataOut().getString("Contact"));
            }
            if ("".equals(this.dataOut().getString("Address_"))) {
                this.dataOut().setValue("Address_", this.dataOut().getString("Address"));
            }
            // Telephone is filled only when the bill has none: Tel1_ alone, Mobile_ alone,
            // "Tel1_/Mobile_" when both differ, or the mobile once when they are equal.
            if ("".equals(this.dataOut().getString("Tel_"))) {
                if (!"".equals(this.dataOut().getString("Tel1_"))) {
                    this.dataOut().setValue("Tel_", this.dataOut().getString("Tel1_"));
                } else {
                    this.dataOut().setValue("Tel_", this.dataOut().getString("Mobile_"));
                }
                if (!"".equals(this.dataOut().getString("Tel1_")) && !"".equals(this.dataOut().getString("Mobile_"))) {
                    if (!this.dataOut().getString("Tel1_").equals(this.dataOut().getString("Mobile_"))) {
                        this.dataOut().setValue("Tel_", this.dataOut().getString("Tel1_") + "/" + this.dataOut().getString("Mobile_"));
                    } else {
                        this.dataOut().setValue("Tel_", this.dataOut().getString("Mobile_"));
                    }
                }
            }
        }
        return true;
    }

    /**
     * 获得打印合并出货数据
     */
    @DataValidate(value = "PrintCWAccount_", message = "打印机帐号不允许为空")
    public DataSet getMergePrintCWData(IHandle handle, DataSet dataIn) {
        // 打印帐号
        String cwAccount = dataIn.head().getString("PrintCWAccount_");
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        List<Object> items = new ArrayList<>();
        dataIn.first();
        DataSet dataOut = new DataSet();
        DataRow head = dataOut.head();
        // Each input bill adds a numbered head column TBNo_CusCodeN holding bill number, customer
        // short name and contact on separate lines; N is the row's recNo.
        while (dataIn.fetch()) {
            String cusCode = dataIn.getString("CusCode_");
            String contact = dataIn.getString("Contact_");
            if (Utils.isEmpty(contact)) {
                contact = cl.getOrDefault(CusInfoEntity::getContact_, cusCode);
            }
            items.add(dataIn.getString("TBNo_"));
            head.setValue(String.format("TBNo_CusCode%s", dataIn.recNo()), dataIn.getString("TBNo_") + "\r\n" + cl.getOrDefault(CusInfoEntity::getShortName_, cusCode) + "\r\n" + contact);
        }
        head.setValue("TotalCount", dataIn.size());
        ReportOptions app = new ReportOptions(this);
        head.setValue("CorpName_", app.getCorpName());

        // 读取单据中商品数据
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.TBNo_,b.PartCode_,p.DefaultCW_,b.Desc_,b.Spec_,sum(b.Num_) as Num_,h.CusCode_,h.Contact_");
        ds.add("from %s b", "TranB1B");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
        ds.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        ds.add("inner join %s sl on p.CorpNo_=sl.CorpNo_ and p.CWCode_=sl.CWCode_", "stockcwlist");
        ds.addWhere().eq("b.CorpNo_", this.getCorpNo()).in("b.TBNo_", items).eq("sl.CWAccount_", cwAccount).build();
        ds.add("group by b.PartCode_,p.DefaultCW_,b.TBNo_ order by b.PartCode_");
        ds.openReadonly();
        while (ds.fetch()) {
            // One output row per part and default location; each bill's quantity goes into a
            // column whose name is the same three-line text as the matching head caption, so the
            // report can align them.
            if (!dataOut.locate("PartCode_;DefaultCW_", ds.getString("PartCode_"), ds.getString("DefaultCW_"))) {
                dataOut.append();
                dataOut.setValue("Desc_", ds.getString("Desc_"));
                dataOut.setValue("Spec_", ds.getString("Spec_"));
                dataOut.setValue("PartCode_", ds.getString("PartCode_"));
                dataOut.setValue("DefaultCW_", ds.getString("DefaultCW_"));
                dataOut.setValue("ZeroShowNull", true);
            }
            String contact = ds.getString("Contact_");
            String tbNo = ds.getString("TBNo_");
            String cusCode = ds.getString("CusCode_");
            if (Utils.isEmpty(contact)) {
                contact = cl.getOrDefault(CusInfoEntity::getContact_, cusCode);
            }
            dataOut.setValue(tbNo + "\r\n" + cl.getOrDefault(CusInfoEntity::getShortName_, cusCode) + "\r\n" + contact, ds.getDouble("Num_"));
            // Total_ accumulates the part's quantity across all bills; it starts from whatever
            // getDouble returns for an unset field on a new row.
            dataOut.setValue("Total_", dataOut.getDouble("Total_") + ds.getDouble("Num_"));
        }
        return dataOut.setState(1);
    }
}
