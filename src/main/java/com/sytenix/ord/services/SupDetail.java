/*
 * Merges the detail lines of several purchase documents into the first queued document and returns
 * that document's TBNo_. Callers call init, queue MergeDADetail objects with addMergeDADetail, set
 * flags on the row from getHeadIn, and then call execute. For each source item, execute either
 * adds its quantities to a matching target line found by locate or appends a renumbered copy. It
 * then logs the removal, repoints linked records to the target line and deletes the source line.
 * Source documents are saved first and the target last, while corporation-specific branches
 * rewrite Remark_, partly from MakeListB remarks read by searchMakelistb.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.pur.entity.PurLogType;
import site.diteng.common.pur.services.PurLog;
import site.diteng.common.sign.TradeServices;

public class SupDetail extends Handle {
    /**
     * Queue of documents to merge: execute removes index 0 and uses it as the target, so the list
     * is changed by each call and the rest are sources.
     */
    List<MergeDADetail> detailList = new ArrayList<>();
    /**
     * Option flags for execute; only MergeTBNotMergeNum is read, so callers fill it through
     * getHeadIn before calling execute.
     */
    DataRow headIn = new DataRow();

    /**
     * Must run before execute, because getCorpNo, logging and all queries depend on the copied
     * session.
     */
    public void init(IHandle handle) {
        setSession(handle.getSession());
    }

    public void addMergeDADetail(MergeDADetail detail) {
        detailList.add(detail);
    }

    public DataRow getHeadIn() {
        return headIn;

    }

    public String execute() throws DataException {
        // 若无主单件，则不予更改
        if (detailList.size() == 0)
            throw new WorkingException(Lang.as("调用错误, 单号列表不应为空"));

        // 222019 客户定制: 若合并到的单据不是由采购计划请购单据生成，则不能合并到此单上
        if ("222019".equals(this.getCorpNo())) {
            // Checks the queue before the target is removed, so the target is checked too; the
            // loop stops at the first document whose current TBNo_ lacks the DB prefix, so DB
            // documents queued after it are not checked.
            for (MergeDADetail detail : detailList) {
                String sour = detail.getTranB().getString("TBNo_");
                if (sour.startsWith(TBType.DB.name())) {
                    if (!detail.getTranH().getBoolean("MakeToDA_")) {
                        throw new WorkingException(
                                String.format(Lang.as("存在单号%s不是按采购计划生成，不允许合并"), detail.getTranB().getString("TBNo_")));
                    }
                } else {
                    break;
                }
            }
        }

        // 获取当前表数据
        MergeDADetail einfo = detailList.remove(0);
        MysqlQuery cdsTargetB = einfo.getTranB();
        MysqlQuery cdsTargetH = einfo.getTranH();

        // 222019 客户定制: 目标单据明细备注追加管理编号及生产数量
        if ("222019".equals(this.getCorpNo())) {
            // Adds the second '/' segment of the target head's ManageNo_ plus a make quantity to
            // each target line, unless Remark_ already contains that segment; for example
            // ManageNo_ "A/B12" with a MakeListB remark "x`5" adds "B12,数量:5.0".
            String manage = cdsTargetH.getString("ManageNo_");
            String makeNo = cdsTargetH.getString("MakeNo_");
            if (!Utils.isEmpty(manage)) {
                cdsTargetB.first();
                while (cdsTargetB.fetch()) {
                    String partCode = cdsTargetB.getString("PartCode_");
                    double makeNum = 0;
                    MysqlQuery mq = this.searchMakelistb(makeNo, partCode);
                    if (!mq.eof()) {
                        if (!Utils.isEmpty(mq.getString("Remark_"))) {
                            String[] arr = mq.getString("Remark_").split("`");
                            if (arr.length > 1) {
                                // The quantity is the second backtick-separated field of the
                                // MakeListB remark; parseDouble throws if that field is not
                                // numeric.
                                makeNum = Double.parseDouble(arr[1]);
                            }
                        }
                    }
                    String[] split = manage.split("/");
                    if (split.length > 1) {
                        String remark = String.format(Lang.as("%s,数量:%s"), split[1], makeNum);
                        if (!cdsTargetB.getString("Remark_").contains(split[1])) {
                            cdsTargetB.edit();
                            remark = cdsTargetB.getString("Remark_") + remark;
                            // Remark_ is held to 200 characters by cutting it with Utils.copy and
                            // appending "...".
                            if (remark.length() > 200) {
                                cdsTargetB.setValue("Remark_", Utils.copy(remark, 1, 197) + "...");
                            } else {
                                cdsTargetB.setValue("Remark_", remark);
                            }
                            cdsTargetB.post();
                        }
                    }
                }
            }
        }

        // 合并单据但不合并数量时，仅累加管理编号相同的明细
        boolean mergeTBNotMergeNum = this.headIn.getBoolean("MergeTBNotMergeNum");
        String cdsTargetHManageNo = cdsTargetH.getString("ManageNo_");
        // Stamps existing target lines that have no ODManageNo_ with the target head's manage
        // number, so locate can compare manage numbers on them too.
        if (mergeTBNotMergeNum) {
            cdsTargetB.first();
            while (cdsTargetB.fetch()) {
                // 若无原单管理编号则记录下
                if (!cdsTargetB.current().hasValue("ODManageNo_")) {
                    cdsTargetB.edit();
                    cdsTargetB.setValue("ODManageNo_", cdsTargetHManageNo);
                    cdsTargetB.post();
                }
            }
        }

        // 按主单逐行删除明细资料，并添加到合并后的主单明细上
        PurLog purLog = SpringBean.get(PurLog.class);
        for (MergeDADetail detail : detailList) {
            MysqlQuery tranH = detail.getTranH();
            detail.getTranB().first();
            // 按明细更改为主单的单号
            for (DataRow rs : detail.getItems()) {
                String partCode = rs.getString("PartCode_");
                String tbNo = rs.getString("TBNo_");
                String it = rs.getString("It_");

                // 记录采购单日志
                if (rs.getString("TBNo_").startsWith(TBType.DB.name())) {
                    purLog.savePurLog(this, PurLogType.委外采购审核, tbNo, rs.getString("PartCode_"), rs.getDouble("Num_"), 0,
                            String.format(Lang.as("合并委外采购明细后删除 %s-%s 委外采购明细"), tbNo, it));
                } else {
                    purLog.savePurLog(this, PurLogType.请购审核, tbNo, rs.getString("PartCode_"), rs.getDouble("Num_"), 0,
                            String.format(Lang.as("合并采购明细后删除 %s-%s 采购明细"), tbNo, it));
                }

                ServiceSign sign;
                // 检查目标单是否存在相同料号，如果存在累加数量将原始单据删除
                boolean flag = this.locate(cdsTargetB, partCode, rs.getDouble("SpareNum_") > 0,
                        mergeTBNotMergeNum, tranH.getString("ManageNo_"));
                if (flag) {
                    cdsTargetB.edit();
                    cdsTargetB.setValue("Num_", cdsTargetB.getDouble("Num_") + rs.getDouble("Num_"));
                    cdsTargetB.setValue("SpareNum_", cdsTargetB.getDouble("SpareNum_") + rs.getDouble("SpareNum_"));
                    cdsTargetB.setValue("Num1_", cdsTargetB.getDouble("Num1_") + rs.getDouble("Num1_"));
                    cdsTargetB.setValue("OriAmount_", cdsTargetB.getDouble("OriAmount_") + rs.getDouble("OriAmount_"));
                    cdsTargetB.setValue("BoxOriAmount_",
                            cdsTargetB.getDouble("BoxOriAmount_") + rs.getDouble("BoxOriAmount_"));
                } else {
                    // Copies every field, then moves the line under the target's TBNo_ and numbers
                    // it by the new row count; for example, a target with 3 lines gets It_ 4.
                    cdsTargetB.append();
                    cdsTargetB.copyRecord(rs, new String[] {});
                    cdsTargetB.setValue("TBNo_", einfo.getTranH().getString("TBNo_"));
                    cdsTargetB.setValue("It_", cdsTargetB.size());
                    // Records the source head's manage number so later sources with the same
                    // manage number add into this line instead of appending.
                    if (mergeTBNotMergeNum) {
                        cdsTargetB.setValue("ODManageNo_", tranH.getString("ManageNo_"));
                    }
                }

                // 222019 客户定制: 明细继承主单备注
                if ("222019".equals(this.getCorpNo())) {
                    // 合并备注
                    StringBuilder remark = new StringBuilder();
                    // 合并目标单据备注资料
                    String remarkTemp = cdsTargetB.getString("Remark_");
                    if (!Utils.isEmpty(remarkTemp)) {
                        remark.append(remarkTemp).append("/");
                    }
                    // 合并目前明细资料
                    String remarkItem = rs.getString("Remark_");
                    if (!Utils.isEmpty(remarkItem)) {
                        remark.append(remarkItem).append("/");
                    }
                    // 有管理编号时追加生产数量信息
                    String manageNo = detail.getTranH().getString("ManageNo_");
                    if (!Utils.isEmpty(manageNo)) {
                        String makeNo = detail.getTranH().getString("MakeNo_");
                        double makeNum = 0;
                        MysqlQuery mq = this.searchMakelistb(makeNo, partCode);
                        if (!mq.eof()) {
                            if (!Utils.isEmpty(mq.getString("Remark_"))) {
                                String[] arr = mq.getString("Remark_").split("`");
                                if (arr.length > 1) {
                                    makeNum = Double.parseDouble(arr[1]);
                                }
                            }
                        }
                        String[] split = manageNo.split("/");
                        if (split.length > 1) {
                            String remarkFormat = String.format(Lang.as("%s,数量:%s"), split[1], makeNum);
                            if (!remark.toString().contains(remarkFormat)) {
                                remark.append(remarkFormat);
                            }
                        }
                    }
                    // Over 200 characters, each '/' segment is cut to the text before its first
                    // comma, which drops the quantity part; for example "R1/B12,数量:5.0" becomes
                    // "R1/B12/".
                    if (remark.length() > 200) {
                        StringBuilder remark1 = new StringBuilder();
                        String[] splitRemark = remark.toString().split("/");
                        for (String sRemark : splitRemark) {
                            String[] arr = sRemark.split(",");
                            if (arr.length > 0) {
                                remark1.append(arr[0]).append("/");
                            }
                        }
                        if (remark1.length() > 200) {
                            cdsTargetB.setValue("Remark_", Utils.copy(remark1.toString(), 1, 197) + "...");
                        } else {
                            cdsTargetB.setValue("Remark_", remark1.toString());
                        }
                    } else {
                        cdsTargetB.setValue("Remark_", remark.toString());
                    }
                } else if (!"204017".equals(this.getCorpNo()) && !"204020".equals(this.getCorpNo())
                        && !Utils.isEmpty(detail.getTranH().getString("ManageNo_"))) {
                    // All other corporations except 204017 and 204020 append ",<ManageNo_>"; an
                    // empty target remark therefore yields a leading comma.
                    String remark = cdsTargetB.getString("Remark_") + "," + detail.getTranH().getString("ManageNo_");
                    if (remark.length() > 200) {
                        cdsTargetB.setValue("Remark_", Utils.copy(remark, 1, 197) + "...");
                    } else {
                        cdsTargetB.setValue("Remark_", remark);
                    }
                }

                // One post covers both the edited and the appended row, and any remark changes
                // made above.
                cdsTargetB.post();

                // 将关联单据指向合并后的目标明细
                sign = TradeServices.SvrTranFA.changeObjNo.callLocal(this,
                        DataRow.of("TBNo_", rs.getString("TBNo_"), "It_", rs.getInt("It_"), "TargetTBNo_",
                                cdsTargetB.getString("TBNo_"), "TargetIt_", cdsTargetB.getInt("It_")));
                DataValidateException.stopRun(sign.message(), sign.isFail());
                MysqlQuery dsTranB = detail.getTranB();
                // Deletes the source row by its original It_; if it is not found, nothing is
                // deleted.
                if (dsTranB.locate("It_", it)) {
                    dsTranB.delete();
                }
            }
            // Each source is saved after all its items are moved, and the target is saved only
            // after every source.
            detail.save();
        }
        einfo.save();
        // 合并单据但不合并数量时，按料品分类、品名、规格重新排序
        if (mergeTBNotMergeNum) {
            // When lines are kept apart by manage number, the target is resorted by class,
            // description and specification.
            ServiceSign svr = TradeServices.TAppTranDA.partDescSpecSort.callLocal(this,
                    DataRow.of("TBNo_", cdsTargetH.getString("TBNo_"), "sortFields",
                            "Class1_,Class2_,Class3_,Desc_,Spec_"));
            DataValidateException.stopRun(svr.message(), svr.isFail());
        }
        // Returns the target's number, which is also the number now carried by every merged line.
        return einfo.getTranH().getString("TBNo_");
    }

    /*
     * 定位料号相同且备品属性一致的明细，不合并数量时还需管理编号一致
     * */
    private boolean locate(MysqlQuery ds, String partCode, boolean isSpare, boolean mergeTBNotMergeNum,
                           String tranHManageNo) {
        // Scans from the first row and returns on the first match, leaving the cursor there;
        // without a match the cursor ends past the last row.
        ds.first();
        while (ds.fetch()) {
            boolean tmp = ds.getDouble("SpareNum_") > 0;
            if (ds.getString("PartCode_").equals(partCode) && tmp == isSpare) {
                if (!mergeTBNotMergeNum) {
                    return true;
                } else {
                    // Without quantity merging, the part code and spare flag must match and the
                    // line's ODManageNo_ must also equal the source head's manage number.
                    if (ds.getString("ODManageNo_").equals(tranHManageNo)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Read-only lookup of MakeListB rows for this corporation by order number and part code;
     * callers only read the first row.
     */
    private MysqlQuery searchMakelistb(String makeNo, String partCode) {
        MysqlQuery mq = new MysqlQuery(this);
        mq.add("select OrdNo_,PartCode_,Remark_ from %s", "MakeListB");
        mq.addWhere().eq("CorpNo_", this.getCorpNo()).eq("OrdNo_", makeNo).eq("PartCode_", partCode).build();
        mq.openReadonly();
        return mq;
    }
}
