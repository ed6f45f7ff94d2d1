package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import java.util.Optional;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.user.LocalDefaultWHIn;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.make.entity.WorkplanEntity;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pur.entity.PurBodyEntity;
import site.diteng.common.pur.entity.PurHeadEntity;
import site.diteng.common.pur.services.CreatePur;
import site.diteng.common.pur.services.DaStore;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.stock.bo.GetPartInfo;
import site.diteng.common.stock.entity.StockCWListEntity;
import site.diteng.common.trade.services.SvrTranDA;
import site.diteng.trade.api.ApiTranDA;

@Component
@Scope("prototype")
public class TAppTranDA extends CustomService implements SvrTranDA, ApiTranDA {

    @Autowired
    public CurrencyRate currencyRate;

    /**
     * 将委托订单明细换成对应的同步采购单明细后执行完成
     */
    public boolean updateFinishCsm() throws DataException {
        // Each incoming row is keyed by a 委托订单 number and line (TBNo_/It_). A matching effective
        // (Final_=1) purchase line must exist, or the whole call throws before anything is
        // finished.
        while (dataIn().fetch()){
            String tbNo = dataIn().getString("TBNo_");
            String it = dataIn().getString("It_");
            PurBodyEntity purB = EntityOne.open(this, PurBodyEntity.class, w -> {
                w.eq("ODNo_", tbNo).eq("ODIt_",it).eq("Final_", 1);
            }).getElseThrow(()-> new DataQueryException(Lang.as("找不到委托订单%s-%s对应的同步采购单"),tbNo,it));
            // The row is rewritten in place to the synchronized purchase order's number and line,
            // so update_finish operates on purchase rows. For example, order X line 3 becomes
            // purchase order Y line 7.
            dataIn().setValue("TBNo_",purB.getTBNo_());
            dataIn().setValue("It_",purB.getIt_());
        }
        // fetch() has left the cursor past the last row. Rewinding is needed so update_finish
        // reads dataIn from the start.
        dataIn().first();
        return update_finish();
    }

    /**
     * 更新采购单金额
     */
    public boolean changePurOriUPCsm() throws DataException {
        String tbNo = dataIn().head().getString("TBNo_");
        DataSet dsatset = (DataSet) EntityQuery.findDataSet(this, PurBodyEntity.class, where -> {
            where.eq("ODNo_", tbNo).eq("Final_", 1);
        });
        // If no effective purchase line references this order, nothing is synchronized yet, so the
        // call returns success without changing anything.
        if (dsatset.eof())
            return true;
        // The head is switched to the purchase order number taken from the first matching purchase
        // line. All matching lines are assumed to belong to one purchase order.
        dataIn().head().setValue("TBNo_",dsatset.getString("TBNo_"));
        while(dataIn().fetch()){
            String it = dataIn().getString("It_");
            // Lines with no synchronized purchase line are removed from the input, so
            // changePurOriUP only sees lines that can be mapped.
            if (dsatset.locate("ODIt_", it)){
                dataIn().setValue("It_",dsatset.getInt("It_"));
            }else {
                dataIn().delete();
            }
        }
        // The caller's corp must have an access record with status_ 2, or a validation error is
        // thrown. Its sales code then becomes the session user_code that the later update runs
        // under.
        CsmAccessEntity res = EntityOne.open(this, CsmAccessEntity.class, where -> {
            where.eq("csm_corp_no_", dataIn().head().getString("csm_corp_no_"));
            where.eq("status_", 2);
        }).getElseThrow(() -> new DataValidateException(Lang.as("当前账套未申请接入云仓，请检查数据！")));
        getSession().setProperty("user_code", res.getSales_code_());
        // Rewind after the mapping loop and deletions so changePurOriUP reads from the first
        // remaining row.
        dataIn().first();
        return changePurOriUP();
    }

    /**
     * Maps order lines to their synchronized purchase lines, the same way as changePurOriUPCsm,
     * then delegates to changePurNum.
     */
    public boolean changePurNumCsm() throws DataException {
        String tbNo = dataIn().head().getString("TBNo_");
        DataSet purHSet = (DataSet) EntityQuery.findDataSet(this, PurBodyEntity.class, where -> {
            where.eq("ODNo_", tbNo).eq("Final_", 1);
        });
        if (purHSet.eof())
            return true;
        dataIn().head().setValue("TBNo_",purHSet.getString("TBNo_"));
        while(dataIn().fetch()){
            String it = dataIn().getString("It_");
            if (purHSet.locate("ODIt_", it)){
                dataIn().setValue("It_",purHSet.getInt("It_"));
            }else {
                dataIn().delete();
            }
        }
        CsmAccessEntity res = EntityOne.open(this, CsmAccessEntity.class, where -> {
            where.eq("csm_corp_no_", dataIn().head().getString("csm_corp_no_"));
            where.eq("status_", 2);
        }).getElseThrow(() -> new DataValidateException(Lang.as("当前账套未申请接入云仓，请检查数据！")));
        getSession().setProperty("user_code", res.getSales_code_());
        dataIn().first();
        return changePurNum();
    }

