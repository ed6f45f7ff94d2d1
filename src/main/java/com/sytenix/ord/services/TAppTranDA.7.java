package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.trade.services.SvrTranDA;
import site.diteng.trade.api.ApiTranDA;

@Component
@Scope("prototype")
public class TAppTranDA extends CustomService implements SvrTranDA, ApiTranDA {

    @Autowired
    private UserList userList;

    public boolean PurPlanDetail() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        ReportOptions report = new ReportOptions(this);
        UserPriceControlEnum showInUP = report.getShowInUP();
        // 校验
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), !headIn.hasValue("TBDate_To"));

        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("TB_")) {
            f.byField("H.TB_", headIn.getString("TB_"));
        }
        // With Status0_ set, drafts are included too, provided the line is approved; otherwise
        // only headers with Status_ 1 are included.
        if (headIn.getBoolean("Status0_")) {
            f.byParam("h.Status_>-1 and b.Approval_=1");
        } else {
            f.byField("h.Status_", 1);
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("H.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("AppUser_")) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        }
        if (headIn.hasValue("UpdateUser_")) {
            f.byField("h.UpdateUser_", headIn.getString("UpdateUser_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            f.byLink(new String[]{"H.ManageNo_", "B.ODManageNo_"}, headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("SupCode_"))
            f.byField("H.SupCode_", headIn.getString("SupCode_"));

        // When the search text parses into a list, each item is matched exactly as a part code.
        // Otherwise the raw text is fuzzy-matched across several line fields.
        if (headIn.hasValue("SearchText_")) {
            List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0)
                f.byRange("B.PartCode_", items.toArray(new String[]{}));
            else
                f.byLink(new String[]{"B.PartCode_", "B.Desc_", "B.Spec_", "B.Unit_", "B.Remark_"}, headIn.getString("SearchText_"));
        }

        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }

        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }

        if (headIn.hasValue("PartCode_")) {
            f.byField("B.PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("Finish_")) {
            f.byField("B.Finish_", headIn.getInt("Finish_"));
        }

        // Only the start date is checked for a value, so ReceiveDateTo is read even when it is
        // empty.
        if (headIn.hasValue("ReceiveDateFrom")) {
            f.byBetween("b.ReceiveDate_", headIn.getFastDate("ReceiveDateFrom"), headIn.getFastDate("ReceiveDateTo"));
        }

        // 隐藏历史采购记录
        Variant ADay = new Variant();
        // When history hiding is on, ADay is filled with a number of days, and only orders dated
        // within that many days back from today are kept.
        if (HideHistory.isHideHistoryData(this, ADay))
            // 历史记录判断
            f.byParam(String.format("(H.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt())));

        // When MaxRecord_ is not given, the result is capped at 500 rows.
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        else
            f.setMaximum(500);

        if (headIn.hasValue("SalesCode_"))
            f.byField("H.SalesCode_", headIn.getString("SalesCode_"));
        // With user accreditation on, a row is kept only when both the part's and the supplier's
        // ObjType_ begin with an ObjCode_ granted to the current user.
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", getCorpNo(), this.getUserCode()));
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(c.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", getCorpNo(), this.getUserCode()));
        }

        f.add("select H.ID_,H.SupCode_,C.ShortName_ as SupName,H.TBDate_,H.TBNo_,H.ManageNo_,H.SalesCode_,B.It_,C.VineCorp_,");
        f.add("B.PartCode_,B.Desc_,B.Spec_,B.Unit_,B.Num_,B.SpareNum_,B.LastInDate_,ps.Stock_,H.UpdateUser_,H.Status_,");
        f.add("b.InNum_,(B.Num_-B.InNum_+B.RetNum_) as NotFNum,B.OriUP_,B.OriAmount_,B.Finish_,H.Currency_,H.ExRate_,B.UPControl_,");
        f.add("H.ReceiveDate_,H.AppUser_,B.Remark_,B.FinishRemark_,B.Rate1_,B.Num1_,B.Unit1_,B.BoxOriUP_,B.ODManageNo_");
        f.add("from %s H inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "PurH", "PurB");
        f.add("inner join %s C on C.CorpNo_=H.CorpNo_ and C.Code_=H.SupCode_", "supinfo");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_", "PartStock");
        // SQL order is used by default; _exportSort_ re-sorts the output afterwards by manage
        // number, description and spec.
        f.setOrderText("order by H.TBDate_,H.TBNo_,B.It_,H.SupCode_");
        DataSet ds = f.openReadonly();

        boolean showSANotFNum = CorpConfig.purPlanShowSANotFNum(this);
        List<String> list = new ArrayList<>();
        DataSet allSAOutNum = new DataSet();
        DataSet allBGNum = new DataSet();
        // The per-line totals are loaded once for the whole result and looked up by "TBNo;It"
        // inside the loop, not queried per row. Only final sales-out records are counted here.
        if (showSANotFNum) {
            // The key must match the "pur" column built in SQL as PurNo_;PurIt_.
            list = ds.records().stream().map(item -> item.getString("TBNo_") + ";" + item.getString("It_")).toList();
            allSAOutNum = getSAOutNum(list, false);
            allBGNum = getBGNum(list);
        }
        while (ds.fetch()) {
            this.dataOut().append().current().copyValues(ds.current());
            String updateUser = dataOut().getString("UpdateUser_");
            String appUser = dataOut().getString("AppUser_");
            this.dataOut().setValue("UpdateName", userList.getName(updateUser));
            this.dataOut().setValue("AppName", userList.getName(appUser));

            if (showSANotFNum) {
                if ("".equals(ds.getString("VineCorp_"))) {
                    dataOut().setValue("SANotFNum", 0);
                } else {
                    double saNum = 0;
                    double bgNum = 0;
                    String pur = ds.getString("TBNo_") + ";" + ds.getString("It_");
                    if (allSAOutNum.locate("pur", pur))
                        saNum = allSAOutNum.getDouble("Num");
                    if (allBGNum.locate("pur", pur))
                        bgNum = allBGNum.getDouble("Num");
                    // SANotFNum is ordered minus shipped plus BG; for example Num_ 10, shipped 6
                    // and BG 1 give 5. Lines whose supplier has no VineCorp_ link always get 0.
                    dataOut().setValue("SANotFNum", ds.getDouble("Num_") - saNum + bgNum);
                }
            }

            // 根据用户价格权限进行隐藏单价
            if (showInUP == UserPriceControlEnum.upHide) {
                dataOut().setValue("OriUP_", 0);
                this.dataOut().setValue("OriAmount_", 0);
                this.dataOut().setValue("BoxOriUP_", 0);
            }
            // 添加业务员名称
            dataOut().setValue("SalesName", userList.getName(ds.getString("SalesCode_")));
            // 组装 tbNo 与 it
            dataOut().setValue("tbNoIt", String.format("%s-%s", ds.getString("TBNo_"), ds.getString("It_")));
        }
        if (headIn.hasValue("_exportSort_")) {
            dataOut().setSort(new String[]{"ManageNo_", "Desc_", "Spec_"});
        }
        return true;
    }

    /**
     * Returns one row per purchase line key, each taken from its own parenthesized subquery and
     * joined by "union all", so a key with no delivered quantity still yields a row whose Num is
     * null. Each entry must have the form "TBNo;It", because it is split on ";" and parts 0 and 1
     * are used; an empty list returns an empty DataSet without querying. With containsDraft, every
     * sales-out header with Status_ above -1 counts; otherwise only Status_ = 1.
     */
    private DataSet getSAOutNum(List<String> list, boolean containsDraft) {
        if (list.size() == 0)
            return new DataSet();
        MysqlQuery ds = new MysqlQuery(this);
        for (int i = 0; i < list.size(); i++) {
            String[] temp = list.get(i).split(";");
            ds.add("(select concat(b.PurNo_,';',b.PurIt_) as pur,sum(b.Num_) as Num from %s b", "transab");
            ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "transah");
            ds.add("where b.CorpNo_='%s' and b.PurNo_='%s' and b.PurIt_='%s'", this.getCorpNo(), temp[0], temp[1]);
            ds.add(containsDraft ? "and h.Status_>-1)" : "and h.Status_=1)");
            if (i != list.size() - 1) {
                ds.add("union all");
            }
        }
        ds.openReadonly();
        return ds;
    }

    /**
     * 单据调入检索
     *
     * @return true
     */
    public boolean Search_DA() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        f.byParam("h.Status_<>-1");

        // exists() is used here rather than hasValue(), so a key sent with an empty value still
        // filters on that empty value.
        if (headIn.exists("SupCode_"))
            f.byField("h.SupCode_", headIn.getString("SupCode_"));

        // Without a specific order number, only non-final orders are listed, and without OrdNo_,
        // only orders with no manage number.
        if (headIn.exists("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        else
            f.byField("h.Final_", false);

        if (headIn.exists("OrdNo_"))
            f.byField("h.ManageNo_", headIn.getString("OrdNo_"));
        else
            f.byParam("(h.ManageNo_ = '' or h.ManageNo_ is null)");

        if (headIn.exists("Approval_"))
            f.byField("b.Approval_", headIn.getBoolean("Approval_"));
        if (headIn.exists("It_"))
            f.byField("b.It_", headIn.getInt("It_"));

        f.add("select h.TBNo_,h.TBDate_,h.SupCode_,h.ManageNo_,si.ShortName_,b.It_,");
        f.add("b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.OriUp_,b.OriAmount_,ps.PurNum_,");
        f.add("ps.Stock_,b.Approval_,b.Remark_,b.ReceiveDate_,h.Remark_ as HRemark_ from %s h ", "PurH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "PurB");
        f.add("inner join %s si on si.CorpNo_=h.CorpNo_ and h.SupCode_=si.Code_ ", "supinfo");
        f.add("inner join %s ps on ps.CorpNo_=b.CorpNo_ and ps.Code_=b.PartCode_ ", "PartStock");
        MysqlQuery cdsTmp = f.open();

        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * 采购入库时，原始采购单查询
     *
     * @return true
     */
    public boolean Search_DAToAA() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        // SupCode_ is always applied; only final orders with unfinished lines are candidates.
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.SupCode_", headIn.getString("SupCode_"));
        f.byField("b.Finish_", 0);
        f.byField("h.Final_", 1);
        if (headIn.hasValue("TB_")) {
            f.byField("h.TB_", headIn.getString("TB_"));
        }
        // Any value present in IsReturn_ filters on IsReturn_ = true.
        if (headIn.hasValue("IsReturn_")) {
            f.byField("h.IsReturn_", true);
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("b.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("It_")) {
            f.byField("b.It_", headIn.getInt("It_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            String manageNo = headIn.getString("ManageNo_");
            boolean containSpace = manageNo.contains(" ");
            // A manage number with several space-separated tokens is matched exactly against any
            // of them on the line field only. A single token uses a fuzzy match over the header
            // and the line.
            if (containSpace && manageNo.split(" ").length > 1) {
                f.byRange("b.ODManageNo_", manageNo.split(" "));
            } else {
                f.byLink(new String[]{"h.ManageNo_", "b.ODManageNo_"}, manageNo);
            }
        }
        if (headIn.hasValue("PartCode_")) {
            f.byField("b.PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }

        // 指定公司增加按 b.Desc_ 和 b.Spec_ 搜索
        if ("224005".equals(this.getCorpNo())) {
            if (headIn.hasValue("Desc_")) {
                f.byParam(String.format("b.Desc_ like '%%%s%%'", headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
            }
            if (headIn.hasValue("Spec_")) {
                f.byParam(String.format("b.Spec_ like '%%%s%%'", headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
            }
        }

        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"}, headIn.getString("SearchText_"));
        }
        // Only lines with an outstanding quantity are offered: ordered minus received plus
        // returned must be above 0.
        f.byParam("(B.Num_-B.InNum_+RetNum_) > 0");
        if (PdmTools.enableUserAccredit(this))
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", getCorpNo(), this.getUserCode()));

        f.add("select h.CorpNo_,h.TBNo_,h.TBDate_,h.SupCode_,h.RecCode_,b.It_,b.PartCode_,h.RecCode_,h.ManageNo_,h.CostCorpNo_,");
        f.add("(B.Num_-B.InNum_+RetNum_) as NotFNum,b.Desc_,b.Spec_,b.Num1_,b.Rate1_,b.Num_,b.Unit_,h.Currency_,h.PayType_,");
        f.add("b.SpareNum_,b.OriAmount_,b.GoodUP_,b.Discount_,b.OriUP_,h.Currency_,h.ReceiveDate_,b.UPControl_,h.WHCode_,");
        f.add("si.ShortName_ as RecName_,b.CWCode_,b.Remark_,b.InNum_,b.Unit1_,b.BoxOriUP_,b.BoxOriAmount_,b.ODManageNo_,h.OrderNo_");
        f.add("from %s b", "PurB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurH");
        f.add("inner join %s si on h.CorpNo_=si.CorpNo_ and h.RecCode_=si.Code_ ", "supinfo");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.setOrderText("order by h.TBNo_,b.It_");
        MysqlQuery cdsTmp = f.open();
        this.dataOut().appendDataSet(cdsTmp);
        // The return path recomputes NotFNum from sales-out and BG totals, with drafts included.
        // The key list is made distinct, so each purchase line is queried only once.
        if (headIn.hasValue("IsReturn_")) {
            List<String> list = this.dataOut().records().stream()
                    .map(item -> item.getString("TBNo_") + ";" + item.getString("It_"))
                    .distinct()
                    .toList();
            DataSet allSAOutNum = getSAOutNum(list, true);
            DataSet allBGNum = getBGNum(list);
            while (dataOut().fetch()) {
                double saNum = 0;
                double bgNum = 0;
                String pur = dataOut().getString("TBNo_") + ";" + dataOut().getString("It_");
                if (allSAOutNum.locate("pur", pur))
                    saNum = allSAOutNum.getDouble("Num");
                if (allBGNum.locate("pur", pur))
                    bgNum = allBGNum.getDouble("Num");
                saNum -= bgNum;
                // When the shipped quantity, net of BG, reaches or exceeds the ordered quantity,
                // the row is dropped. Otherwise NotFNum becomes ordered minus net shipped; for
                // example Num_ 10, shipped 7 and BG 2 give net 5 and NotFNum 5. This replaces the
                // value computed by SQL.
                if (saNum >= dataOut().getDouble("Num_")) {
                    dataOut().delete();
                } else {
                    dataOut().setValue("NotFNum", dataOut().getDouble("Num_") - saNum);
                }
            }
        }
        return true;
    }

    /**
     * Same shape as getSAOutNum, but it sums quantities from final headers of type BG that point
     * back to each purchase line. Callers add this total back, so it offsets quantity already
     * counted as shipped. An empty list returns an empty DataSet.
     */
    private DataSet getBGNum(List<String> list) {
        if (list.size() == 0)
            return new DataSet();
        MysqlQuery ds = new MysqlQuery(this);
        for (int i = 0; i < list.size(); i++) {
            String[] temp = list.get(i).split(";");
            ds.add("(select concat(b.PurNo_,';',b.PurIt_) as pur,sum(b.Num_) as Num from %s b", "TranA2B");
            ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2H");
            ds.add("where b.CorpNo_='%s' and b.PurNo_='%s' and b.PurIt_='%s' and h.Final_=1 and h.TB_='BG')", this.getCorpNo(), temp[0], temp[1]);
            if (i != list.size() - 1) {
                ds.add("union all");
            }
        }
        ds.openReadonly();
        return ds;
    }

    /**
     * 销售转采购时，原始凭证查询（销售出库单）
     *
     * @return true
     */
    public boolean searchSAToAB() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.SupCorpNo_", headIn.getString("SupCorpNo_"));
        f.byField("h.Final_", 1);
        // Rows whose purchase line is missing, because of the left join, or whose purchase line is
        // not finished, are kept.
        f.byParam("(pb.Finish_=0 or pb.Finish_ is null)");
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("b.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("It_")) {
            f.byField("b.It_", headIn.getInt("It_"));
        }
        if (headIn.hasValue("PartCode_")) {
            f.byField("b.PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"}, headIn.getString("SearchText_"));
        }
        f.add("select b.*,pb.UPControl_,pb.CWCode_,pb.BoxOriUP_ from %s b", "transab");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "transah");
        f.add("left join %s pb on pb.CorpNo_=b.CorpNo_ and pb.TBNo_=b.PurNo_ and pb.It_=b.PurIt_", "PurB");
        f.setOrderText("order by b.TBNo_,b.It_,h.TBDate_");
        MysqlQuery ds = f.openReadonly();
        // 遍历查询结果，若CWCode_为空，则查询物品资料表，取其CWCode_填入
        BatchCache<PartinfoEntity> findBatch = EntityQuery.findBatch(this, PartinfoEntity.class);
        // A CWCode_ missing on the purchase line is filled from the part record through a batch
        // cache; a part with no record leaves it empty.
        for (DataRow dataRow : ds) {
            if (!dataRow.hasValue("CWCode_")) {
                findBatch.get(dataRow.getString("PartCode_")).ifPresent(item -> dataRow.setValue("CWCode_", item.getCWCode_()));
            }
            dataOut().append().copyRecord(dataRow);
        }
        return true;
    }
}
