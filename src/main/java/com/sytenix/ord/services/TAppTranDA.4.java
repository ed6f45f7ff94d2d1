package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import java.util.List;
import java.util.Optional;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.LogisticsOptionsEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.crm.entity.BusinessTemplateHeadEntity;
import site.diteng.common.make.entity.WorkplanEntity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.forms.ui.NumBadgeItem;
import site.diteng.common.pdm.utils.PartInfoImage;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.trade.services.SvrTranDA;
import site.diteng.trade.api.ApiTranDA;

@Scope("prototype")
@Component
public class TAppTranDA extends CustomService implements SvrTranDA, ApiTranDA {
    @Autowired
    private UserList userList;

    // 获取采购单信息
    public boolean search() throws ServiceExecuteException, DataException {
        DataRow headIn = this.dataIn().head();

        var f = new BuildQuery(this);
        f.byField("ph.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TB_")) {
            f.byField("ph.TB_", headIn.getString("TB_"));
        }
        // Splits orders by whether any detail line in PurB is already approved: true keeps orders
        // with at least one approved line, false keeps orders with none.
        if (headIn.getBoolean("Approval_")) {
            f.byParam(String.format("exists(select Approval_ from %s where CorpNo_=N'%s' and TBNo_=ph.TBNo_ and Approval_=1)",
                    "PurB", this.getCorpNo()));
        } else {
            f.byParam(String.format("not exists(select Approval_ from %s where CorpNo_=N'%s' and TBNo_=ph.TBNo_ and Approval_=1)",
                    "PurB", this.getCorpNo()));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("ph.TBNo_", headIn.getString("TBNo_"));
        }

        // Without the show-all option a user only ever sees their own orders, whatever AppUser_
        // was passed in; with it the requested AppUser_ is applied even when blank.
        if (ShowAllCus.isOn(this)) {
            f.byField("ph.AppUser_", headIn.getString("AppUser_"));
            if (headIn.hasValue("SalesCode_"))
                f.byField("ph.SalesCode_", headIn.getString("SalesCode_"));
        } else {
            f.byField("ph.AppUser_", this.getUserCode());
        }
        if (headIn.hasValue("SupCode_"))
            f.byField("ph.SupCode_", headIn.getString("SupCode_"));
        if (headIn.hasValue("Status_")) {
            // Any Status_ above -2 filters on that exact value; -2 or lower means every status
            // from 0 upward, which leaves out negative statuses.
            if (headIn.getInt("Status_") > -2) {
                f.byField("ph.Status_", headIn.getInt("Status_"));
            } else {
                f.byParam("ph.Status_>-1");
            }
        }
        // 隐藏指定天数之前的历史数据
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("(ph.TBDate_>='%s')",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        FastDate startDate = headIn.getFastDate("TBDate_From");
        FastDate endDate = headIn.getFastDate("TBDate_To");
        // 日期范围大于一年，弹出提示
        if (headIn.hasValue("notGtOneYear") && headIn.hasValue("TBDate_From") && headIn.hasValue("TBDate_To")
                && endDate.after(startDate.inc(Datetime.DateType.Year, 1))) {
            throw new DataValidateException(Lang.as("查询日期不允许大于1年"));
        }
        // The filter runs only when TBDate_From is present; TBDate_To is used without its own
        // presence check.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("ph.TBDate_", startDate, endDate);
        if (headIn.hasValue("ManageNo_"))
            f.byLink(new String[]{"ph.ManageNo_"}, headIn.getString("ManageNo_"));
        if (headIn.hasValue("IsReturn_")) {
            f.byField("ph.IsReturn_", headIn.getBoolean("IsReturn_"));
        }
        if (PdmTools.enableUserAccredit(this)) {
            // Refers to alias si, so it depends on the supinfo join added below; the row passes
            // only if the supplier's ObjType_ starts with one of the user's granted ObjCode_
            // prefixes.
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(si.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }

        // Only whether ERPControl_ has a value matters, not what it is; the filter keeps orders
        // that still have an unfinished line.
        if (headIn.hasValue("ERPControl_")) {
            f.byParam(String.format("exists(select Finish_ from %s where CorpNo_=N'%s' and TBNo_=ph.TBNo_ and Finish_=0)",
                    "PurB", this.getCorpNo()));
        }
        if (headIn.hasValue("MaxRecord_")) {
            int maxRecord = headIn.getInt("MaxRecord_");
            // The caller's record limit is capped at 50000 rows.
            f.setMaximum(maxRecord > 50000 ? 50000 : maxRecord);
        }

        f.add("select ph.ID_,ph.TBNo_,ph.TBDate_,ph.Status_,ph.TOriAmount_,ph.Tax_,ph.PrintTimes_,ph.RecCode_,");
        f.add("ph.Currency_,ph.ExRate_,ph.SalesCode_,ph.ManageNo_,ph.Remark_,ph.Final_,ph.TB_,ph.ReceiveDate_,ph.UpdateDate_,");
        f.add("ph.SupCode_,ph.ERPControl_,ph.AppUser_,ph.IsReturn_,ph.SumNum_,ph.PayRemark_,ph.WHCode_");
        f.add("from %s ph ", "PurH");
        f.add("inner join %s si on ph.CorpNo_=si.CorpNo_ and ph.SupCode_=si.Code_ ", "supinfo");
        f.setOrderText("order by ph.TBNo_ desc");
        MysqlQuery cdsTmp = f.open();

        this.dataOut().appendDataSet(cdsTmp);

        // The supplier list is loaded once before the loop and both RecCode_ and SupCode_ are
        // resolved against it. An unknown code falls back to the code itself.
        var sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of(
                        "tb", TBType.DA.name()))
                .getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");
        while (this.dataOut().fetch()) {
            dataOut().setValue("RecName_", sl.getOrDefault(SupInfoEntity::getShortName_, this.dataOut().getString("RecCode_")));
            dataOut().setValue("ShortName", sl.getOrDefault(SupInfoEntity::getShortName_, this.dataOut().getString("SupCode_")));

            String salesCode = this.dataOut().getString("SalesCode_");
            dataOut().setValue("SalesName_", userList.getName(salesCode));

            // The audit record is fetched only for status 2; line breaks are replaced so the text
            // stays on one line.
            if (this.dataOut().getInt("Status_") == 2) {
                var checkRecord = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(this, DataRow.of(
                                "TBNo_", dataOut().getString("TBNo_"),
                                "data", ""))
                        .getHeadOutElseThrow()
                        .getString("result");
                this.dataOut().setValue("CheckRecord", checkRecord.replace("<br>", "&nbsp;"));
            }
            String tbNo = this.dataOut().getString("TBNo_");
            int status = this.dataOut().getInt("Status_");
            // The reject remark is looked up only when the workflow is enabled and the order is
            // back at status 0.
            if (workFlowEnabled && status == 0) {
                DitengCommon.getRejectCheckRemark(this, tbNo).ifPresent(
                        item -> this.dataOut().setValue("check_remark_", item));
            }

            NumBadgeItem numBadgeItem = new NumBadgeItem(this, tbNo);
            dataOut().setValue("AnnexNum_", numBadgeItem.getNum());
        }
        return true;
    }

