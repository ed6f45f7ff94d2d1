/*
 * Lists purchase order lines that are not finalized and have status 0 for the current corp,
 * filtered by optional head fields, and adds stock and MRP balance for each line's part. The query
 * is built and opened first, then every part code is prepared in GetMrpNum before any lookup, and
 * for two listed corp numbers the MakeListB rows of all distinct MakeNo_ values are loaded once.
 * Each query row is then copied into a new DataSet and given computed columns, including
 * corp-specific order and production figures and the approver's name. The result may be re-sorted
 * by balance and is returned with state 1.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.List;
import java.util.stream.Collectors;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.stock.bo.GetMrpNum;

/**
 * Built on a handle so the corp number and user code come from the caller's session.
 */
public class TAppTranDA_approvalDA extends Handle {

    public TAppTranDA_approvalDA(IHandle handle) {
        super(handle);
    }

    /**
     * Returns a new DataSet; dataIn is only read, and each output row is a copy of a query row
     * plus the added columns.
     */
    public DataSet execute(DataSet dataIn) throws PartNotFindException {
        final DataRow headIn = dataIn.head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        // The date range is applied only when TBDate_From has a value; TBDate_To is read along
        // with it.
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        f.byField("h.Final_", false);
        f.byField("h.Status_", 0);
        // 採購單別
        if (headIn.hasValue("TB_")) {
            f.byField("h.TB_", headIn.getString("TB_"));
        }
        // 採購單號
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        // 採購單项次
        if (headIn.hasValue("It_")) {
            f.byField("b.It_", headIn.getInt("It_"));
        }
        // 呈核状态
        if (headIn.hasValue("Approval_")) {
            f.byField("b.Approval_", headIn.getBoolean("Approval_"));
        }
        // 是否显示自己客户权限下的数据
        if (ShowAllCus.isOn(this)) {
            // 客服权限
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        } else {
            // When the show-all option is off, only documents whose AppUser_ is the current user
            // are listed; when on, the AppUser_ given in the input is used.
            f.byField("h.AppUser_", getUserCode());
        }
        // 供应商
        if (headIn.hasValue("SupCode_")) {
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
        }
        // 料件品类
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }

