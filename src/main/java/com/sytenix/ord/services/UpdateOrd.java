/*
 * Writes shipped quantities back onto sales order lines (`OrdB`) and then recomputes each affected
 * order header's shipping status. A caller builds the object with an owning service and sets the
 * customer, the order number and line, and the direction. It then calls `ExecUpdate` once per
 * shipped part. Each update either edits the cached lines in `cdsOrd` or spreads the quantity
 * across the customer's open order lines, and records every touched order number in `ordItems`.
 * `close()` then feeds those numbers to `updateProcess`, which rewrites `OrdH.Process_` and pushes
 * the result onto any linked DE document.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.HashMap;
import java.util.Map;

import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.EnableNotODToBC;
import site.diteng.common.admin.utils.TStringList;

// 更新出货后的订单的出货数量
public class UpdateOrd extends CustomService implements AutoCloseable {
    private String ordNo = "";
    /**
     * Line number used with the part code to locate the row inside `cdsOrd`; set on every
     * `setOrdNo` call, even when the order number is unchanged.
     */
    private Integer ordIt;
    private Double ordNum = 0.0;
    /**
     * Read once in the constructor; when on, `ExecUpdate` uses the customer-based paths, and when
     * off, it uses the strict order-number-only path.
     */
    private boolean vEnableNotODToBC = false;
    /**
     * May hold duplicates, because every update appends; `updateProcess` removes them before
     * recomputing headers.
     */
    private TStringList ordItems; // 记录涉及的订单单号，用于处理订单状态
    /**
     * Caches the `Final_=1` lines of the current `ordNo`, so edits posted during a batch are seen
     * by later calls on the same order.
     */
    private MysqlQuery cdsOrd;
    private String cusCode = "";// 客户代码，用于按客户查找订单

    // 为 true 时增加出货数量，为 false 时冲减出货数量
    private boolean changeToFinal = false;

    /**
     * The owner's session is reused so every query runs for the same corporation and user. Because
     * the option is read only here, a later change to the option does not affect this instance.
     */
    public UpdateOrd(CustomService owner) {
        setSession(owner.getSession());
        cdsOrd = new MysqlQuery(this);
        vEnableNotODToBC = EnableNotODToBC.isOn(this);
        this.ordItems = new TStringList();
    }

    @Override
    public void close() {
        // Header statuses are only recomputed here, so the object must be closed, for example by
        // try-with-resources, after all `ExecUpdate` calls.
        updateProcess(this, ordItems);
        cdsOrd.clear();
    }

    /**
     * With the option on, a non-blank `ordNo` updates that one line; a blank `ordNo` spreads the
     * quantity over the customer's other open orders for the part. With the option off, the
     * quantity is signed instead: `changeToFinal` false passes `-num`. `tb` is only used on that
     * path.
     */
    public void ExecUpdate(String partCode, double num, String tb) throws DataValidateException {
        if (vEnableNotODToBC) {
            if (!"".equals(Utils.trim(ordNo))) {
                if (changeToFinal) {
                    updateByCusOrd1(partCode, num);
                } else {
                    updateByCusOrd0(partCode, num);
                }
            } else {
                if (changeToFinal) {
                    updateByCusProduct1(partCode, num);
                } else {
                    updateByCusProduct0(partCode, num);
                }
            }
        } else {
            if (changeToFinal) {
                updateByOnlyOrdNo(partCode, num, tb);
            } else {
                updateByOnlyOrdNo(partCode, -num, tb);
            }
        }
    }

    /**
     * Keeps the first occurrence of each order number. For each one it computes the process code
     * and writes it together with today's `LastOutDate_`; the `Process_<>` filter leaves headers
     * already at that code untouched.
     */
    public static void updateProcess(IHandle owner, TStringList ordList) {
        TStringList sl = new TStringList();
        for (int i = 0; i <= (ordList.count() - 1); i++) {
            String str = ordList.Strings(i);
            if (sl.indexOf(str) == -1)
                sl.add(str);
        }

        Map<String, Integer> items = new HashMap<>();
        BatchScript bs = new BatchScript(owner);
        for (int i = 0; i <= (sl.count() - 1); i++) {
            // 返回码代表含义：0->未出货，1->出货中，2->已出完
            int iProcess = getODProcess(owner, sl.Strings(i));
            // 只变更那些状态不统一的记录
            String sql = String.format(
                    "update %s set Process_=%d, LastOutDate_='%s' " + "where CorpNo_=N'%s' and TBNo_=N'%s' " + "and Process_<>%d",
                    "OrdH", iProcess, new FastDate().toString(), Utils.safeString(owner.getCorpNo()),
                    Utils.safeString(sl.Strings(i)), iProcess);
            bs.clean();
            bs.add(sql);
            bs.exec();

            // Codes are collected first, so that every DE sync runs only after all header updates
            // are done.
            items.put(sl.Strings(i), iProcess);
        }

        // 同步更新关联的DE单据状态
        for (String tbNo : items.keySet()) {
            updateToOE(owner, tbNo, items.get(tbNo));
        }
    }

    public static void updatePrepareNum(CustomService owner, String ordNo, int ordIt) {
        // 统计该订单明细在有效发货单中的数量
        MysqlQuery ds1 = new MysqlQuery(owner);
        ds1.add("select sum(b.Num_-ifnull(b.AGNum_,0)) as TotalNum from %s b ", "TranB1B");
        ds1.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.Status_ > -1",
                "TranB1H");
        ds1.add("where b.CorpNo_='%s' and b.OrdNo_='%s' and b.OrdIt_=%d ", owner.getCorpNo(),
                ordNo, ordIt);
        ds1.open();
        // 写入订单备货的数量只与可用的发货单数量相关，与实际的库存数量无关
        MysqlQuery ds2 = new MysqlQuery(owner);
        ds2.add("select * from %s ", "OrdB");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_=%d ", owner.getCorpNo(), ordNo, ordIt);
        ds2.open();
        // If the order line does not exist, nothing is written.
        if (!ds2.eof()) {
            ds2.edit();
            ds2.setValue("PrepareNum_", ds1.getDouble("TotalNum"));
            ds2.post();
        }
    }

    /**
     * Follows the same dedupe-then-update pattern as `updateProcess`, but for `PrepareStatus_`,
     * and without any DE sync.
     */
    public static void updatePrepareStatus(IHandle owner, TStringList OrdList) {
        TStringList sl = new TStringList();
        for (int i = 0; i <= (OrdList.count() - 1); i++) {
            String str = OrdList.Strings(i);
            if (sl.indexOf(str) == -1)
                sl.add(str);
        }
        BatchScript bs = new BatchScript(owner);
        for (int i = 0; i <= (sl.count() - 1); i++) {
            // 返回码含义：0：无备货；1：正在备货；2：已完成备货
            int iPrepareStatus = getODPrepareStatus(owner, sl.Strings(i));
            bs.clean();
            bs.add(
                    "update %s set PrepareStatus_=%d where CorpNo_='%s' and TBNo_='%s' and PrepareStatus_<>%d",
                    "OrdH", iPrepareStatus, owner.getCorpNo(), sl.Strings(i), iPrepareStatus);
            bs.exec();
        }
    }

    // 如果订单来源于DE单据，则同步更新该单据的处理状态
    private static void updateToOE(IHandle handle, String tbNo, int iProcess) {
        if (tbNo == null || "".equals(tbNo))
            return;

        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "OrdH",
                handle.getCorpNo(), tbNo);
        cdsTmp.open();
        if (cdsTmp.eof())
            return;

        // Maps order process to DE process: 0→1, 1→2, 2→3, 3→1, and anything else→0. Example: a
        // fully shipped order (2) sets `TranDEH.Process_` to 3.
        var result = switch (iProcess) {
        case 0 -> 1;
        case 1 -> 2;
        case 2 -> 3;
        case 3 -> 1;
        default -> 0;
        };

        String cusOrdNo = cdsTmp.getString("CusOrdNo_");
        // Only orders whose customer order number starts with the DE type name are linked to a
        // `TranDEH` document.
        if (cusOrdNo.startsWith(TBType.DE.name())) {
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranDEH",
                    handle.getCorpNo(), cusOrdNo);
            cdsTranH.open();
            if (cdsTranH.eof())
                return;

            cdsTranH.edit();
            cdsTranH.setValue("Process_", result);
            cdsTranH.post();

            // When the order is fully shipped, a message row is appended to the Mongo document's
            // `message_` child set; the document is created if absent. Existing messages are
            // copied into `dataLog` first, so the history is kept when the set is replaced.
            if (result == 3) {
                MongoQuery mongo = new MongoQuery(handle);
                mongo.add("select * from %s", MongoTable.getTranDEH());
                mongo.add("where corpNo_='%s' and tbNo_='%s' ", handle.getCorpNo(), cusOrdNo);
                mongo.open();

                DataSet dataLog = new DataSet();
                if (mongo.eof()) { // 新记录
                    mongo.append();
                    mongo.setValue("corpNo_", handle.getCorpNo());
                    mongo.setValue("tbNo_", cusOrdNo);

                } else { // 历史记录
                    mongo.edit();
                    dataLog.appendDataSet(mongo.getChildDataSet("message_"));
                }
                dataLog.append();
                dataLog.setValue("time_", new Datetime());
                dataLog.setValue("userCode_", handle.getUserCode());
                dataLog.setValue("userName_", handle.getSession().getUserName());
                dataLog.setValue("content_", Lang.as("供应商已备货完成，正在出库，请注意查收"));
                mongo.setChildDataSet("message_", dataLog);
                mongo.post();
            }
        }
    }

    public void setChangeToFinal(boolean value) {
        changeToFinal = value;
    }

    /**
     * A different customer clears the cached order lines.
     */
    public void setCusCode(String cusCode) {
        if (!this.cusCode.equals(cusCode)) {
            this.cusCode = cusCode;
            cdsOrd.clear();
        }
    }

    /**
     * Reloads only when the order number changes, and stops with an error if the order has no
     * final lines. An empty number leaves `cdsOrd` empty.
     */
    public void setOrdNo(String ordNo, int ordIt) throws DataValidateException {
        if (!this.ordNo.equals(ordNo)) {
            this.ordNo = ordNo;
            cdsOrd.clear();
            if (!"".equals(ordNo)) {
                cdsOrd.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and Final_=1",
                        "OrdB", getCorpNo(), ordNo);
                cdsOrd.open();
                DataValidateException.stopRun(String.format(Lang.as("未找到相应的订单%s，无法回写订单数量，请确认！"), ordNo), cdsOrd.eof());
            }
        }
        this.ordIt = ordIt;
    }

    /**
     * Adds `num` to `OutNum_` without an upper limit, and sets `Finish_` to 1 once it reaches
     * `Num_`. Example: `Num_` 10, `OutNum_` 7, `num` 3 gives 10, diff 0, so `Finish_` is 1.
     */
    private void updateByCusOrd1(String APartCode, double num) throws DataValidateException {
        DataValidateException.stopRun(String.format(Lang.as("订单单号 %s-%d-%s 不存在，无法回写已出库数量！"), ordNo, ordIt, APartCode),
                !cdsOrd.locate("It_;PartCode_", ordIt, APartCode));
        ordItems.add(ordNo);
        double odNum = cdsOrd.getDouble("Num_");
        double outNum = cdsOrd.getDouble("OutNum_") + num;
        double diffNum = outNum - odNum;
        cdsOrd.edit();
        if (diffNum >= 0) {
            cdsOrd.setValue("Finish_", 1);
            cdsOrd.setValue("OutNum_", outNum);
            ordNum = ordNum - num;
        } else {
            cdsOrd.setValue("Finish_", 0);
            cdsOrd.setValue("OutNum_", outNum);
            ordNum = ordNum - num;
        }
        cdsOrd.post();
    }

    /**
     * Subtracts `num`. A negative result is clamped to 0 with `Finish_` 0. Example: `Num_` 10,
     * `OutNum_` 10, `num` 4 gives 6 < 10, so `OutNum_` is 6 and `Finish_` is 0. `OutNum_` 2 with
     * `num` 5 gives 0.
     */
    private void updateByCusOrd0(String partCode, double num) throws DataValidateException {
        DataValidateException.stopRun(String.format(Lang.as("订单单号 %s-%d-%s 不存在，无法回写已出库数量！"), ordNo, ordIt, partCode),
                !cdsOrd.locate("It_;PartCode_", ordIt, partCode));

        ordItems.add(ordNo);
        double odNum = cdsOrd.getDouble("Num_");
        double outNum = cdsOrd.getDouble("OutNum_") - num;
        cdsOrd.edit();
        cdsOrd.setValue("Finish_", 0);
        if (outNum < 0)
            cdsOrd.setValue("OutNum_", 0.0);
        else if (odNum > outNum) { // 当订单数量 > 出货数量时
            cdsOrd.setValue("OutNum_", outNum);
            ordNum = ordNum + num;
        } else { // 当订单数量 <= 出货数量时
            cdsOrd.setValue("Finish_", 1);
            cdsOrd.setValue("OutNum_", outNum);
        }
        cdsOrd.post();
    }

    /**
     * `num` arrives already signed by `ExecUpdate`. The order is recorded before validation, and
     * the `locate` positions `cdsOrd` on the row that the following checks read.
     */
    private void updateByOnlyOrdNo(String partCode, double num, String tb) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), ("".equals(Utils.trim(ordNo))));

        ordItems.add(ordNo);
        // 先更新订单明细的出货数量
        DataValidateException.stopRun(String.format(Lang.as("订单单号 %s-%d-%s 不存在，无法回写已出库数量！"), ordNo, ordIt, partCode),
                !cdsOrd.locate("It_;PartCode_", ordIt, partCode));
        // A line with `Finish_` 2 rejects further shipping unless the source type is AG.
        DataValidateException.stopRun(String.format(Lang.as("订单单号 %s-%d，已经结案，无法出货！"), ordNo, ordIt),
                cdsOrd.getInt("Finish_") == 2 && !TBType.AG.name().equals(tb));
        double outNum = cdsOrd.getDouble("OutNum_");
        DataValidateException.stopRun(
                String.format(Lang.as("订单单号 %s-%d【%s,%s】, 出货数量不允许大于订单数量！"), ordNo, ordIt, cdsOrd.getString("Desc_"), cdsOrd.getString("Spec_")),
                outNum + num > cdsOrd.getDouble("Num_"));
        cdsOrd.edit();
        // 保留4位小数，避免浮点误差
        cdsOrd.setValue("OutNum_", Utils.roundTo(outNum + num, -4));
        // Example: `Num_` 10, `OutNum_` 4, `num` 6 gives 10, so `Finish_` is 1.
        if (cdsOrd.getDouble("OutNum_") >= cdsOrd.getDouble("Num_")) {
            cdsOrd.setValue("Finish_", 1);
        } else {
            cdsOrd.setValue("Finish_", 0);
        }
        cdsOrd.post();
    }

    /**
     * Fills the customer's unfinished final OD lines for the part, oldest `OutDate_` first,
     * excluding the current order. Example: `num` 8 against remaining quantities 5 and 6 fills the
     * first (8 becomes 3), then the second gets +3.
     */
    private void updateByCusProduct1(String partCode, double num) {
        double tNum = num;
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.CusCode_", cusCode);
        f.byField("h.TB_", TBType.OD.name());
        f.byField("b.PartCode_", partCode);
        f.byField("h.Final_", true);
        f.byField("b.Finish_", 0);
        if (!"".equals(ordNo))
            f.byParam(String.format("b.TBNo_<>'%s'", Utils.safeString(ordNo)));
        f.add("select b.* from %s h", "OrdH");
        f.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdB");
        f.setOrderText("order by OutDate_");
        MysqlQuery cdsTmp = f.open();
        // The loop stops when the quantity is used up or the lines run out; any remainder is not
        // recorded.
        while (!cdsTmp.eof() && (tNum > 0)) {
            cdsTmp.edit();
            if (tNum >= (cdsTmp.getDouble("Num_") - cdsTmp.getDouble("OutNum_"))) {
                tNum -= (cdsTmp.getDouble("Num_") - cdsTmp.getDouble("OutNum_"));
                cdsTmp.setValue("OutNum_", cdsTmp.getDouble("Num_"));
            } else {
                cdsTmp.setValue("OutNum_", cdsTmp.getDouble("OutNum_") + tNum);
                tNum = 0;
            }
            if (ordNum < 0)
                ordNum = 0D;
            if (cdsTmp.getDouble("OutNum_") >= cdsTmp.getDouble("Num_")) {
                cdsTmp.setValue("Finish_", 1);
            } else
                cdsTmp.setValue("Finish_", 0);
            ordItems.add(cdsTmp.getString("TBNo_"));
            cdsTmp.post();
            cdsTmp.next();
        }

    }

    /**
     * Takes back shipped quantity from lines with `OutNum_>0` that are not closed, newest
     * `OutDate_` first. Example: `num` 5 against `OutNum_` 3 and 4 sets the first to 0 (2 left)
     * and the second to 2.
     */
    private void updateByCusProduct0(String APartCode, double num) {
        double tNum = num;
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.CusCode_", cusCode);
        f.byField("h.TB_", TBType.OD.name());
        f.byField("b.PartCode_", APartCode);
        f.byField("h.Final_", true);
        f.byParam("b.Finish_<>2 and b.OutNum_>0");
        if (!"".equals(ordNo))
            f.byParam(String.format("b.TBNo_<>'%s'", Utils.safeString(ordNo)));
        f.add("select b.* from %s h", "OrdH");
        f.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdB");
        f.setOrderText("order by OutDate_ Desc");
        MysqlQuery cdsTmp = f.open();
        while (!cdsTmp.eof() && (tNum > 0)) {
            cdsTmp.edit();
            if (tNum >= cdsTmp.getDouble("OutNum_")) {
                tNum -= cdsTmp.getDouble("OutNum_");
                cdsTmp.setValue("OutNum_", 0.0);
            } else {
                cdsTmp.setValue("OutNum_", cdsTmp.getDouble("OutNum_") - tNum);
                tNum = 0;
            }
            if (cdsTmp.getDouble("OutNum_") >= cdsTmp.getDouble("Num_"))
                cdsTmp.setValue("Finish_", 1);
            else
                cdsTmp.setValue("Finish_", 0);
            ordItems.add(cdsTmp.getString("TBNo_"));
            cdsTmp.post();
            cdsTmp.next();
        }
    }

    /**
     * Counts only lines whose part has `UPControl_>=0`. The result is 2 when every counted line
     * has nonzero `Finish_`, when total `Num_` equals total `OutNum_`, or when no lines count. It
     * is 1 when some quantity has shipped, and 0 otherwise. Example: `Finish_` 1,0,0 with `Num_`
     * 30 and `OutNum_` 12 gives 1.
     */
    private static int getODProcess(IHandle handle, String tbNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select count(*) as Count_, sum(Num_) as Num_,");
        ds.add("sum(case Finish_ when 0 then 0 else 1 end) as Total_,sum(OutNum_) as OutNum_");
        ds.add("from %s b", "OrdB");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        // 只统计 UPControl_>=0 的商品
        ds.add(
                "and exists(select Code_ from %s where CorpNo_='%s' and b.PartCode_=Code_ and UPControl_>=0)",
                "PartInfo", handle.getCorpNo());
        ds.open();
        // 返回代码
        // 0->所有的订单都没有开始出货
        // 1->订单已经开始出货了，但还没全部出完
        // 2->订单的货物已经全部出完
        var result = 0;
        if (ds.getInt("Count_") > 0) {
            if (ds.getInt("Total_") == ds.getInt("Count_") || ds.getDouble("Num_") == ds.getDouble("OutNum_"))
                result = 2;
            else if (ds.getDouble("OutNum_") > 0)
                result = 1;
        } else
            result = 2;
        return result;
    }

    /**
     * Lines with `Finish_` 2 are left out of both sums, but still count in `Total_`. Example: a
     * closed line with 10 plus an open line with 20 and `PrepareNum_` 20 give `Num_` 20 and
     * `PrepareNum_` 20, so the result is 2.
     */
    private static int getODPrepareStatus(IHandle handle, String tbNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select count(*) as Count_, sum(case b.Finish_ when 2 then 0 else b.Num_ end) as Num_,");
        ds.add("sum(case b.Finish_ when 0 then 0 else 1 end) as Total_,");
        ds.add("sum(case b.Finish_ when 2 then 0 else b.PrepareNum_ end) as PrepareNum_");
        ds.add("from %s b", "OrdB");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        ds.add(
                "and exists(select Code_ from %s where CorpNo_='%s' and b.PartCode_=Code_ and UPControl_>=0)",
                "PartInfo", handle.getCorpNo());
        ds.open();
        // 返回代码
        // 0->没有备货
        // 1->正在备货
        // 2->已经备货完成
        var result = 0;
        if (ds.getInt("Count_") > 0) {
            if (ds.getInt("Total_") == ds.getInt("Count_") || ds.getDouble("PrepareNum_") >= ds.getDouble("Num_"))
                result = 2;
            else if (ds.getDouble("PrepareNum_") > 0)
                result = 1;
        } else
            result = 2;
        return result;
    }
}
