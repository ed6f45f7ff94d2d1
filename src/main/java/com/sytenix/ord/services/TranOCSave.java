/*
 * Both entry points work inside one Transaction on the service's dataIn and copy the posted head
 * into dataOut only after commit. Head fields pass through copyHead, which drops the KEPT fields,
 * and the code then sets those fields itself. modify reads the order through the shared
 * TranOCStore (query 0 is the head, query 1 the lines) and only changes unlocked orders whose
 * Status_ is 0. When rows are given, saveBody recomputes each line amount, and its sum becomes the
 * head's TOriAmount_.
 */
package com.sytenix.ord.services;

import java.util.HashSet;
import java.util.Set;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.utils.BuildTBNo;

/**
 * Saves an online order (网单) from the dataIn of a TAppTranOC call: append() registers a new draft head;
 * modify() writes the head fields given and, when lines are given, makes the order's lines those lines.
 */
public class TranOCSave {
    // fields a save never takes from the caller: keys, status (changed by updateStatus*/updateLock) and stamps
    private static final Set<String> KEPT = Set.of("UID_", "CorpNo_", "TB_", "TBNo_", "Status_", "Final_",
            "Locked_", "TOriAmount_", "AppUser_", "AppDate_", "UpdateUser_", "UpdateDate_");
    /**
     * open(tbNo) fills this store's queries; modify treats a result of 0 as a missing order.
     */
    private final TranOCStore store;
    private final CustomService owner;

    public TranOCSave(TranOCStore store, CustomService owner) {
        this.store = store;
        this.owner = owner;
    }

