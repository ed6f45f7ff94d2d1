package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.ord.services.TBChangeLog;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.trade.services.SvrTranDA;
import site.diteng.trade.api.ApiTranDA;

@Component
@Scope("prototype")
public class TAppTranDA extends CustomService implements SvrTranDA, ApiTranDA {

    @Autowired
    private UserList userList;
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Lists purchase lines that have received more than was ordered. Receipts of type AB count as
     * plus and all other types as minus, and quantities are added up per part and purchase order.
     * For example, receipts of 60 and 50 against an order of 100 give OverNum_ 10.
     */
    public boolean searchMorePurNum() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        // 公司代号
        f.byField("h.CorpNo_", getCorpNo());
        // 只取有采购单号的记录
        f.byParam("b.PurNo_<>'' and b.PurNo_ is not null");
        // 只取已生效的记录
        f.byField("b.Final_", true);

        if (headIn.exists("TBNo_")) {
            // 获取采购单的订单号TBNo_
            f.byField("b.PurNo_", headIn.getString("TBNo_"));
        }
        if (headIn.exists("SupCode_")) {
            // 获得供应商
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
        }
        if (headIn.exists("SearchText_")) { // 快速搜索
            f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.exists("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }

        // Unlike the optional filters above, the date range always applies.
        f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_Begin"), headIn.getFastDate("TBDate_End"));
        f.add("select h.SupCode_,b.PurNo_,b.PurIt_,b.Desc_,b.Spec_,b.PartCode_,b.Unit_,");
        f.add("sum(case when h.TB_='AB' then b.Num_ else -b.Num_ end) as Num_, da.Num_ as PurNum_");
        //从交易详情表，调取一系列的信息
        f.add("from %s b ", new Object[]{"TranA2B"});
        //从采购收货表根据公司代号关联订单相等最为本表，调用订单号、供应商代号、交易类别、公司代号等
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", new Object[]{"TranA2H"});
        //本表关联采购订货明细表拼接查询关联公司代号=公司代号，订单号=订单号，行号=行号
        f.add("inner join %s da on b.CorpNo_=da.CorpNo_ and b.PurNo_=da.TBNo_ and b.PurIt_=da.It_",
                new Object[]{"PurB"});
        // 按商品编号、采购单号分组，只取进货数量超过采购数量的记录
        f.setOrderText("group by b.PartCode_,b.PurNo_ having sum(case when h.TB_='AB' then b.Num_ else -b.Num_ end)>da.Num_");
        MysqlQuery ds = f.open();

        // Supplier names come from one batch cache rather than a lookup per row.
        DataSet dataOut = dataOut().appendDataSet(ds);
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("SupCode_")));
            dataOut.setValue("OverNum_", dataOut.getDouble("Num_") - dataOut.getDouble("PurNum_"));
        }
        return true;
    }

    /**
     * Returns each receipt line of one part on one purchase order, with the sign rules of
     * searchMorePurNum, so the quantities add up to that search's Num_.
     */
    public boolean showInNumDetail() {
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", getCorpNo());
        f.byField("b.PurNo_", headIn.getString("PurNo_"));
        f.byField("b.PartCode_", headIn.getString("PartCode_"));
        f.byField("b.Final_", true);

        f.add("select h.TBDate_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        f.add("(case when h.TB_='AB' then b.Num_ else -b.Num_ end) as Num_");
        f.add("from %s b", new Object[]{"TranA2B"});
        f.add("inner join %s h on h.TBNo_=b.TBNo_ and h.CorpNo_=b.CorpNo_", new Object[]{"TranA2H"});
        MysqlQuery ds = f.open();
        dataOut().appendDataSet(ds);
        return true;
    }

    // 查询交期晚于采购日期加预设交期天数的采购单
    public boolean searchPurFront() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);

        // 获得公司代号
        f.byField("h.CorpNo_", getCorpNo());
        // 交易单已生效
        f.byField("h.Final_", true);
        if (headIn.hasValue("TBNo_")) {
            // 采购单号
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            // 采购日期
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("SupCode_")) {
            // 供应商代号
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
        }
        // 采购订货单头全部栏位及商品的预设交期天数
        f.add("select h.*,pi.PurFrontDay_ from %s h ", new Object[]{"PurH"});
        // 公司代号和交易单号
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", new Object[]{"PurB"});
        // 根据 公司代号和商品代号关联
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_ ", new Object[]{"PartInfo"});
        // 按照采购单号排序
        f.setOrderText("order by h.TBNo_");

        // 发送sql，赋值dataset
        MysqlQuery ds = f.open();

        DataSet dataOut = dataOut();
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);

        while (ds.fetch()) {
            // 预设交期前N天
            int purFrontDay = ds.getInt("PurFrontDay_");
            Datetime tbDate = ds.getFastDate("TBDate_");
            Datetime receiveDate = ds.getFastDate("ReceiveDate_");
            // Late means the order date plus the part's PurFrontDay_ falls strictly before
            // ReceiveDate_. For example, an order of the 1st with 5 days and delivery on the 8th
            // is late, while delivery on the 6th is not.
            if (tbDate.inc(Datetime.DateType.Day, purFrontDay).compareTo(receiveDate) < 0) {
                // 采购日期+预设交期前N天 小于交货日期（收货日）
                // 同一单号只输出一次
                if (!dataOut.locate("TBNo_", ds.getString("TBNo_"))) {
                    // 复制至DataOut
                    dataOut.append().copyRecord(ds.current(), new String[0]);
                    // 增加SupName_字段，根据供应商代号返回供应商名称
                    dataOut.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("SupCode_")));
                    // 获取采购员代码，返回名称
                    String salesCode = dataOut.getString("SalesCode_");
                    dataOut.setValue("SalesName_", userList.getName(salesCode));
                }
            }
        }
        return true;
    }

    // 查询采购单详情
    public boolean searchPurFrontDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBDate_,h.ReceiveDate_,b.*,pi.PurFrontDay_ from %s b ", new Object[]{"PurB"});
        ds.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", new Object[]{"PurH"});
        ds.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", new Object[]{"PartInfo"});
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s' ", new Object[]{getCorpNo(), sqlText(tbNo)});
        ds.open();
        while (ds.fetch()) {
            // 预设交期前N天
            int purFrontDay = ds.getInt("PurFrontDay_");
            Datetime tbDate = ds.getFastDate("TBDate_");
            Datetime receiveDate = ds.getFastDate("ReceiveDate_");
            if (tbDate.inc(Datetime.DateType.Day, purFrontDay).compareTo(receiveDate) < 0) {
                dataOut().append().copyRecord(ds.current(), new String[0]);
            }
        }
        return true;
    }

    /**
     * Finds parts bought more than once from the same supplier, counting detail lines across
     * effective orders.
     */
    public boolean searchPurRepeat() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        // 获得公司代号
        f.byField("h.CorpNo_", getCorpNo());
        // 交易单已生效
        f.byField("h.Final_", true);
        if (headIn.hasValue("TBNo_")) {
            // 采购单号
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            // 采购日期
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("SupCode_")) {
            // 供应商代号
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"pi.Desc_", "pi.Spec_", "b.PartCode_"}, headIn.getString("SearchText_"));
        }
        // 供应商代号，商品编号数量，描述，规格
        f.add("select h.SupCode_,count(b.PartCode_) as Num_,pi.Desc_,pi.Spec_,b.PartCode_ from %s h ",
                new Object[]{"PurH"});

        // 公司代号和单据号相同
        f.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", new Object[]{"PurB"});
        // 根据 公司代号和商品代号关联
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", new Object[]{"PartInfo"});
        // 供应商和商品数量大于 1
        f.setOrderText("group by h.SupCode_,b.PartCode_ having Num_>1 ");
        // 发送sql
        MysqlQuery ds = f.open();
        DataSet dataOut = dataOut();
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        while (ds.fetch()) {
            dataOut.append().copyRecord(ds.current(), new String[0]);
            dataOut.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("SupCode_")));
        }
        return true;
    }

    /**
     * Supplier and part must both be given, and the date range always applies, unlike in
     * searchPurRepeat.
     */
    public boolean searchPurRepeatDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String supCode = headIn.getString("SupCode_");
        DataValidateException.stopRun(Lang.as("供应商不允许为空！"), "".equals(supCode));
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), "".equals(partCode));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.TBNo_,b.It_,b.Num_,b.OriUP_,b.OriAmount_,pi.Desc_,pi.Spec_,pi.Unit_ from %s b ",
                new Object[]{"PurB"});
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", new Object[]{"PurH"});
        ds.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_ ", new Object[]{"PartInfo"});
        ds.add("where b.CorpNo_='%s' and b.PartCode_='%s' ", new Object[]{getCorpNo(), sqlText(partCode)});
        ds.add("and h.SupCode_='%s' and h.Final_=1 ", new Object[]{sqlText(supCode)});

        ds.add("and h.TBDate_ between '%s' and '%s' ",
                new Object[]{headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To")});
        ds.open();
        dataOut().appendDataSet(ds);

        return true;
    }

    /**
     * Doubles backslashes and single quotes so a value can sit inside a '...' literal in SQL built
     * by hand; null becomes an empty string.
     */
    private static String sqlText(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    //分交期资料下查--分交期操作
    public boolean splitDADetail() throws DataException {
        // All checks, the header/detail rewrites, the ERP uploads, the change log and the new
        // order run in one transaction; any DataQueryException thrown before commit leaves the
        // original order untouched.
        try (Transaction tx = new Transaction(this)) {
            //获取单头，单身资料
            DataRow headIn = dataIn().head();
            DataSet dataIn = dataIn();
            //获取前端需要修改的栏位
            String tbNo = headIn.getString("TBNo_");
            String remark = headIn.getString("Remark_");
            String receiveDate = headIn.getFastDate("ReceiveDate_").getDate();
            DataValidateException.stopRun(Lang.as("变更交期不允许为空！"), "".equals(receiveDate));

            //声明 旧资料
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            OpenTranDetail(cdsTranH, cdsTranB, tbNo);

            MysqlQuery dsAB = new MysqlQuery(this);

            //单号判断
            if (dataIn.size() == cdsTranB.size()) { //整张变分交期的单
                dataIn.first();
                //修改单身
                while (dataIn.fetch()) {
                    //单身判断
                    if (cdsTranB.locate("It_", dataIn.getString("It_"))) {
                        // These checks stop the run at the first blocking line, before any row is
                        // edited, so a line that is finished, partly received or has a draft
                        // receipt leaves the whole order as it was.
                        if (cdsTranB.getInt("Finish_") != 0 && !"".equals(receiveDate)) {
                            throw new DataQueryException(String.format(Lang.as("单号 %s，序 %s，商品编号 %s 已完成或已结案，不允许拆分！"),
                                    tbNo, cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_")));
                        }
                        if (cdsTranB.getDouble("InNum_") != 0 && !"".equals(receiveDate)) {
                            throw new DataQueryException(String.format(Lang.as("单号 %s，序 %s，商品编号 %s，已有入库，不允许拆分！"),
                                    tbNo, cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_")));
                        }
                        // ab单存在判断
                        String abNo = existDraftAB(dsAB, tbNo, cdsTranB.getInt("It_"));
                        if (!Utils.isEmpty(abNo)) {
                            throw new DataQueryException(String.format(Lang.as("单号 %s，序 %s，商品编号 %s，存在草稿进货单 %s，不允许拆分！"),
                                    tbNo, cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_"), abNo));
                        }
                    }
                }
                // Read before edit so the change log can record the old delivery date next to the
                // new one.
                String oldReceiveDate = cdsTranH.getFastDate("ReceiveDate_").getDate();
                //修改单头收货日期
                cdsTranH.edit();
                cdsTranH.setValue("ReceiveDate_", receiveDate);
                cdsTranH.post();
                //上传erp
                SyncERP sync = new SyncERP(this);
                DataSet ds = new DataSet();
                ds.head().copyValues(cdsTranH.current());
                // ChangeReceiveDate tells the ERP upload that this is a date change only, not a
                // new order.
                ds.head().setValue("ChangeReceiveDate", true);
                ds.appendDataSet(cdsTranB);
                sync.upload(ds, "TranDA", ds);
                //添加更改记录
                TBChangeLog obj = new TBChangeLog();
                // Only the TBNo_ prefix decides the log type: a number starting with "DA" logs as
                // DA (purchase), any other number as DB (outsourcing).
                obj.setTb(tbNo.startsWith(TBType.DA.name()) ? TBType.DA.name() : TBType.DB.name());
                obj.setTbNo(tbNo);
                obj.setIt(0);
                obj.setField("ReceiveDate_");
                obj.setFieldName(String.format(Lang.as("%s交期"), tbNo.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外")));
                obj.setOldValue(oldReceiveDate);//旧交期
                obj.setNewValue(receiveDate);//新交期
                obj.setLog(remark);
                obj.save(this);
            } else {
                //部分分交期的单--需要拆分新的交易单
                //1赋值单头新数据
                DataSet newData = new DataSet();
                newData.head().copyValues(cdsTranH.current());
                //获取新单号
                String newTBNo;
                // A number from the caller is used as "DA" plus that text; with none given,
                // getNewTBNo derives one from the old number.
                if (headIn.hasValue("newTBNo")) {
                    String no = headIn.getString("newTBNo");
                    newTBNo = String.format("DA%s", no);
                } else {
                    newTBNo = getNewTBNo(tbNo);
                }
                newData.head().setValue("TBNo_", newTBNo);
                newData.head().setValue("ReceiveDate_", receiveDate);
                // The new order starts as a draft; append saves it in that state and update_status
                // then sets Status_ to 1.
                newData.head().setValue("Final_", 0);
                newData.head().setValue("Status_", 0);
                //上传erp2，结案--通知erp
                DataSet finishData = new DataSet();
                //2修改单身新数据
                dataIn.first();
                //修改单身--新交易单单身赋值
                while (dataIn.fetch()) {
                    //单身判断
                    if (cdsTranB.locate("It_", dataIn.getString("It_"))) {
                        if (cdsTranB.getInt("Finish_") != 0 && !"".equals(receiveDate)) {
                            throw new DataQueryException(String.format(Lang.as("单号 %s，序 %s，商品编号 %s 已完成或已结案，不允许拆分！"),
                                    tbNo, cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_")));
                        }
                        if (cdsTranB.getDouble("InNum_") != 0 && !"".equals(receiveDate)) {
                            throw new DataQueryException(String.format(Lang.as("单号 %s，序 %s，商品编号 %s，已有入库，不允许拆分！"),
                                    tbNo, cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_")));
                        }
                        // ab单存在判断
                        String abNo = existDraftAB(dsAB, tbNo, cdsTranB.getInt("It_"));
                        if (!Utils.isEmpty(abNo)) {
                            throw new DataQueryException(String.format(Lang.as("单号 %s，序 %s，商品编号 %s，存在草稿进货单 %s，不允许拆分！"),
                                    tbNo, cdsTranB.getInt("It_"), cdsTranB.getString("PartCode_"), abNo));
                        }
                        //修改单身--新交易单单身赋值
                        cdsTranB.edit();
                        // Moving a line rewrites its TBNo_ and It_ in place, so the line leaves
                        // the old order rather than being copied. It_ is renumbered by the
                        // position of the line in dataIn, so two lines sent in dataIn become 1 and
                        // 2 on the new order whatever their old numbers were.
                        cdsTranB.setValue("TBNo_", newTBNo);
                        cdsTranB.setValue("It_", dataIn.recNo());//多个货号重新赋值
                        //添加引用的交易单单号
                        cdsTranB.setValue("ODNo_", headIn.getString("newTBNo"));
                        cdsTranB.setValue("ODIt_", dataIn.recNo());
                        cdsTranB.post();

                        //上传数据赋值
                        finishData.append();
                        finishData.setValue("TBNo_", tbNo);
                        finishData.setValue("It_", dataIn.getString("It_"));
                        finishData.setValue("Value", "2");
                        finishData.setValue("FinishRemark_", Lang.as("拆分订单结案"));//结案原因
                        finishData.setValue("UpdateUser_", getUserCode());//结案人
                        finishData.setValue("UpdateDate_", new Datetime());//结案时间
                    }
                }

                //重新获取旧交易单单身，以便于重新计算金额
                OpenTranDetail(cdsTranH, cdsTranB, tbNo);
                double oriAmount = 0;
                cdsTranB.first();
                while (cdsTranB.fetch()) {
                    oriAmount += cdsTranB.getDouble("OriAmount_");
                }
                //修改单头金额
                cdsTranH.edit();
                // Without the currency-rate menu both totals are the raw sum. With it, Amount_ is
                // rounded in the order currency and TOriAmount_ is converted at ExRate_ into the
                // default currency. For example, a sum of 130 at rate 7 gives 910.
                if (!CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    cdsTranH.setValue("Amount_", oriAmount);
                    cdsTranH.setValue("TOriAmount_", oriAmount);
                } else {
                    cdsTranH.setValue("Amount_", currencyRate.formatAmount(this, cdsTranH.getString("Currency_"), oriAmount));
                    cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(this, currencyRate.getDefaultCurrency(this), oriAmount * cdsTranH.getDouble("ExRate_")));
                }
                //修改单头资料
                cdsTranH.setValue("SyncStatus_", 0);
                cdsTranH.post();

                //新交易单单头赋值--保存
                TAppTranDA obj = (TAppTranDA) Application.getBean(this, TAppTranDA.class);
                obj.dataIn().head().copyValues(newData.head());
                obj.append();

                //上传erp + 结案数据
                SyncERP syncFinish = new SyncERP(this);
                syncFinish.upload(dataIn, "FinishDA", finishData);

                //更新新交易单状态
                TAppTranDA app2 = (TAppTranDA) Application.getBean(this, TAppTranDA.class);
                app2.dataIn().head().setValue("TBNo_", newTBNo);
                app2.dataIn().head().setValue("Status_", 1);
                app2.dataIn().head().setValue("SplitDA", true);
                app2.update_status();

                dataOut().head().setValue("TBNo_", newTBNo);
                //添加更改记录
                TBChangeLog objTB = new TBChangeLog();
                objTB.setTb(tbNo.startsWith(TBType.DA.name()) ? TBType.DA.name() : TBType.DB.name());
                objTB.setTbNo(newTBNo);
                objTB.setIt(0);
                objTB.setField("ReceiveDate_");
                objTB.setFieldName(String.format(Lang.as("%s交期"), tbNo.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外")));
                // The new order had no earlier delivery date, so the old value is left empty.
                objTB.setOldValue("");
                objTB.setNewValue(receiveDate);//新交期
                objTB.setLog(remark);
                objTB.save(this);
            }
            tx.commit();
        }
        return true;
    }
}