    /**
     * Maps order lines to their synchronized purchase lines, the same way as changePurOriUPCsm,
     * then delegates to splitDADetail.
     */
    public boolean splitDADetailCsm() throws DataException {
        String tbNo = dataIn().head().getString("TBNo_");
        DataSet purHSet = (DataSet) EntityQuery.findDataSet(this, PurBodyEntity.class, where -> {
            where.eq("ODNo_", tbNo).eq("Final_", 1);
        });
        if (purHSet.eof())
            return true;
        dataIn().head().setValue("TBNo_",purHSet.getString("TBNo_"));

        while(dataIn().fetch()){
            String it = dataIn().getString("It_");
            if (purHSet.locate("ODIt_", it)){
                dataIn().setValue("It_",purHSet.getInt("It_"));
            }else {
                dataIn().delete();
            }
        }

        CsmAccessEntity res = EntityOne.open(this, CsmAccessEntity.class, where -> {
            where.eq("csm_corp_no_", dataIn().head().getString("csm_corp_no_"));
            where.eq("status_", 2);
        }).getElseThrow(() -> new DataValidateException(Lang.as("当前账套未申请接入云仓，请检查数据！")));
        getSession().setProperty("user_code", res.getSales_code_());
        dataIn().first();
        return splitDADetail();
    }

