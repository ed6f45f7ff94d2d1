package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.PassportCheckException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.admin.utils.TStringList;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.make.entity.Makelistb;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.queue.QueueChangeOrd;
import site.diteng.common.ord.queue.data.ChangeOrdEntity;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.stock.bo.GetStockDetail;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.entity.ReceiveDispatchEntity;
import site.diteng.trade.api.ApiTranOD;

@Component
@Scope("prototype")
public class TAppTranOD extends CustomService implements ApiTranOD {
    private static final Logger log = LoggerFactory.getLogger(TAppTranOD.class);
    @Autowired
    private UserList userList;
    @Autowired
    public CurrencyRate currencyRate;
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Lists confirmed, unfinished sales order lines with their stock and wait quantities. It stops
     * with a validation error when no line matches, and returns true otherwise.
     */
    public boolean SearchODToBC() throws DataValidateException {
        var headIn = dataIn().head();
        var available = AvailableStockOption.isOn(this);
        var f = new BuildQuery(this);
        f.byField("H.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("H.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("CusCode_")) {
            f.byField("H.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("RecCode_")) {
            f.byField("H.RecCode_", headIn.getString("RecCode_"));
        }
        f.byField("H.TB_", TBType.OD.name());
        if (headIn.hasValue("TBNo_")) {
            f.byField("B.TBNo_", headIn.getString("TBNo_"));
        }
        f.byField("H.Final_", 1);
        f.byField("B.Finish_", 0);
        // For corp 224005, lines with nothing left to ship are still listed. Every other corp only
        // sees lines where Num_-OutNum_+RetNum_ > 0.
        if (!"224005".equals(getCorpNo())) {
            f.byParam("B.Num_-B.OutNum_+B.RetNum_ > 0");
        }

        if (headIn.hasValue("PartCode_")) {
            f.byField("B.PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"B.PartCode_", "B.Desc_", "B.Spec_", "B.Remark_", "H.ManageNo_", "H.Remark_"}, headIn.getString("SearchText_"));
        }

        if (headIn.hasValue("partClass")) {
            // The class path is split on "->", so "A->B" filters Class1_=A and Class2_=B. An empty
            // string still gives one element and filters Class1_ on it.
            var partClass = headIn.getString("partClass").split("->");
            if (partClass.length > 0)
                f.byField("pi.Class1_", partClass[0]);
            if (partClass.length > 1)
                f.byField("pi.Class2_", partClass[1]);
            if (partClass.length > 2)
                f.byField("pi.Class3_", partClass[2]);
        }

        // When user accreditation is enabled, only parts whose ObjType_ starts with an ObjCode_
        // granted to the current user are kept.
        if (PdmTools.enableUserAccredit(this))
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", getCorpNo(), getUserCode()));

        /** 是否为赠品 */
        if (headIn.hasValue("isSpareNum")) {
            // Only the values 0 and 1 filter. Any other value of isSpareNum leaves the
            // spare-quantity filter off.
            if (headIn.getInt("isSpareNum") == 0)
                f.byParam("B.SpareNum_ = 0");
            else if (headIn.getInt("isSpareNum") == 1)
                f.byParam("B.SpareNum_ > 0");
        }

        f.add("select H.TBDate_,H.TBNo_,H.WHCode_,H.CusOrdNo_,H.ManageNo_,H.SalesScale_,B.It_,B.PartCode_,B.Desc_,");
        f.add("B.Spec_,B.Unit_,H.Remark_ as HRemark,B.Remark_ as BRemark,b.CWCode_,b.Rate1_,B.BoxOriUP_,B.BoxOriAmount_,");
        f.add("B.Num_ as OrdNum_,B.SpareNum_ as OrdSpareNum_,B.GoodUP_,H.Currency_,B.CusPurNo_,B.CusPurIt_,B.Unit1_,");
        f.add("B.Discount_,B.OriUP_,B.OriAmount_,B.UPControl_,B.OutDate_,B.OutNum_,B.SpareOut_,B.SPNo_,B.Num1_,");
        // Num_ and SpareNum_ are overwritten here with the quantities still to ship. The original
        // quantities stay available as OrdNum_ and OrdSpareNum_.
        f.add("(B.Num_-B.OutNum_+B.RetNum_) as Num_,(B.SpareNum_-B.SpareOut_) as SpareNum_,B.Remark_,H.RDCode_,");
        f.add("H.AddressCode_,pi.Class1_,pi.Class2_,pi.Class3_");
        f.add("from %s H", "OrdH");
        f.add("inner join %s B On H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_ ", "OrdB");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.setOrderText("order by B.TBNo_,B.It_,H.TBDate_");
        var cdsTmp = f.open();
        DataValidateException.stopRun(Lang.as("\u627e\u4e0d\u5230\u9500\u552e\u8ba2\u5355"), cdsTmp.eof());

        var findBatch = EntityQuery.findBatch(this, ReceiveDispatchEntity.class);
        var isStockEqZero = headIn.getBoolean("isStockEqZero");
        // 数据输出
        var dataOut = dataOut();
        for (cdsTmp.first(); cdsTmp.fetch(); ) {
            double stockNum = 0;
            // Available stock or on-hand stock is read per line, depending on the corp option.
            // This is one lookup per row.
            if (available) {
                stockNum = GetStockDetail.getAvaiNum(this, cdsTmp.getString("PartCode_"), cdsTmp.getString("CWCode_"));
            } else {
                stockNum = GetStockDetail.getStockNum(this, cdsTmp.getString("PartCode_"), cdsTmp.getString("CWCode_"));
            }

            // This skips a line only when the caller asked to hide zero stock. Negative stock is
            // still listed.
            if (isStockEqZero && stockNum == 0) {
                continue;
            }
            dataOut.append().current().copyValues(cdsTmp.current());
            dataOut.setValue("Stock", stockNum);
            double num = cdsTmp.getDouble("OrdNum_");
            double outNum = cdsTmp.getDouble("OutNum_");
            double surPlus = getWaitNum(cdsTmp.getString("TBNo_"), cdsTmp.getInt("It_"));
            // WaitNum is ordered minus shipped minus the quantity from getWaitNum. For example,
            // 100 - 30 - 20 = 50.
            var waitNum = num - outNum - surPlus;
            dataOut.setValue("WaitNum", waitNum);
            dataOut.setValue("IsFree_", dataOut.getDouble("SpareNum_") > 0 ? true : false);

            // 显示物流方式名称
            dataOut.setValue("RDName_", findBatch.getOrDefault(ReceiveDispatchEntity::getName_, dataOut.getString("RDCode_")));
        }

        // Lines with WaitNum equal to exactly 0 are removed, except for corp 224005. Negative
        // values stay.
        if (headIn.hasValue("WaitNum")) {
            // 过滤可备量为0的数据
            dataOut.first();
            if (!"224005".equals(getCorpNo())) {
                while (dataOut.fetch()) {
                    if (dataOut.getDouble("WaitNum") == 0) {
                        dataOut.delete();
                    }
                }
            }
        }

        // 指定帐套按出货日期排序
        if ("164003".equals(getCorpNo()) || "214015".equals(getCorpNo())) {
            dataOut.setSort(new String[]{"OutDate_"});
        }
        return true;
    }

    /**
     * 设置销售订单结案或反结案，并更新进度与备货状态
     *
     * @return 是否成功
     * @throws DataException 数据更新出现异常时抛出
     */
    public boolean update_finish() throws DataException {
        // All reads and writes below share one transaction. An early return or an exception before
        // commit leaves the order lines unchanged.
        try (Transaction tx = new Transaction(this)) {
            if (!SecurityPolice.check(this, "sell.report.process", "finish")) {
                throw new PassportCheckException(Lang.as("\u5bf9\u4e0d\u8d77\uff0c\u60a8\u7684\u64cd\u4f5c\u6743\u9650\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u884c\u6b64\u4f5c\u4e1a\uff01"));
            }
            var objUpdate = new TStringList();
            var cdsOrdB = new MysqlQuery(this);
            var um = new UpdateManager(this);
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());
            var passport = new PassportRecord(this, "sell.report.process");

            // Every order header is loaded at once, so a line whose TBNo_ has no header fails
            // fast.
            List<String> tbNos = dataIn().records().stream().map(item -> item.getString("TBNo_")).distinct().toList();
            var dsH = new MysqlQuery(this);
            dsH.add("select * from %s", "OrdH");
            dsH.addWhere().eq("CorpNo_", getCorpNo()).in("TBNo_", tbNos).build();
            dsH.open();
            // 6个月
            var endDate = new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toFastDate();
            // 更新指定的订单记录
            dataIn().first();
            Map<String, ChangeOrdEntity> map = new HashMap<>();
            // The direction is taken from the first input row only. It later decides which
            // remaining lines count as open when change messages are sent.
            boolean status = dataIn().getInt("Value") == 0;
            while (dataIn().fetch()) {
                // 读取参数
                var tbNo = dataIn().getString("TBNo_");
                var it = dataIn().getInt("It_");
                var finish = dataIn().getInt("Value");
                var finishRemark = dataIn().getString("FinishRemark_");
                if (!dsH.locate("TBNo_", tbNo)) {
                    throw new DataValidateException(String.format(Lang.as("\u8ba2\u5355 %s \u4e0d\u5b58\u5728\uff01"), tbNo));
                }
                var tbDate = dsH.getFastDate("TBDate_");
                objUpdate.add(tbNo);

                cdsOrdB.clear();
                cdsOrdB.add("select * from %s", "OrdB");
                cdsOrdB.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
                cdsOrdB.open();
                DataValidateException.stopRun(String.format(Lang.as("\u8ba2\u5355 %s-%s \u4e0d\u5b58\u5728"), tbNo, it), cdsOrdB.eof());
                if (!cdsOrdB.getBoolean("Final_")) {
                    return fail(Lang.as("\u8349\u7a3f\u6216\u4f5c\u5e9f\u72b6\u6001\u7684\u5355\u636e\u4e0d\u5141\u8bb8\u7ed3\u6848"));
                }

                var oldFinish = cdsOrdB.getInt("Finish_");
                cdsOrdB.edit();
                cdsOrdB.setValue("Finish_", finish);
                cdsOrdB.setValue("FinishRemark_", finishRemark);
                // Lines of the same order share one ChangeOrdEntity once it is stored in the map.
                var entityOfB = map.getOrDefault(tbNo, new ChangeOrdEntity());

                if (finish == 2) { // 如果结案
                    cdsOrdB.setValue("FinishDate_", new FastDate());
                    entityOfB.setNum(-1);
                } else if (finish == 0) { // 如果反结案
                    // Reopening a fully shipped line sets Finish_ to 1, or to 0 for corp 224005.
                    // No open quantity is signalled in that case.
                    if (cdsOrdB.getDouble("Num_") == cdsOrdB.getDouble("OutNum_")) {
                        if ("224005".equals(getCorpNo())) {
                            cdsOrdB.setValue("Finish_", 0);
                        } else {
                            cdsOrdB.setValue("Finish_", 1);
                        }
                    } else {
                        entityOfB.setNum(1);
                    }
                    cdsOrdB.setValue("FinishDate_", null);
                }
                // An order is queued for a change message only if the line still has unshipped
                // quantity, got a +1/-1 mark, and really changed state.
                if (cdsOrdB.getDouble("Num_") > cdsOrdB.getDouble("OutNum_") && entityOfB.getNum() != 0 && oldFinish != finish) {
                    map.put(tbNo, entityOfB);
                }
                cdsOrdB.post();

                var partCode = cdsOrdB.getString("PartCode_");
                var cwCode = cdsOrdB.getString("CWCode_");
                MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setPartCode(partCode);
                data.setCwCode(cwCode);
                // This open quantity is removed from MRP on close and added back on reopen. For
                // example, Num_ 10 and OutNum_ 4 gives ±6.
                double ordNum = cdsOrdB.getDouble("Num_") - cdsOrdB.getDouble("OutNum_");
                if (finish == 2) {
                    // The permission is checked after the row was posted. The fail return relies
                    // on the transaction not being committed.
                    if (!passport.isFinish()) {
                        return fail(Lang.as("\u60a8\u6ca1\u6709\u8ba2\u5355\u7ed3\u6848\u7684\u6743\u9650"));
                    }
                    if (!cdsOrdB.getBoolean("MRPDisable_") && tbDate.subtract(Datetime.DateType.Month, endDate) >= 0) {
                        data.setOrdNum(ordNum * -1);
                    }
                    String tempStr = String.format(Lang.as("%s \u5728 %s \u7ed3\u6848\u4e86\u8ba2\u5355 %s-%d\uff0c\u7ed3\u6848\u5907\u6ce8\uff1a%s"), getUserCode(), new Datetime(), tbNo, it, finishRemark);
                    HistoryLevel.Year1.append(this, tempStr);

                    // 消息通知生产单的申请人
                    var makeListB = EntityMany.open(this, Makelistb.class, tbNo);
                    if (makeListB.isPresent()) {
                        var userCode = makeListB.get(0).getAppUser_();
                        new MVDefaultSender(userCode, Lang.as("\u9500\u552e\u8ba2\u5355\u7ed3\u6848\u901a\u77e5\uff1a"), "")
                                .append(Lang.as("\u9500\u552e\u8ba2\u5355 %s-%s \u7ed3\u6848\u901a\u77e5\uff0c"), tbNo, it)
                                .append(Lang.as("\u7ed3\u6848\u6599\u54c1:%s %s %s\uff0c"), partCode, cdsOrdB.getString("Desc_"), cdsOrdB.getString("Spec_"))
                                .append(String.format(Lang.as("\u8bf7\u524d\u5f80\u3010%s\u751f\u4ea7\u8fdb\u5ea6\u8868%s\u3011\u8fdb\u884c\u5904\u7406"), "<a href=\"TFrmProProcess\">", "</a>"))
                                .send(this);
                    }
                } else if (finish == 0) {
                    if (!passport.isCancel()) {
                        return fail(Lang.as("\u60a8\u6ca1\u6709\u8ba2\u5355\u53cd\u7ed3\u6848\u7684\u6743\u9650"));
                    }
                    if (!cdsOrdB.getBoolean("MRPDisable_") && tbDate.subtract(Datetime.DateType.Month, endDate) >= 0) {
                        data.setOrdNum(ordNum);
                    }
                    String tempStr = String.format(Lang.as("%s \u5728 %s \u53cd\u7ed3\u6848\u4e86\u8ba2\u5355 %s-%d\uff0c\u53cd\u7ed3\u6848\u5907\u6ce8\uff1a%s"), getUserCode(), new Datetime(), tbNo, it, finishRemark);
                    HistoryLevel.Year1.append(this, tempStr);
                } else {
                    // Only 0 (reopen) and 2 (close) are accepted. Any other value aborts the whole
                    // batch without committing.
                    return fail(String.format(Lang.as("\u8ba2\u5355 %s-%s \u7ed3\u6848\u72b6\u6001 %d \u9519\u8bef!"), dataIn().getString("TBNo_"), dataIn().getInt("It_"), finish));
                }
            }
            // Stock book changes are applied only after every line passed validation.
            um.execute();
            countFinishAmount(objUpdate);

            SyncERP sync = new SyncERP(this);
            // 增加更新人及更新日期
            var ds = dataIn();
            ds.fields().add("UpdateUser_");
            ds.fields().add("UpdateDate_");
            for (ds.first(); !ds.eof(); ds.next()) {
                ds.setValue("UpdateUser_", getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
            }
            // The upload is retried once. The result of the retry is not checked.
            var success = sync.upload(dataIn(), "FinishOD", ds);
            if (!success) {
                sync.upload(dataIn(), "FinishOD", ds);
            }
            UpdateOrd.updateProcess(this, objUpdate);
            UpdateOrd.updatePrepareStatus(this, objUpdate);
            tx.commit();

            // 订单中已无符合条件的明细时，推送订单变更消息
            if (map.size() > 0) {
                var queue = SpringBean.get(QueueChangeOrd.class);
                var dataSet = EntityMany.open(this, OrdBodyEntity.class, where -> {
                    if (status) {
                        where.in("TBNo_", map.keySet()).neq("Finish_", 0).gt("Num_-OutNum_", 0);
                    } else {
                        where.in("TBNo_", map.keySet()).eq("Finish_", 0).gt("Num_-OutNum_", 0);
                    }
                }).dataSet();
                map.forEach((tbNo, entity) -> {
                    if (!dataSet.locate("TBNo_", tbNo)) {
                        queue.appendToLocal(this, entity);
                    }
                });
            }

            return true;
        }
    }

    /**
     * 统计订单结案总金额
     *
     * @param OrdList 订单单号列表
     */
    private void countFinishAmount(TStringList OrdList) {
        if (OrdList.count() == 0) {
            return;
        }

        // Duplicate order numbers are removed so each header is updated once.
        Set<String> items = new HashSet<String>();
        for (String ord : OrdList) {
            items.add(ord);
        }

        BuildQuery f1 = new BuildQuery(this);
        f1.byField("h.CorpNo_", getCorpNo());
        f1.byField("b.Finish_", 2);
        f1.byRange("h.TBNo_", items.toArray(new String[0]));
        f1.add("select b.TBNo_,sum((b.Num_-b.OutNum_)*b.OriUP_) as FinishAmount from %s h ", "OrdH");
        f1.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.TB_='OD'", "OrdB");
        f1.setOrderText("group by b.TBNo_");

        var dsB = f1.open();

        BuildQuery f2 = new BuildQuery(this);
        f2.byField("CorpNo_", getCorpNo());
        f2.byRange("TBNo_", items.toArray(new String[0]));
        f2.add("select * from %s ", "OrdH");

        var dsH = f2.open();
        while (dsH.fetch()) {
            dsH.edit();
            if (dsB.locate("TBNo_", dsH.getString("TBNo_"))) {
                dsH.setValue("FinishAmount_", dsB.getDouble("FinishAmount"));
            } else {
                dsH.setValue("FinishAmount_", 0);
            }
            dsH.post();
        }
    }

    /**
     * This is a plugin hook. The default implementation does nothing, so implementers override
     * only what they need.
     */
    public interface Plugin_TAppTranOD_updateStatus extends Plugin {
        /**
         * @param handle 上下文
         * @param tbNo   单号
         */
        default void updateStatus_Recycle_delReviewOD(IHandle handle, String tbNo) {
        }
    }
}
