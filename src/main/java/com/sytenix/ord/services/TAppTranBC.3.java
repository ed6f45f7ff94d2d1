package com.sytenix.ord.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserAccreditVirautl;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.AllowExportCusInfo;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllBusiness;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.crm.services.TAppCusShareBrand;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.TradeServices;
import site.diteng.trade.api.ApiTranBC;

@Component
@Scope("prototype")
public class TAppTranBC extends CustomService implements ApiTranBC {

    @Autowired
    private UserList userList;

    public boolean noscan_detail() {
        DataRow headIn = this.dataIn().head();
        // 在途销售单单号
        String SBNo = headIn.getString("SBNo_");
        String sbNoText = escapeSqlText(SBNo);
        //开始处理数据
        MysqlQuery cdsSrc = new MysqlQuery(this);
        MysqlQuery cdsTag = new MysqlQuery(this);
        MysqlQuery cdsPart = new MysqlQuery(this);
        // Shipped totals per part come from every transfer header linked to this SBNo_, and only
        // lines with UPControl_ above -1 count. Both result sets are sorted by part code, but
        // matching below is done by locate, not by a merge of the sorted rows.
        cdsSrc.add("select b.PartCode_,sum(b.Num_) as TNum from %s h"
                + " inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_"
                + " where h.CorpNo_=N'%s' and h.SBNo_=N'%s' and b.UPControl_>-1"
                + " group by b.PartCode_ order by 1", "TranB1H", "TranB1B", getCorpNo(),
                sbNoText);
        cdsSrc.open();

        // 查找出已扫描过的库存数，含件号、数量
        cdsTag.add("select PartCode_,sum(Num_) as TNum from %s"
                + " where CorpNo_=N'%s' and SBNo_=N'%s' group by PartCode_ order by 1", "ScanBCB",
                getCorpNo(), sbNoText);
        cdsTag.open();

        // 查找商品相关信息
        cdsPart.add("select pi.Code_,pi.Desc_,pi.Spec_,pi.CWCode_ from %s pi"
                + " where pi.Code_ in (select distinct b.PartCode_ from %s h"
                + " inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_"
                + " where h.CorpNo_='%s' and h.SBNo_='%s' and b.UPControl_>-1)"
                + " and pi.CorpNo_=N'%s' order by 1", "PartInfo", "TranB1H", "TranB1B", getCorpNo(), sbNoText, getCorpNo());
        cdsPart.open();
        //逐一对比，找出差异性并返回
        cdsSrc.first();
        while (!cdsSrc.eof()) {
            // A part shipped but never scanned is reported with OutNum_ 0 and the whole quantity
            // as NoNum_. It is skipped if PartInfo has no row for the code, so parts without item
            // data never show up as differences.
            if (!cdsTag.locate("PartCode_", cdsSrc.getString("PartCode_"))) {
                if (cdsPart.locate("Code_", cdsSrc.getString("PartCode_"))) {
                    this.dataOut().append();
                    this.dataOut().setValue("TBNo_", SBNo);
                    this.dataOut().setValue("PartCode_", cdsSrc.getString("PartCode_"));
                    this.dataOut().setValue("Desc_", cdsPart.getString("Desc_"));
                    this.dataOut().setValue("Spec_", cdsPart.getString("Spec_"));
                    this.dataOut().setValue("CWCode_", cdsPart.getString("CWCode_"));
                    this.dataOut().setValue("Num_", cdsSrc.getDouble("TNum"));
                    this.dataOut().setValue("OutNum_", 0.0);
                    this.dataOut().setValue("NoNum_", cdsSrc.getDouble("TNum"));
                }
            } else if (cdsSrc.getDouble("TNum") != cdsTag.getDouble("TNum")
                    && cdsPart.locate("Code_", cdsSrc.getString("PartCode_"))) {
                this.dataOut().append();
                this.dataOut().setValue("TBNo_", SBNo);
                this.dataOut().setValue("PartCode_", cdsSrc.getString("PartCode_"));
                this.dataOut().setValue("Desc_", cdsPart.getString("Desc_"));
                this.dataOut().setValue("Spec_", cdsPart.getString("Spec_"));
                this.dataOut().setValue("CWCode_", cdsPart.getString("CWCode_"));
                this.dataOut().setValue("Num_", cdsSrc.getDouble("TNum"));
                this.dataOut().setValue("OutNum_", cdsTag.getDouble("TNum"));
                // NoNum_ is read back from the row just set instead of using the source values, so
                // it always equals the Num_ and OutNum_ written to the output.
                this.dataOut().setValue("NoNum_", this.dataOut().getDouble("Num_") - this.dataOut().getDouble("OutNum_"));
            }
            cdsSrc.next();
        }
        return true;
    }