        // 模糊条件
        if (headIn.hasValue("SearchText_")) {
            // 以下指定支持模糊查询的栏位
            f.byLink(new String[]{"b.Desc_", "b.Spec_", "b.PartCode_", "b.Remark_"}, headIn.getString("SearchText_"));
        }
        // 工單號查詢
        if (headIn.hasValue("ManageNo_")) {
            // Several comma-separated manage numbers become one regexp alternation: "M1,M2" yields
            // 'M1|M2', the substring removing the trailing '|'.
            if (headIn.getString("ManageNo_").contains(",")) {
                StringBuilder build = new StringBuilder();
                for (String str : headIn.getString("ManageNo_").split(",")) {
                    build.append(str.replace("\\", "\\\\").replace("'", "''")).append("|");
                }
                f.byParam(String.format("h.ManageNo_ regexp '%s'", build.toString().substring(0, build.toString().length() - 1)));
            } else {
                f.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
            }
        }
        Variant ADay = new Variant();
        //隐藏设定天数以前的历史数据
        if (HideHistory.isHideHistoryData(this, ADay)) {
            // With a day count of 30, only documents dated from 30 days before today onward
            // remain.
            f.byParam(String.format("h.TBDate_>='%s'", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        if (PdmTools.enableUserAccredit(this)) {
            // The user needs an accreditation row whose ObjCode_ is a prefix of the supplier's
            // ObjType_, and another whose ObjCode_ is a prefix of the part's: ObjCode_ '01'
            // matches ObjType_ '0102'.
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(si.ObjType_,length(ObjCode_))=ObjCode_)","UserAccredit" , getCorpNo(), getUserCode()));
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)","UserAccredit" , getCorpNo(), getUserCode()));
        }

        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        f.add("select h.TBNo_,h.TBDate_,h.SupCode_,h.ManageNo_,h.ReceiveDate_,si.ShortName_,b.It_,");
        f.add("b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.OriUP_,b.OriAmount_,b.Remark_ as MKRemark,");
        f.add("b.Approval_,h.Remark_,b.ReceiveDate_ as ReceiveDateB,h.MakeNo_,b.ApprovalUser_,b.ApprovalTime_");
        f.add("from %s h", "PurH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurB");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s si on si.CorpNo_=h.CorpNo_ and h.SupCode_=si.Code_", "supinfo");
        // Sort values 1 to 4 choose the orders below; any other value, 5 included, uses document
        // order, and 5 is re-sorted by BalanceNum at the end.
        switch (headIn.getInt("Sort")) { // 查询排序
            case 1 ->
                    f.setOrderText("order by h.ManageNo_,h.TBNo_,b.It_,h.TBDate_"); // 工单+采购单+项次+日期排序
            case 2 ->
                    f.setOrderText("order by h.SupCode_,h.TBNo_,b.It_,h.TBDate_");    // 供应商排序
            case 3 ->
                    f.setOrderText("order by b.Desc_,b.Spec_,h.TBNo_,b.It_,h.TBDate_");         // 品名+规格
            case 4 ->
                    f.setOrderText("order by b.PartCode_,h.TBNo_,b.It_,h.TBDate_");   // 料号
            default ->
                    f.setOrderText("order by h.TBNo_,b.It_,h.TBDate_");                       // 单据號码排序
        }
        DataSet ds = f.open();
        GetMrpNum mrp = new GetMrpNum(this);
        mrp.setLevel(1);
        // 预先载入各料号的库存及MRP数量
        for (DataRow rs : ds) {
            // Every part must be prepared here before mrp.lookup is called on it in the fetch
            // loop.
            mrp.prepare(rs.getString("PartCode_"));
        }
        MysqlQuery mq = null;
        // For these two corp numbers, MakeListB rows for all distinct work orders are read in one
        // query and found per row with locate instead of a query per row.
        if ("222019".equals(getCorpNo()) || "194005".equals(getCorpNo())) {
            List<String> makeNo = ds.records().stream().map(item -> item.getString("MakeNo_")).distinct().collect(Collectors.toList());
            // With no rows there is no work order to look up, so mq stays null and the per-row
            // step is skipped.
            if (!Utils.isEmpty(makeNo)) {
                mq = new MysqlQuery(this);
                mq.add("select OrdNo_,PartCode_,Remark_ from %s", "MakeListB");
                mq.addWhere().eq("CorpNo_", getCorpNo()).in("OrdNo_", makeNo).build();
                mq.openReadonly();
            }
        }
        // A single query object is reused by setODNumAndNeedNum for every row; that method clears
        // it before each use.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // 增加显示订单及生管营业维护的需求包材信息
        boolean is204017 = "214007".equals(getCorpNo());
        // Positions the cursor so the fetch loop visits every record from the start after the
        // for-each above.
        ds.first();
        DataSet dataOut = new DataSet();
        while (ds.fetch()) {
            dataOut.append().current().copyValues(ds.current());
            DataRow rs = mrp.lookup(ds.getString("PartCode_"));
            // Stock_ is first stored as text; when It_ is given it is overwritten below as a
            // number.
            dataOut.setValue("Stock_", rs.getString("Stock_"));
            dataOut.setValue("BalanceNum", mrp.getBalanceNum(rs));
            // 按管理编号查找订单数量及需求数量
            if (is204017) {
                // Only for corp number 214007 are the order quantity and need quantity looked up
                // for each row.
                this.setODNumAndNeedNum(dataOut, cdsTmp, ds.getString("ManageNo_"), ds.getString("PartCode_"));
            }

            // 如果有指定项次，输出各项数量
            if (headIn.hasValue("It_")) {
                // With a single item requested, the full set of MRP quantities for the part is
                // exposed, the MRP MakeNum_ going out as SumMakeNum_.
                dataOut.setValue("Stock_", rs.getDouble("Stock_"));
                dataOut.setValue("PurNum_", rs.getDouble("PurNum_"));
                dataOut.setValue("SumMakeNum_", rs.getDouble("MakeNum_"));
                dataOut.setValue("WarnNum_", rs.getDouble("WarnNum_"));
                dataOut.setValue("OrdNum_", rs.getDouble("OrdNum_"));
                dataOut.setValue("PlanNum_", rs.getDouble("PlanNum_"));
                dataOut.setValue("BoxNum_", rs.getDouble("BoxNum_"));
                dataOut.setValue("MaxStock_", rs.getDouble("MaxStock_"));
            }
            // 从生产单取用量及订单量，Remark_ 格式为 用量`订单量
            if (("222019".equals(getCorpNo()) || "194005".equals(getCorpNo()))
                    && mq != null
                    && mq.locate("PartCode_;OrdNo_", new Object[]{ds.getString("PartCode_"), ds.getString("MakeNo_")})) {
                // An empty Remark_ yields zero for both use and order quantity.
                if (Utils.isEmpty(mq.getString("Remark_"))) {
                    dataOut.setValue("UseNum", 0); //用量
                    dataOut.setValue("MakeNum", 0); //订单量
                } else {
                    // "3`120" gives UseNum "3" and MakeNum "120"; "3" without a backtick gives
                    // MakeNum "0".
                    String[] arr = mq.getString("Remark_").split("`");
                    String useNum = arr[0];
                    String makeNum = arr.length > 1 ? arr[1] : "0";
                    dataOut.setValue("UseNum", useNum); //用量
                    dataOut.setValue("MakeNum", makeNum); //订单量
                }
            }

            if ("194005".equals(getCorpNo())) {
                // This corp runs one query per row, taking at most the first OrdB line whose TBNo_
                // equals the row's ManageNo_; with no match the finish fields are not set.
                MysqlQuery mq2 = new MysqlQuery(this);
                mq2.setMaximum(1);
                mq2.add("select Desc_,Spec_,PartCode_ from %s", "OrdB");
                mq2.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", ds.getString("ManageNo_")).build();
                mq2.openReadonly();
                if (!mq2.eof()) {
                    dataOut.setValue("finishDesc", mq2.getString("Desc_"));
                    dataOut.setValue("finishSpec", mq2.getString("Spec_"));
                    dataOut.setValue("finishCode", mq2.getString("PartCode_"));
                }
            }
            String approvalUser = dataOut.getString("ApprovalUser_");
            // The approver's display name is taken from the cached user list for every row.
            UserList userList = SpringBean.get(UserList.class);
            dataOut.setValue("ApprovalName_", userList.getName(approvalUser));
        }
        // 按缺货数排序
        if (headIn.getInt("Sort") == 5) {
            dataOut.setSort(new String[]{"BalanceNum"});
        }
        // State 1 is set on the returned dataset.
        return dataOut.setState(1);
    }