    /**
     * 指定部门派工单
     */
    public DataSet wkCreateDB(IHandle handle, DataRow headIn) {
        if (!headIn.hasValue("TBNo_"))
            return new DataSet().setMessage(Lang.as("派工单号不允许为空"));

        Optional<WorkplanEntity> wkEntity = EntityQuery.findOne(handle, WorkplanEntity.class, headIn.getString("TBNo_"));
        if (wkEntity.isEmpty())
            return new DataSet().setMessage(Lang.as("没有找到派工单，请确认"));

        // 判断此派工单是否已经下达过委外是否已经做废
        MysqlQuery tranDB = new MysqlQuery(handle);
        // Any non-voided (Status_ not -1) DB-type purchase order whose ManageNo_ is this work plan
        // blocks reassignment. The first such number is reported.
        tranDB.add("select * from %s", "PurH");
        tranDB.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", TBType.DB.name())
                .eq("ManageNo_", headIn.getString("TBNo_")).neq("Status_", -1).build();
        tranDB.openReadonly();
        if (!tranDB.eof())
            return new DataSet()
                    .setMessage(String.format(Lang.as("存在委外单请作废后再更换部门，委外单号：%s"), tranDB.getString("TBNo_")));

        DataSet dataOut = new DataSet();
        WorkplanEntity workplan = wkEntity.get();
        String ordNo = workplan.getOrdNo_();
        Integer ordIt = workplan.getOrdIt_();
        // 目标部门
        String deptCode = headIn.getString("DeptCode_");

        // 获取此工序对应的订单上的信息
        MysqlQuery cdsOrdB = new MysqlQuery(handle);
        cdsOrdB.add("select b.*,p.PartSource_,p.Class2_,p.CWCode_ from %s b", "OrdB");
        cdsOrdB.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        // Joins PartInfo to bring the part's source, class and configured warehouse alongside the
        // order line identified by the work plan.
        cdsOrdB.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.It_='%s'", handle.getCorpNo(), ordNo, ordIt);
        cdsOrdB.open();
        if (cdsOrdB.eof())
            return new DataSet().setMessage(String.format(Lang.as("订单 %s-%s 不存在！"), ordNo, ordIt));

        if (!cdsOrdB.getBoolean("Final_"))
            return new DataSet().setMessage(String.format(Lang.as("订单项 %s-%s 还没有生效，不能进行派工"), ordNo, ordIt));

        // ToMK_ equal to 0 means production is undecided, and dispatching is refused in that case.
        if (cdsOrdB.getInt("ToMK_") == 0)
            return new DataSet().setMessage(String.format(Lang.as("订单项 %s-%s 没有明确是否要安排生产，不能进行派工"), ordNo, ordIt));

        String partCode = cdsOrdB.getString("PartCode_");

        BatchCache<DeptEntity> deptBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        // The new DB document is built and saved inside one transaction. Any exception is turned
        // into a message on the returned DataSet instead of being thrown.
        try (Transaction tx = new Transaction(handle)) {
            CreatePur pur = new CreatePur(handle);
            DaStore store = SpringBean.get(DaStore.class);
            store.setSession(handle.getSession());

            String newTBNo = BuildTBNo.CreateOfTB(handle, TBType.DB);
            store.open(newTBNo);

            // 供应商简称取部门名称以"-"分隔的最后一段
            String[] split = deptBatch.getOrDefault(DeptEntity::getName_, deptCode).split("-");
            // The department name's last "-" segment is used as the supplier short name. For
            // example, "车间-喷涂" looks up supplier "喷涂". A name without "-" is used whole.
            String supName = split[split.length - 1];

            // 获取供应商信息
            SupInfoEntity sup = EntityOne.open(handle, SupInfoEntity.class, where -> {
                where.eq("ShortName_", supName);
            }).getElseThrow(() -> new DataQueryException(Lang.as("没有找到供应商 %s"), supName));

            // 获取默认仓库
            String whCode = "";
            // The warehouse is chosen in this order: the supplier's own warehouse, then the user's
            // local default, then the corp default.
            if (sup.getCWCode_().isPresent()) {
                whCode = sup.getCWCode_().get();
            } else {
                whCode = DefaultCWCode.getString(handle);
                // 判断用户是否有自己的默认仓库
                String temp = Application.getBean(LocalDefaultWHIn.class).getValue(handle,handle.getUserCode());
                if (!Utils.isEmpty(temp))
                    whCode = temp;
            }

            /**
             * 判断 币种 用户是否安装FrmCurrencyRate 以决定是否取供应商的币种 供应商币种可能为空
             */
            String currency;
            // The supplier currency is used only when FrmCurrencyRate is installed; otherwise the
            // corp default currency is used. If both are empty, the fallback is the system default
            // currency.
            boolean isOrderMenu = CusMenus.isOrderMenu(handle, "FrmCurrencyRate");
            if (isOrderMenu) {
                currency = sup.getCurrency_();
            } else {
                currency = currencyRate.getDefaultCurrency(handle);
            }
            if (Utils.isEmpty(currency)) {
                currency = currencyRate.DefaultCurrency();
            }
            // When the currency has no rate record, the rate defaults to 1.0.
            double exRate = EntityQuery.findOne(handle, CurrencyHeadEntity.class, currency)
                    .map(CurrencyHeadEntity::getNewRate_).orElse(1.0D);

            String supCode = sup.getCode_();
            // 取出采购头表,并填充单据头
            MysqlQuery cdsTranH = store.getQuery(0);
            // The work plan number is passed as the managing number. This is what the duplicate
            // check above matches on.
            pur.appendPurH(cdsTranH, newTBNo, supCode, workplan.getTBNo_(), whCode);
            cdsTranH.edit();
            cdsTranH.setValue("ReceiveDate_", workplan.getTBDate_());
            cdsTranH.setValue("Currency_", currency);
            cdsTranH.setValue("ExRate_", exRate);
            cdsTranH.setValue("DBType_", PurHeadEntity.DBTypeEnum.委外制程);
            cdsTranH.post();
            // The new DB number is returned to the caller in the head as DBNo_.
            dataOut.head().setValue("DBNo_", newTBNo);

            double inUP = 0;
            // 获取出供应商的价格
            GetSupProductPrice price = new GetSupProductPrice(handle, supCode);
            price.prepare(partCode);
            // 如果有外币取外币价格
            if (!currency.equals(currencyRate.DefaultCurrency()))
                inUP = price.of(partCode).orGetCDPrice(currency, workplan.getNum_(), true).get();
            else
                inUP = price.of(partCode).orGetCDPrice(workplan.getNum_(), true).orGetBasePrice().orElse(inUP);

            // 如果没有价格则取商品资料的进价
            if (inUP == 0 && !isOrderMenu) {
                PartinfoEntity part = new GetPartInfo(handle).lookup(partCode);
                inUP = part != null ? part.getInUP_() : 0;
            }

            // 取出采购体表并填充单据体
            String dbNo = store.getQuery(0).getString("TBNo_");
            FastDate receiveDate = store.getQuery(0).getFastDate("ReceiveDate_");
            MysqlQuery cdsTranB = store.getQuery(1);

            // 如果配置了对应的仓库且仓库存在,则使用此仓库
            String cwCode = cdsOrdB.getString("CWCode_");
            Optional<StockCWListEntity> stock = EntityQuery.findOne(handle, StockCWListEntity.class, cwCode);
            // The order line's warehouse is used only when it is set and exists in StockCWList;
            // otherwise the header warehouse chosen above is used.
            if ("".equals(cwCode) || stock.isEmpty())
                pur.appendPurB(cdsTranB, null, dbNo, partCode, workplan.getNum_(), inUP, false, receiveDate, "", whCode, ordNo, ordIt, false);
            else
                pur.appendPurB(cdsTranB, null, dbNo, partCode, workplan.getNum_(), inUP, false, receiveDate, "", cwCode, ordNo, ordIt, false);

            store.save();
        } catch (Exception e) {
            dataOut.setMessage(e.getMessage());
            return dataOut;
        }

        return dataOut.setOk();
    }

    /**
     * 查询是否存在引用此单号且未生效的调拨单
     */
    public DataSet search_ExistAB(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        // Empty and null numbers are both rejected here rather than queried.
        if (Utils.isEmpty(tbNo))
            return new DataSet().setMessage(Lang.as("单号不允许为空！"));

        MysqlQuery mq = new MysqlQuery(handle);
        mq.add("select h.TBNo_ from %s h", "TranA2H");
        mq.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        SqlWhere where = mq.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo()).eq("h.Status_", 0).eq("h.Final_", false);
        where.eq("b.PurNo_", tbNo).build();
        mq.openReadonly();

        DataSet data = new DataSet();
        // Exist is true when at least one such transfer line references this number as PurNo_.
        data.head().setValue("Exist", !mq.eof());
        return data.setOk();
    }

}
