package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.crm.entity.BusinessOrderRecordEntity;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.entity.TWHControl;
import site.diteng.trade.api.ApiTranAB;

@Component
@Scope("prototype")
public class TAppTranAB extends CustomService implements ApiTranAB {

    @Autowired
    private UserList userList;

    /**
     * Links the DA return record for orderNo to this receipt head and stores the order number back
     * into the head; throws when no such record exists.
     */
    private void backBusiness(IHandle handle, MysqlQuery cdsTranH, String orderNo) throws DataValidateException {
        EntityOne<BusinessOrderRecordEntity> entity = EntityOne.open(handle, BusinessOrderRecordEntity.class, where -> {
            where.eq("target_corp_no_", handle.getCorpNo());
            where.eq("parent_order_no_", orderNo);
            where.eq("tb_", TBType.DA.name());
        });
        if (entity.isEmpty()) {
            throw new DataValidateException(String.format(Lang.as("业务单号 %s 单别 %s 的回单记录不存在！"), orderNo, TBType.DA.name()));
        }
        BusinessOrderRecordEntity item = entity.get();
        // Entries after the first need the previous one already present, so they are checked in
        // order.
        if (item.getIt_() != 1) {
            // 校验上一笔回单数据是否存在
            TAppTranDA.checkBC(handle, item.getOrder_no_(), String.valueOf(item.getIt_() - 1));
        }

        // cdsTranH 回单头档
        cdsTranH.setValue("OrderNo_", item.getOrder_no_());
        item.setTb_no_(cdsTranH.getString("TBNo_"));

        // sup_code_ 值不存在时补充值
        if (Utils.isEmpty(item.getSup_code_())) {
            String supCode = cdsTranH.getString("SupCode_");
            item.setSup_code_(supCode);
            Optional<SupInfoEntity> sup = EntityQuery.findOne(handle, SupInfoEntity.class, supCode);
            if (sup.isPresent()) {
                item.setSup_name_(sup.get().getShortName_());
            }
        }
        item.setRemark_("");
        item.post();
    }

    // 重置单身 It_ 序号
    private void setBodyReindex(MysqlQuery cdsTranB) {
        // Renumbers It_ to match row position, for example three rows become 1, 2, 3 after
        // deletions.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    public boolean easyDAToAB() throws DataException {
        // One transaction covers receipt head, body and purchase order status, so a failure at any
        // step leaves none of them written.
        try (Transaction tx = new Transaction(this)) {
            String tbNo = dataIn().head().getString("TBNo_");

            // 下载采购单即单身
            DataSet ds = TradeServices.TAppTranDA.download.callLocal(this, DataRow.of("TBNo_", tbNo)).elseThrow();
            ds.first();
            // An empty result means no purchase order with this number exists, so nothing is
            // created.
            if (ds.eof()) {
                throw new DataValidateException(String.format(Lang.as("采购单%s不存在，请核查！"), tbNo));
            }

            String supCode = ds.head().getString("SupCode_");

            //判断采购单是否已入库
            DataSet tarAppOut = TradeServices.TAppTranDA.Search_DAToAA.callLocal(this,
                            DataRow.of("SupCode_", supCode, "TBNo_", tbNo))
                    .elseThrow();
            tarAppOut.first();
            // Search_DAToAA returning no rows is treated as the purchase order having already been
            // received in full.
            if (tarAppOut.eof()) {
                throw new DataValidateException(String.format(Lang.as("采购单%s已入库，不允许重复入库。"), tbNo));
            }

            // 复制采购单抬头
            dataIn().head().copyValues(ds.head());
            // 处理进货单抬头其他信息
            dataIn().head().setValue("Status_", 0);
            dataIn().head().setValue("Final_", false);
            dataIn().head().setValue("SupBCNo_", "");
            dataIn().head().setValue("FastMail_", "");
            dataIn().head().setValue("Logistics_", "");
            dataIn().head().setValue("CashAmount_", 0.0);
            dataIn().head().setValue("TBDate_", new FastDate());
            // 生成进货单号
            appendTranABH();
            //复制采购单身
            while (ds.fetch()) {
                dataIn().append();
                dataIn().copyRecord(ds.current());
                dataIn().setValue("PurNo_", dataIn().head().getString("TBNo_"));
                // The purchase number must be read from the head before line 132 overwrites the
                // head TBNo_ with the new receipt number.
                dataIn().setValue("TBNo_", dataOut().head().getString("TBNo_"));
                dataIn().setValue("PurIt_", ds.getInt("It_"));
            }
            // Only after every body row is copied may the head TBNo_ change, because appendTranABB
            // writes this head value into each body row as its TBNo_.
            dataIn().head().setValue("TBNo_", dataOut().head().getString("TBNo_"));
            // 导入进货单信息
            appendTranABB();

            //  更新采购单订单状态
            dataIn().head().setValue("Status_", 1);
            dataIn().head().setValue("Flag", true);
            update_status();
            tx.commit();
            return true;
        }
    }