    /**
     * 按管理编号取订单第一项的数量及需求单的需求数量
     */
    private void setODNumAndNeedNum(DataSet dataOut, MysqlQuery cdsTmp, String manageNo, String partCode) {
        // Both fields start at zero so a row with no matching order still carries them.
        dataOut.setValue("ODNum", 0);
        dataOut.setValue("NeedNum_", 0);
        cdsTmp.clear();
        cdsTmp.add("select b.Num_,ml.NeedNum_ from %s h", "OrdH");
        // Only item 1 of the order is read, and the left join keeps the order when no MakeListB
        // line exists for the part.
        cdsTmp.add("inner join %s b on b.CorpNo_=h.CorpNo_ and h.TBNo_=b.TBNo_ and b.It_=1", "OrdB");
        cdsTmp.add("left join %s ml on ml.CorpNo_=h.CorpNo_ and ml.OrdNo_=h.TBNo_ and ml.PartCode_='%s'", "MakeListB",
                escapeSqlText(partCode));
        cdsTmp.add("where h.CorpNo_='%s' and h.ManageNo_='%s' and h.TB_='%s'", cdsTmp.getCorpNo(),
                escapeSqlText(manageNo), TBType.OD.name());
        cdsTmp.openReadonly();
        // With no matching order, the zeros set above remain.
        if (cdsTmp.eof()) {
            return;
        }
        dataOut.setValue("ODNum", cdsTmp.getDouble("Num_"));
        dataOut.setValue("NeedNum_", cdsTmp.getDouble("NeedNum_"));
    }

    private static String escapeSqlText(String value) {
        // A null becomes an empty string; otherwise backslashes and single quotes are doubled, so
        // O'B becomes O''B.
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }
}