    // 修改MPS清单
    public boolean ModifyMakelistB() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String AOrdNo = headIn.getString("OrdNo_");
            // An empty order number is a no-op and still counts as success.
            if ("".equals(AOrdNo)) {
                tx.commit();
                return true;
            }

            BuildQuery f = new BuildQuery(this);
            f.byField("CorpNo_", this.getCorpNo());
            f.byField("OrdNo_", AOrdNo);
            f.add("select * from %s", "MakeListB");
            f.open();

            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());

            this.dataIn().first();
            // 执行更新
            while (!this.dataIn().eof()) {
                // Lines matched by part code only have their quantities updated. Unmatched parts
                // get a new MakeListB row plus a planned-quantity stock entry. TakeNum_ starts at
                // 0.
                if (f.dataSet().locate("PartCode_", this.dataIn().getString("PartCode_"))) {
                    f.dataSet().edit();
                    f.dataSet().setValue("ReqNum_", this.dataIn().getDouble("ReqNum_"));
                    f.dataSet().setValue("DullAdd_", this.dataIn().getDouble("DullAdd_"));
                    f.dataSet().setValue("DullDel_", this.dataIn().getDouble("DullDel_"));
                } else {
                    var data = um.add(new MrpNumStockData());
                    data.setDate(new FastDate());
                    data.setPartCode(this.dataIn().getString("PartCode_"));
                    data.setCwCode(Lang.as("仓库"));
                    data.setPlanNum(this.dataIn().getDouble("NeedNum_"));

                    f.dataSet().append();
                    f.dataSet().setValue("CorpNo_", this.getCorpNo());
                    f.dataSet().setValue("OrdNo_", AOrdNo);
                    f.dataSet().setValue("PartCode_", dataIn().getString("PartCode_"));
                    f.dataSet().setValue("NeedNum_", this.dataIn().getDouble("NeedNum_"));
                    f.dataSet().setValue("TakeNum_", 0.0);
                    f.dataSet().setValue("ReqNum_", this.dataIn().getDouble("ReqNum_"));
                    f.dataSet().setValue("CurStock_", this.dataIn().getDouble("CurStock_"));
                    f.dataSet().setValue("DullAdd_", dataIn().getDouble("DullAdd_"));
                    f.dataSet().setValue("DullDel_", this.dataIn().getDouble("DullDel_"));
                    // AppUser_ is filled with the corporation number, not the user code.
                    f.dataSet().setValue("AppUser_", this.getCorpNo());
                    f.dataSet().setValue("AppDate_", new Datetime());
                    f.dataSet().setValue("TBDate_", new Datetime().getDate());
                }
                f.dataSet().post();
                this.dataIn().next();
            }
            // Stock books are written before the commit, so they roll back together with the list
            // rows if anything fails.
            um.execute();
            tx.commit();
            return true;
        }
    }

    private String getExistsPurNo(String supCode) {
        MakeList_toDA obj = new MakeList_toDA(this);
        return obj.getExistsPurNo(supCode, "");
    }

    public boolean download() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String ATBNo = headIn.getString("TBNo_");
        // The message picks the document kind from the number prefix, but the check itself only
        // stops on an empty number.
        DataValidateException.stopRun(String.format(Lang.as("错误的调用，%s单单号不允许为空！"), ATBNo.startsWith(TBType.DA.name()) ? Lang.as("采购")
                : Lang.as("委外")), Utils.isEmpty(ATBNo));

        BuildQuery f1 = new BuildQuery(this);
        f1.byField("CorpNo_", this.getCorpNo());
        f1.byField("TBNo_", ATBNo);
        f1.add("select * From %s", "PurH");
        MysqlQuery cdsPurH = f1.open();

        if (cdsPurH.eof()) {
            this.setMessage(String.format(Lang.as("没有找到%s单 %s"), ATBNo.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外"), ATBNo));
            return false;
        }
        MysqlQuery mq = null;

        // Maintenance-list remarks are read only for these two corporations. Otherwise mq stays
        // null and the UseNum and MakeNum columns are never set.
        if("222019".equals(this.getCorpNo()) || "194005".equals(this.getCorpNo())){
            mq = new MysqlQuery(this);
            mq.add("select PartCode_,Remark_ from %s", "MakeListB");
            mq.addWhere().eq("CorpNo_", this.getCorpNo()).eq("OrdNo_",cdsPurH.getString("MakeNo_")).build();
            mq.openReadonly();
        }

        this.dataOut().head().copyValues(cdsPurH.current());
        var supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        this.dataOut().head().setValue("RecName_",
                supList.getOrDefault(SupInfoEntity::getShortName_, cdsPurH.getString("RecCode_")));
        this.dataOut().head().setValue("SupName_",
                supList.getOrDefault(SupInfoEntity::getShortName_, cdsPurH.getString("SupCode_")));
        String appUser = cdsPurH.getString("AppUser_");
        this.dataOut().head().setValue("AppName", userList.getName(appUser));
        String updateUser = cdsPurH.getString("UpdateUser_");
        this.dataOut().head().setValue("UpdateName", userList.getName(updateUser));
        String salesCode = cdsPurH.getString("SalesCode_");
        this.dataOut().head().setValue("SalesName", userList.getName(salesCode));

        BuildQuery f2 = new BuildQuery(this);
        f2.byField("b.CorpNo_", this.getCorpNo());
        f2.byField("b.TBNo_", ATBNo);
        if (headIn.hasValue("Finish_")) {
            f2.byField("b.Finish_", headIn.getInt("Finish_"));
        }

        f2.add("select b.*,pi.PurFrontDay_,pi.Unit_,pi.Volume_,s.PlanNum_,pi.FileNum_,s.Stock_");
        f2.add("from %s b ", "PurB");
        f2.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        // Inner joins drop any detail line whose part has no PartInfo or PartStock row.
        f2.add("inner join %s s on b.CorpNo_=s.CorpNo_ and b.PartCode_=s.Code_ ", "PartStock");
        f2.setOrder("order by b.It_");
        MysqlQuery cdsPurB = f2.open();

        this.dataOut().appendDataSet(cdsPurB);
        this.dataOut().fields().add("IsFree_");
        Datetime tbDate = this.dataOut().head().getFastDate("TBDate_");
        Datetime receiveDate = this.dataOut().head().getFastDate("ReceiveDate_");

        boolean showPartImage = CorpConfig.showPartImage(this);
        PartInfoImage partImage = null;
        // Distinct part codes are collected so images are looked up once per part rather than once
        // per line.
        if (showPartImage) {
            List<String> partCodes = this.dataOut()
                    .records()
                    .stream()
                    .map(item -> item.getString("PartCode_"))
                    .distinct()
                    .toList();
            partImage = new PartInfoImage(this, partCodes);
        }

        String manageNo = this.dataOut().head().getString("ManageNo_");
        this.dataOut().head().setValue("manageNo", manageNo);
        // 管理编号为生产计划单时，显示其订单号
        if (this.dataOut().head().getString("ManageNo_").startsWith(TBType.WK.name())) {
            EntityQuery.findOne(this, WorkplanEntity.class, manageNo).ifPresent(
                    item -> this.dataOut().head().setValue("manageNo", item.getOrdNo_()));
        }

        if (this.dataOut().head().hasValue("TemplateNo_")) {
            var findBatch = EntityQuery.findBatch(this, BusinessTemplateHeadEntity.class);
            this.dataOut().head().setValue("TemplateNo__name", findBatch.getOrDefault(BusinessTemplateHeadEntity::getName_,
                    this.dataOut().head().getString("TemplateNo_")));
        }
        // Logistics_ is always set, to an empty string when no option row exists.
        Optional<LogisticsOptionsEntity> logistics = EntityQuery.findOne(this, LogisticsOptionsEntity.class, ATBNo, "logistics_name_");
        if (logistics.isPresent()) {
            this.dataOut().head().setValue("Logistics_", logistics.get().getValue_());
        } else {
            this.dataOut().head().setValue("Logistics_", "");
        }

        // Rewinds the output set so that fetch walks the detail lines from the start.
        this.dataOut().first();
        while (this.dataOut().fetch()) {
            // Derives the secondary unit quantity only when it is missing and a conversion rate
            // exists, avoiding division by zero. Example: Num_ 12 with Rate1_ 4 gives Num1_ 3.000.
            if (this.dataOut().getDouble("Num1_") == 0 && this.dataOut().getDouble("Rate1_") != 0) {
                this.dataOut().setValue("Num1_",
                        Utils.roundTo(this.dataOut().getDouble("Num_") / this.dataOut().getDouble("Rate1_"), -3));
            }
            // 是否免费
            this.dataOut().setValue("IsFree_", this.dataOut().getDouble("SpareNum_") > 0);

            int purFrontDay = this.dataOut().getInt("PurFrontDay_");
            // Flags the whole order, not just this line, when any line's lead time is too short.
            // Example: TBDate_ 1st, PurFrontDay_ 5, ReceiveDate_ 10th gives the 6th, which is
            // before the 10th, so PurFrontTag is set. Once set it is never cleared by later lines.
            if (tbDate.inc(Datetime.DateType.Day, purFrontDay).compareTo(receiveDate) < 0) {
                this.dataOut().head().setValue("PurFrontTag", true);
            }
            if (partImage != null) {
                this.dataOut().setValue("ImgUrl_", partImage.getPartImage(this.dataOut().getString("PartCode_")));
            }

            // Price per unit of volume, rounded to four decimals; a zero Volume_ yields 0 instead
            // of dividing by zero.
            dataOut().setValue("AreaOriUP", this.dataOut().getDouble("Volume_") == 0 ? 0
                    : Utils.roundTo(this.dataOut().getDouble("OriUP_") / this.dataOut().getDouble("Volume_"),
                    -4));
            if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)){
                this.dataOut().setValue("ConfigBZGY_", getConfigBZGY(this.dataOut().getString("ODManageNo_")));
            }

            if(mq != null && mq.locate("PartCode_", dataOut().getString("PartCode_"))){
                if(Utils.isEmpty(mq.getString("Remark_"))) {
                    this.dataOut().setValue("UseNum", 0);
                    this.dataOut().setValue("MakeNum", 0);
                    // A blank remark zeroes both quantities and skips the remark split below,
                    // which would otherwise read a missing second element.
                    continue;
                }
                // 备注格式：用量`生产数
                String[] arr = mq.getString("Remark_").split("`");
                // Assumes the remark holds at least one backtick; a remark without one leaves arr
                // with a single element and arr[1] throws ArrayIndexOutOfBoundsException.
                String useNum = arr[0];
                String makeNum = arr[1];
                this.dataOut().setValue("UseNum", useNum);
                this.dataOut().setValue("MakeNum", makeNum);
            }
        }
        return true;
    }

    private String getConfigBZGY(String manageNo){
        // A blank management number skips the query and returns an empty string, as a missing
        // review row also does.
        if(Utils.isEmpty(manageNo)) return "";
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select ConfigBZGY_ from %s", "t_reviewod");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("ManageNo_", manageNo).build();
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString("ConfigBZGY_");
    }
}