    /**
     * Single quotes are doubled and backslashes are escaped so the number can be formatted into
     * quoted SQL literals. For example, a'b becomes a''b. A null number becomes an empty string,
     * which matches no rows of a real number.
     */
    private static String escapeSqlText(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // 在途单据查询
    @Override
    public DataSet search(IHandle handle, DataSet dataIn) throws ServiceExecuteException {
        DataRow headIn = dataIn.head();
        BuildQuery f = new BuildQuery(this);
        f.byField("bh.CorpNo_", this.getCorpNo());
        f.byField("bh.TB_", TBType.BC.name());

        if (headIn.hasValue("TBDate_From"))
            f.byBetween("bh.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));

        if (headIn.hasValue("CusCode_")) {
            f.byField("bh.CusCode_", headIn.getString("CusCode_"));
        }

        if (headIn.hasValue("RecCode_")) {
            f.byField("bh.RecCode_", headIn.getString("RecCode_"));
        }

        if (headIn.hasValue("ERPControl_")) {
            f.byField("bh.ERPControl_", headIn.getInt("ERPControl_"));
        }

        if (headIn.hasValue("WHCode_")) {
            f.byField("bh.WHCode_", headIn.getString("WHCode_"));
        }

        if (headIn.hasValue("SalesCode_")) {
            f.byField("bh.SalesCode_", headIn.getString("SalesCode_"));
        }

        if (headIn.hasValue("AppUser_")) {
            f.byField("bh.AppUser_", headIn.getString("AppUser_"));
        }

        // Without the show-all-customers option, rows are limited to the user's own documents.
        // With the show-all-business option, documents for customers the user is the salesperson
        // of also count. The OR conditions are given as one raw parameter, so their grouping
        // against the other filters depends on how BuildQuery joins parameters.
        if (!ShowAllCus.isOn(this)) {
            if (ShowAllBusiness.isOn(this)) {
                f.byParam(String.format("exists(select CusCode_ from %s where CorpNo_='%s'" +
                                " and CusCode_=bh.CusCode_ and SalesCode_='%s') or (bh.AppUser_='%s' or bh.SalesCode_='%s')",
                        "CusSales", this.getCorpNo(), this.getUserCode(), this.getUserCode(), this.getUserCode()));
            } else {
                f.byParam(String.format("(bh.SalesCode_=N'%s') or (bh.AppUser_=N'%s')", this.getUserCode(),
                        this.getUserCode()));
            }
        }

        if (headIn.hasValue("UpdateUser_")) {
            f.byField("bh.UpdateUser_", headIn.getString("UpdateUser_"));
        }

        if (headIn.hasValue("TBNo_")) {
            f.byField("bh.TBNo_", headIn.getString("TBNo_"));
        }

        if (headIn.hasValue("ScanStatus_")) {
            if (headIn.getInt("ScanStatus_") > -1) {
                f.byField("bh.ScanStatus_", headIn.getInt("ScanStatus_"));
            }
        }

        if (headIn.hasValue("OrdNo_")) {
            String ordNo = headIn.getString("OrdNo_");
            // An OD-prefixed value is matched exactly as a source order number. Any other text is
            // treated as a fuzzy search over part code, description and spec of the detail lines.
            if (ordNo.startsWith(TBType.OD.name())) {
                f.byField("bb.OrdNo_", ordNo);
            } else {
                f.byLink(new String[]{"bb.PartCode_", "bb.Desc_", "bb.Spec_"}, ordNo);
            }
        }

        if (headIn.hasValue("IncludeSpare")) {
            f.byParam("bb.SpareNum_ > 0");
        }
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"bh.CusCode_", "bh.Remark_", "bh.ManageNo_", "bh.PayRemark_", "bh.Logistics_",
                            "bh.FastMail_", "bh.FreightWay_"},
                    headIn.getString("SearchText_"));

        if (headIn.hasValue("PayType_")) {
            f.byField("bh.PayType_", headIn.getInt("PayType_"));//付款方式
        }

        if (headIn.hasValue("Status_")) {
            int status = headIn.getInt("Status_");
            // A Status_ of -2 or lower means any status above -1. Values from -1 up filter on that
            // exact status.
            if (status > -2) {
                f.byField("bh.Status_", status);
            } else {
                f.byParam("bh.Status_>-1");
            }
        }

        if (headIn.hasValue("NoPay_")) {
            if (headIn.getDouble("NoPay_") == 0) {
                f.byParam("bh.CashAmount_=0 and bh.FastAmount_=0 and bh.BankAmount_=0 and bh.PayType_=1");
            }
        }

        if (headIn.hasValue("CashAmount_")) {
            if (headIn.getDouble("CashAmount_") == 1) {
                f.byParam("bh.CashAmount_>0 or bh.PayType_=0");
            }
        }

        if (headIn.hasValue("FastAmount_")) {
            if (headIn.getDouble("FastAmount_") == 2) {
                f.byParam("bh.FastAmount_>0");
            }
        }

        if (headIn.hasValue("BankAmount_")) {
            if (headIn.getDouble("BankAmount_") == 3) {
                f.byParam("bh.BankAmount_>0");
            }
        }

        if (headIn.getBoolean("PayRemarkIsBack_")) {
            f.byParam("(bh.PayRemark_ is null or bh.PayRemark_ ='')");
        }

        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("(bh.TBDate_>='%s')",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));

        }
        // When user accreditation is enabled, the SQL limit is raised to 50000. The requested
        // maxRecord is then applied after the rows are filtered by ObjType_, so filtering does not
        // shrink the page below what was asked.
        boolean enableUserAccredit = PdmTools.enableUserAccredit(this);
        // 查询笔数上限为 50000
        int maxRecord = 100;
        if (headIn.hasValue("MaxRecord_"))
            maxRecord = headIn.getInt("MaxRecord_");
        if (maxRecord > 50000)
            maxRecord = 50000;
        f.setMaximum(enableUserAccredit ? 50000 : maxRecord);

        // Ordering is only set when Index_ is given. Any value from 1 to 4 picks amount or pay
        // type ordering, and every other value orders by number and date.
        if (headIn.hasValue("Index_")) {
            switch (headIn.getInt("Index_")) {
                case 1:
                    f.setOrderText("order by bh.TOriAmount_,bh.TBNo_,bh.TBDate_");
                    break;
                case 2:
                    f.setOrderText("order by bh.TOriAmount_ desc,bh.TBNo_,bh.TBDate_");
                    break;
                case 3:
                    f.setOrderText("order by bh.PayType_,bh.TBNo_,bh.TBDate_");
                    break;
                case 4:
                    f.setOrderText("order by bh.PayType_ desc,bh.TBNo_,bh.TBDate_");
                    break;
                default:
                    f.setOrderText("order by bh.TBNo_,bh.TBDate_");
                    break;
            }
        }

        f.add("select");
        // DISTINCT is needed only when detail lines are joined, because one header with several
        // matching lines would otherwise come back once per line.
        if (headIn.hasValue("OrdNo_") || headIn.hasValue("IncludeSpare")) {
            f.add(" distinct ");
        }
        f.add("bh.* from %s bh", "TranB1H");
        if (headIn.hasValue("OrdNo_") || headIn.hasValue("IncludeSpare")) {
            f.add("inner join %s bb on bh.CorpNo_=bb.CorpNo_ and bh.TBNo_=bb.TBNo_", "TranB1B");
        }

        SqlQuery query = f.openReadonly();

        boolean isCustomer = "171003".equals(getCorpNo());
        boolean showAddress = AllowExportCusInfo.isOn(this);
        BatchCache<CusInfoEntity> cusCache =  EntityQuery.findBatch(this, CusInfoEntity.class);
        query.first();
        while (query.fetch()) {
            var cusCode = query.getString("CusCode_");
            // Unknown customer or receiver codes fall back to showing the code itself as the name.
            cusCache.get(cusCode).ifPresentOrElse(item -> {
                query.setValue("ObjType_", item.getObjType_());
                query.setValue("CusName", item.getShortName_());
                query.setValue("CusType_", item.getCusType_());
                query.setValue("SalesArea_", item.getSalesArea_());
            }, () -> query.setValue("CusName", cusCode));
            var recCode = query.getString("RecCode_");
            cusCache.get(recCode).ifPresentOrElse(item -> {
                query.setValue("Mobile_", item.getMobile_());
                query.setValue("Tel1_", item.getTel1_());
                query.setValue("CusAddress", item.getAddress_());
                query.setValue("RecName", item.getShortName_());
            }, () -> query.setValue("RecName", recCode));

            // 制单人
            String appUser = query.getString("AppUser_");
            query.setValue("AppName", userList.getName(appUser));

            // 更新人
            String updateUser = query.getString("UpdateUser_");
            query.setValue("UpdateName", userList.getName(updateUser));

            String salesCode = query.getString("SalesCode_");
            query.setValue("SalesName_", userList.getName(salesCode));

            query.setValue("CWSortingCountName", query.getInt("CWSortingCount_") > 0 ? Lang.as("已生成") : Lang.as("未生成"));

            // For this one company, contact fields are blanked unless exporting customer info is
            // allowed.
            if (isCustomer && !showAddress) {
                query.setValue("Mobile_", "");
                query.setValue("Tel1_", "");
                query.setValue("CusAddress", "");
                query.setValue("Address_", "");
            }
            // The audit record is looked up only for status 2. A failed lookup throws and aborts
            // the whole search.
            if (query.getInt("Status_") == 2) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord
                        .callLocal(this, DataRow.of("TBNo_", query.getString("TBNo_"), "data", "")).getHeadOutElseThrow()
                        .getString("result");
                query.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        UserAccreditVirautl.filter(query, "ObjType_", maxRecord);
        // 放到最后一步，通知客户端末笔是是哪一笔（切记不能端口客户端认可的点击条件，客户端以此作为最后一笔）
        query.head().setValue("__finish__", true);
        if ("152025".equals(getCorpNo())) {
            query.setSort(new String[]{"TBNo_ DESC"});
        }
        return query.setState(1);
    }

    public boolean Search_BCToAB() throws DataValidateException, WorkingException, SupNotFindException {
        //到货通知单查询单号对应的明细
        DataRow headIn = this.dataIn().head();

        // An empty SupCode_ falls back to the input CorpNo_. The call fails only when both are
        // empty.
        String supCode = "".equals(headIn.getString("SupCode_")) ? headIn.getString("CorpNo_") : headIn.getString("SupCode_");
        if ("".equals(supCode)) {
            return this.fail(Lang.as("供应商代码不允许为空！"));
        }
        String supCorpNo = MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode);

        String supCusCode = TAppCusShareBrand.GetMyCusCode(this, supCorpNo);

        DataRow svrHeadIn = new DataRow();
        svrHeadIn.copyValues(headIn);
        svrHeadIn.setValue("CusCode_", supCusCode);

        // The search runs on the supplier's server, where this company appears under the customer
        // code the supplier keeps for it.
        DataSet svr = ErpServer.target(ApiTranBC.class, supCorpNo).search_BCToAB2(this, svrHeadIn.toDataSet());

        DataValidateException.stopRun(svr.message(), svr.isFail());

        this.dataOut().appendDataSet(svr);

        return true;
    }

    public boolean Search_BC_Details() throws WorkingException, DataValidateException, SupNotFindException {
        DataRow headIn = this.dataIn().head();

        // 获取现有客户的供应商代码
        String supCode = headIn.getString("SupCode_");
        if ("".equals(supCode)) {
            throw new DataValidateException(Lang.as("供应商代码不允许为空！"));
        }
        // 根据供应商代码获取其供应商的企业编号
        String SupVineCorp = MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), supCode);

        //获取现有客户的企业编号
        String cusCorpNo = this.getCorpNo();
        DataRow svrHeadIn = new DataRow();
        svrHeadIn.copyValues(headIn);
        svrHeadIn.setValue("CusCorpNo_", cusCorpNo);


        DataSet svr = ErpServer.target(ApiTranBC.class, SupVineCorp).Search_BC_Details2(this, svrHeadIn.toDataSet());

        DataValidateException.stopRun(svr.message(), svr.isFail());
        this.dataOut().appendDataSet(svr);
        return true;
    }

    public boolean Search_Super_BC_Detiles() throws WorkingException, SupNotFindException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        //获取现有供应商的代码
        String supCode = headIn.getString("SupCode_");
        if ("".equals(supCode)) {
            throw new DataValidateException(Lang.as("供应商代码不允许为空！"));
        }
        //获取现有供应商的企业编号
        String supCorpNo = MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), supCode);
        //获取现有客户的代码
        String cusCode = TAppCusShareBrand.GetMyCusCode(this, supCorpNo);

        // These values are written into the caller's own input head, so they also show up in
        // dataIn after the call.
        headIn.setValue("CusCorpNo_", this.getCorpNo());
        headIn.setValue("CusCode_", cusCode);

        DataSet svr = ErpServer.target(ApiTranBC.class, supCorpNo).Search_Super_BC_Detiles2(this, headIn.toDataSet());
        // The supplier's head is overwritten with the request values before the failure check. The
        // failure message and status come from the DataSet state, which this copy does not touch.
        svr.head().copyValues(headIn);
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }
        this.dataOut().appendDataSet(svr);
        return true;
    }
}
