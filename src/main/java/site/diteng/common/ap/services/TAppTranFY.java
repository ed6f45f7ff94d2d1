/*
 * Creates fee documents and moves them between statuses, keeping a head in APDeptH and its lines
 * in APDeptB under one TBNo_. append() writes the lines first, summing their amounts into the
 * head's OriAmount_, then posts the head, all in one transaction. update_status() loads head and
 * lines and hands them to changeStatus(), which checks the allowed transition and sets the head's
 * Status_ and the Final_ flag on the head and every line together.
 */
package site.diteng.common.ap.services;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.utils.BuildTBNo;

/** Fee documents owed to a customer or shop (APDeptH/APDeptB): fees (RA), rebates (RB). */
@Component
@Scope("prototype")
@Description("费用单")
public class TAppTranFY extends CustomService {

    /** A new draft fee document of type TB_ from the head and lines given; answers its TBNo_. */
    public boolean append() throws DataException {
        DataSet dataIn = dataIn();
        DataRow headIn = dataIn.head();
        String msg = Lang.as("单身记录为空，不允许保存！");
        DataValidateException.stopRun(msg, dataIn.eof());
        // TB_ must name a TBType constant or valueOf throws; without TB_ the type is FY.
        TBType tb = headIn.hasValue("TB_") ? TBType.valueOf(headIn.getString("TB_")) : TBType.FY;
        try (Transaction tx = new Transaction(this)) {
            String tbNo = BuildTBNo.CreateOfTB(this, tb);
            MysqlQuery cdsTranH = open("APDeptH", tbNo);
            cdsTranH.append();
            cdsTranH.setValue("CorpNo_", getCorpNo());
            cdsTranH.setValue("TB_", tb.name());
            cdsTranH.setValue("TBNo_", tbNo);
            cdsTranH.setValue("TBDate_", headIn.hasValue("TBDate_") ? headIn.getFastDate("TBDate_") : new FastDate());
            // Optional head fields are copied only when present, leaving the others unset.
            for (String field : new String[] { "DueDate_", "DeptCode_", "SalesCode_", "AccCode_", "AccName_",
                    "Currency_", "ExRate_", "IsBE_", "ODNo_", "ManageNo_", "Remark_" }) {
                if (headIn.hasValue(field))
                    cdsTranH.setValue(field, headIn.getValue(field));
            }
            // New documents start as drafts with Final_ false, the only state changeStatus lets
            // become effective.
            cdsTranH.setValue("Status_", TBStatusEnum.未生效.ordinal());
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("AppUser_", getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());

            MysqlQuery cdsTranB = open("APDeptB", tbNo);
            double total = 0;
            // Rewinds dataIn so every line is walked from the first.
            dataIn.first();
            while (dataIn.fetch()) {
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                // A positive It_ from the input is kept; otherwise the line takes its position in
                // cdsTranB. Duplicate input It_ values are written as given.
                cdsTranB.setValue("It_", dataIn.getInt("It_") > 0 ? dataIn.getInt("It_") : cdsTranB.recNo());
                cdsTranB.setValue("OriAmount_", dataIn.getDouble("OriAmount_"));
                cdsTranB.setValue("Subject_", dataIn.getString("Subject_"));
                cdsTranB.setValue("Final_", false);
                cdsTranB.post();
                total += dataIn.getDouble("OriAmount_");
            }
            // The head is posted after the lines so its OriAmount_ is their total.
            cdsTranH.setValue("OriAmount_", total);
            cdsTranH.post();
            tx.commit();
            dataOut().head().setValue("TBNo_", tbNo).setValue("TB_", tb.name());
            return true;
        }
    }

    /** Sets the fee document TBNo_ to Status_: effective from draft, draft from effective, void from draft. */
    public boolean update_status() throws DataException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String msg = Lang.as("调用错误，单号不允许为空！");
        // Only an empty string stops here; other values go on to the lookup.
        DataValidateException.stopRun(msg, "".equals(tbNo));
        TBStatusEnum status = headIn.getEnum("Status_", TBStatusEnum.class);
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = open("APDeptH", tbNo);
            // An unknown number ends the run before any change.
            if (cdsTranH.eof())
                throw new TBNoNotFindException(tbNo);
            // Lines are loaded with the head so their Final_ flags change in the same transaction.
            changeStatus(cdsTranH, open("APDeptB", tbNo), status, getUserCode());
            tx.commit();
            return true;
        }
    }

    private MysqlQuery open(String table, String tbNo) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", table);
        // Rows are filtered by company and number and opened for editing, not read-only.
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        query.open();
        return query;
    }

    /**
     * Moves a document head and its lines to status: 已生效 only from 未生效, 未生效 only from 已生效,
     * 已作废 only from 未生效 (shared with the receipts of TAppTranAR).
     */
    public static void changeStatus(MysqlQuery cdsTranH, MysqlQuery cdsTranB, TBStatusEnum status, String userCode)
            throws DataValidateException {
        int current = cdsTranH.getInt("Status_");
        String tbNo = cdsTranH.getString("TBNo_");
        // Allowed moves: 未生效 to 已生效, 已生效 back to 未生效, 未生效 to 已作废; any other target status is
        // refused. Example: voiding an effective document stops, as it must first be set back to
        // draft.
        if (status == TBStatusEnum.已生效)
            DataValidateException.stopRun(String.format(Lang.as("单据 %s 不是草稿状态，不允许生效！"), tbNo),
                    current != TBStatusEnum.未生效.ordinal());
        else if (status == TBStatusEnum.未生效)
            DataValidateException.stopRun(String.format(Lang.as("单据 %s 不是生效状态，不允许撤销！"), tbNo),
                    current != TBStatusEnum.已生效.ordinal());
        else if (status == TBStatusEnum.已作废)
            DataValidateException.stopRun(String.format(Lang.as("单据 %s 不是草稿状态，不允许作废！"), tbNo),
                    current != TBStatusEnum.未生效.ordinal());
        else
            throw new DataValidateException(String.format(Lang.as("不支持的单据状态 %s"), status));
        // Only 已生效 sets Final_; undoing and voiding both clear it on the head and lines.
        boolean isFinal = status == TBStatusEnum.已生效;
        cdsTranH.edit();
        cdsTranH.setValue("Status_", status.ordinal());
        cdsTranH.setValue("Final_", isFinal);
        cdsTranH.setValue("UpdateUser_", userCode);
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        cdsTranB.first();
        // Every line follows the head's Final_ flag.
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", isFinal);
            cdsTranB.post();
        }
    }
}