    /**
     * The new number comes from BuildTBNo, and an existing head with that number stops the save
     * before anything is appended.
     */
    public boolean append() throws DataException {
        DataRow headIn = owner.dataIn().head();
        DataValidateException.stopRun(Lang.as("客户代码不允许为空"), "".equals(headIn.getString("CusCode_")));
        try (Transaction tx = new Transaction(owner)) {
            String tbNo = BuildTBNo.CreateOfTB(owner, TBType.OC);
            MysqlQuery cdsTranH = new MysqlQuery(owner);
            cdsTranH.add("select * from %s", "TranOCH");
            cdsTranH.addWhere().eq("CorpNo_", owner.getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTranH.open();
            DataValidateException.stopRun(String.format(Lang.as("系统错误：自动生成的单号 %s 已存在！"), tbNo),
                    !cdsTranH.eof());
            cdsTranH.append();
            copyHead(headIn, cdsTranH);
            cdsTranH.setValue("CorpNo_", owner.getCorpNo());
            cdsTranH.setValue("TB_", TBType.OC.name());
            cdsTranH.setValue("TBNo_", tbNo);
            // A TBDate_ sent by the caller has already been copied, so today is only the fallback.
            if (!headIn.hasValue("TBDate_"))
                cdsTranH.setValue("TBDate_", new FastDate());
            // A new head starts as a draft (Status_ 0) with no lines and a total of 0, which is
            // the state modify requires.
            cdsTranH.setValue("Status_", 0);
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("TOriAmount_", 0);
            cdsTranH.setValue("AppUser_", owner.getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            cdsTranH.setValue("UpdateUser_", owner.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            tx.commit();
            owner.dataOut().head().copyValues(cdsTranH.current());
        }
        return true;
    }

    public boolean modify() throws DataException {
        DataSet dataIn = owner.dataIn();
        String tbNo = dataIn.head().getString("TBNo_");
        DataValidateException.stopRun(Lang.as("修改网单时，必须提供单号！"), "".equals(tbNo));
        try (Transaction tx = new Transaction(owner)) {
            if (store.open(tbNo) == 0)
                throw new TBNoNotFindException(tbNo);
            MysqlQuery cdsTranH = store.getQuery(0);
            MysqlQuery cdsTranB = store.getQuery(1);
            DataValidateException.stopRun(Lang.as("网单已被锁定，不允许修改！"), cdsTranH.getBoolean("Locked_"));
            DataValidateException.stopRun(Lang.as("只有草稿状态的网单才可以修改！"), cdsTranH.getInt("Status_") != 0);

            cdsTranH.edit();
            copyHead(dataIn.head(), cdsTranH);
            // With no line rows in dataIn, the lines and TOriAmount_ stay as stored and only the
            // head changes.
            if (dataIn.size() > 0)
                cdsTranH.setValue("TOriAmount_", saveBody(dataIn, cdsTranB, tbNo));
            cdsTranH.setValue("UpdateUser_", owner.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            tx.commit();
            owner.dataOut().head().copyValues(cdsTranH.current());
            // dataOut's rows are the lines as left by saveBody, with dropped lines already
            // deleted.
            owner.dataOut().appendDataSet(cdsTranB);
        }
        return true;
    }

    // the lines given replace the order's lines (matched by It_): the total amount of the order is returned
    private double saveBody(DataSet dataIn, MysqlQuery cdsTranB, String tbNo) throws DataValidateException {
        Set<Integer> given = new HashSet<>();
        int maxIt = 0;
        for (cdsTranB.first(); cdsTranB.fetch();)
            maxIt = Math.max(maxIt, cdsTranB.getInt("It_"));
        for (dataIn.first(); dataIn.fetch();) {
            DataRow line = dataIn.current();
            String partCode = line.getString("PartCode_");
            DataValidateException.stopRun(Lang.as("商品编号不允许为空"), "".equals(partCode));
            DataValidateException.stopRun(String.format(Lang.as("商品 %s 的数量不允许小于零"), partCode),
                    line.getDouble("Num_") < 0);
            int it = line.getInt("It_");
            // A line whose It_ is 0 or matches no stored line is treated as new, so the caller's
            // It_ is not kept.
            if (it > 0 && cdsTranB.locate("It_", it)) {
                cdsTranB.edit();
            } else {
                it = ++maxIt;
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", owner.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                cdsTranB.setValue("It_", it);
            }
            for (String field : line.fields().names()) {
                // It_ is fixed above and OriAmount_ is recomputed below, so neither is taken from
                // the caller.
                if (!KEPT.contains(field) && !"It_".equals(field) && !"OriAmount_".equals(field))
                    cdsTranB.setValue(field, line.getValue(field));
            }
            // IsFree_ is read from the stored row after the copy, so a line that omits it keeps
            // its stored flag.
            boolean free = cdsTranB.getBoolean("IsFree_");
            // For example, Num_ 3 and OriUP_ 2.5 give 7.5, while a free line gives 0.
            cdsTranB.setValue("OriAmount_",
                    free ? 0 : Utils.roundTo(cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_"), -2));
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
            given.add(it);
        }
        double total = 0;
        for (int i = cdsTranB.size(); i > 0; i--) {
            cdsTranB.setRecNo(i);
            if (given.contains(cdsTranB.getInt("It_")))
                total += cdsTranB.getDouble("OriAmount_");
            else
                cdsTranB.delete();
        }
        return total;
    }

    private static void copyHead(DataRow headIn, MysqlQuery cdsTranH) {
        // Fields the caller does not send keep their stored values.
        for (String field : headIn.fields().names()) {
            if (!KEPT.contains(field))
                cdsTranH.setValue(field, headIn.getValue(field));
        }
        // a receiving area given without a full address: the address is the area's parts in order
        if (headIn.hasValue("Area5_") && !headIn.hasValue("Address_")) {
            // The parts are read from the stored row, so areas not sent keep their stored values.
            // Each part is trimmed and joined without a separator: "A " and "B" become "AB".
            StringBuilder address = new StringBuilder();
            for (String field : new String[] { "Area1_", "Area2_", "Area3_", "Area4_", "Area5_" })
                address.append(cdsTranH.getString(field).trim());
            cdsTranH.setValue("Address_", address.toString());
        }
    }
}