    public boolean appendTranABH() {
        BuildQuery f = new BuildQuery(this);
        f.setMaximum(0);
        f.add("select * from %s", "TranA2H");
        MysqlQuery ds = f.open();

        DataRow Head = dataIn().head();
        String TBNo = BuildTBNo.CreateOfTB(this, TBType.AB);
        TWHControl whs = TWHControl.getWHControl(this);
        ds.append();
        ds.setValue("ID_", Utils.newGuid());
        ds.setValue("AppUser_", getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.copyRecord(Head, new String[]{"TBDate_", "SupCode_", "SalesCode_", "ManageNo_",
                "Remark_", "Status_", "Currency_", "ExRate_", "TOriAmount_",
                "RecCode_", "Final_", "Tax_", "IsReturn_", "PayType_",
                "SupBCNo_", "FastMail_", "Logistics_"});
        ds.setValue("BankName_", Head.getString("BankName_"));
        ds.setValue("CashAmount_", Head.getDouble("CashAmount_"));
        ds.setValue("TB_", TBType.AB.name());
        ds.setValue("CorpNo_", this.getCorpNo());
        ds.setValue("TBNo_", TBNo);
        // An empty receiver code falls back to the supplier code.
        if ("".equals(Utils.trim(ds.getString("RecCode_")))) {
            ds.setValue("RecCode_", ds.getString("SupCode_"));
        }
        ds.setValue("ERPControl_", 0);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.setValue("UpdateKey_", Utils.newGuid());

        //表头指定仓库时写入
        if (Head.exists("WHCode_")) {
            ds.setValue("WHCode_", Head.getString("WHCode_"));
        }

        //未启用仓库管控时使用默认仓库
        if (whs.equals(TWHControl.whcNone)) {
            ds.setValue("WHCode_", Lang.as("仓库"));
        }
        ds.post();
        //输出进货单头档资料
        dataOut().head().copyValues(ds.current());
        return true;
    }

    public boolean appendTranABB() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            BuildQuery f = new BuildQuery(this);
            f.setMaximum(0);
            f.add("select * from %s", "TranA2B");
            MysqlQuery ds = f.open();
            dataIn().first();
            // Every dataIn row becomes a body row, so callers must leave only receipt lines in
            // dataIn.
            while (!dataIn().eof()) {
                ds.append();
                ds.copyRecord(dataIn().current(), new String[]{"It_", "PartCode_", "Desc_", "Spec_",
                        "Unit_", "Unit1_", "Num_", "SpareNum_", "OriUP_", "OriAmount_", "Final_", "SupBCNo_", "SupBCIt_",
                        "PurNo_", "PurIt_", "Remark_", "Final_", "UPControl_"});
                ds.setValue("CorpNo_", this.getCorpNo());
                ds.setValue("TBNo_", dataIn().head().getString("TBNo_"));
                // 处理基本单位换算
                if (dataIn().getDouble("Rate1_") != 0) {
                    ds.setValue("Rate1_", dataIn().getDouble("Rate1_"));
                    ds.setValue("Num1_", dataIn().getDouble("Num1_"));
                } else {
                    ds.setValue("Rate1_", 1);
                    ds.setValue("Num1_", dataIn().getDouble("Num_"));
                }
                if (dataIn().current().exists("GoodUP_")) {
                    ds.setValue("GoodUP_", dataIn().getDouble("GoodUP_"));
                } else {
                    ds.setValue("GoodUP_", 0);
                }
                if (dataIn().current().exists("Discount_")) {
                    ds.setValue("Discount_", dataIn().getDouble("Discount_"));
                } else {
                    // A missing discount defaults to 1, meaning no discount.
                    ds.setValue("Discount_", 1);
                }
                if (ds.isNull("OriUP_")) {
                    ds.setValue("OriUP_", 0);
                }
                //单身仓号
                if ("".equals(Utils.trim(dataIn().getString("CWCode_")))) {
                    throw new DataValidateException(Lang.as("单身仓别不允许为空"));
                } else {
                    ds.setValue("CWCode_", dataIn().getString("CWCode_"));
                }
                ds.setValue("UpdateKey_", Utils.newGuid());
                ds.post();
                dataIn().next();
            }
            tx.commit();
            return true;
        }
    }

    public void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB,
                               String ATBNo) throws DataException {
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo, false);
    }

    // 查询进货单
    public boolean search() throws ServiceExecuteException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());  //按账套
        f.byParam("h.TB_='AB'");   //进货单单别
        //按供应商
        int total = 0;
        if (headIn.hasValue("SupCode_")) {
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
            total++;
        }
        //按进货单号
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
            total++;
        }
        //按制单人
        if (ShowAllCus.isOn(this)) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
            total++;
        } else {
            f.byField("h.AppUser_", getUserCode());
        }
        //按更新人
        if (headIn.hasValue("UpdateUser_")) {
            f.byField("h.UpdateUser_", headIn.getString("UpdateUser_"));
            total++;
        }
        //按状态
        if (headIn.hasValue("Status_")) {
            // A status of -2 or lower means any status except cancelled, shown here as Status_ >
            // -1, and is not counted as a filter.
            if (headIn.getInt("Status_") > -2) {
                f.byField("h.Status_", headIn.getInt("Status_"));
                total++;
            } else
                f.byParam("h.Status_>-1");
        }
        // 按付款类型过滤
        if (headIn.hasValue("PayType_")) {
            f.byField("h.PayType_", headIn.getInt("PayType_"));
            total++;
        }
        //按产品代号
        if (headIn.hasValue("PartCode_")) {
            f.byParam(String.format("exists(select * from %s b where b.CorpNo_=N'%s' and h.TBNo_=b.TBNo_ and b.PartCode_='%s')", "TranA2B", this.getCorpNo(),
                    headIn.getString("PartCode_").replace("\\", "\\\\").replace("'", "''")));
            total++;
        }
        if (headIn.hasValue("PurNo_")) {
            f.byParam(String.format("exists(select * from %s b where b.CorpNo_=N'%s' and h.TBNo_=b.TBNo_ and b.PurNo_='%s')", "TranA2B", this.getCorpNo(),
                    headIn.getString("PurNo_").replace("\\", "\\\\").replace("'", "''")));
            total++;
        }
        if (headIn.hasValue("SupBCNo_")) {
            f.byParam(String.format("exists(select * from %s b where b.CorpNo_=N'%s' and h.TBNo_=b.TBNo_ and b.SupBCNo_='%s')", "TranA2B", this.getCorpNo(),
                    headIn.getString("SupBCNo_").replace("\\", "\\\\").replace("'", "''")));
            total++;
        }
        //按进货日期
        if (headIn.hasValue("TBDate_From")) {
            // Only TBDate_From decides whether the date range applies; TBDate_To is read alongside
            // it.
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
            total++;
        }
        //隐藏过去的记录
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            // The hide-history option supplies a day count, for example 30 keeps receipts dated
            // within the last 30 days.
            f.byParam(String.format("(TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        }
        //关键字
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"h.SupBCNo_", "h.Remark_", "h.TBNo_", "h.ManageNo_", "h.Logistics_", "h.FastMail_"}, headIn.getString("SearchText_"));
            total++;
        }
        //最大记录数
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
            total++;
        }
        // 用户授权过滤
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(si.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), getUserCode()));
        }
        // 未给条件只显示前100笔
        if (total == 0) {
            f.setMaximum(100);
            dataOut().head().setValue("message", Lang.as("您没有输入任何查询条件，为保障系统性能，只显示前100笔"));
        }
        f.add("select h.* from %s h ", "TranA2H");
        f.add("inner join %s si on h.CorpNo_=si.CorpNo_ and h.SupCode_=si.Code_", "supinfo");
        f.setOrderText("order by h.TBNo_,h.TBDate_");
        MysqlQuery cdsTmp = f.open();
        // 输出查询结果
        DataSet dataOut = dataOut().appendDataSet(cdsTmp);

        // Supplier names come from a batch cache, so each row's lookup avoids another query.
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        // 得到供应商及收方名称
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("SupCode_")));
            dataOut.setValue("RecName_", supList.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("RecCode_")));

            //新增代号对应名称
            String updateUser = dataOut.getString("UpdateUser_");
            String appUser = dataOut.getString("AppUser_");
            dataOut.setValue("UpdateName", userList.getName(updateUser));
            dataOut.setValue("AppName", userList.getName(appUser));
            //审核记录
            if (dataOut().getInt("Status_") == 2) {
                DataRow dataIn = DataRow.of("TBNo_", dataOut().getString("TBNo_"), "data", "");
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(this, dataIn)
                        .getHeadOutElseThrow().getString("result");
                dataOut().setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        return true;
    }

    // 更新源头厂商单据的状态
    public void UpdateSupBC(String supCode, String SupBCNo, boolean IsReturn)
            throws SupNotFindException, DataValidateException {
        //根据供应商代号找到对应集团
        String SupVineCorp = MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode);
        MysqlQuery cdsAABC = new MysqlQuery(this);
        cdsAABC.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and Final_=1",
                "TranB1H", SupVineCorp.replace("\\", "\\\\").replace("'", "''"),
                SupBCNo.replace("\\", "\\\\").replace("'", "''"));
        cdsAABC.open();
        // Only a final sales order is updated; otherwise a message tells the user the supplier has
        // changed it.
        if (!cdsAABC.eof()) {
            cdsAABC.edit();
            cdsAABC.setValue("IsReturn_", IsReturn);
            cdsAABC.post();
        } else {
            dataOut().head().setValue("Errors", String.format(
                    Lang.as("供应商已将销售单号 %s 状态变更，请及时与供应商联系！"), SupBCNo));
        }
    }
}
