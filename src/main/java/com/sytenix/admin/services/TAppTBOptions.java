package com.sytenix.admin.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/**
 * Settings of each document type of a corp (table tb_options, one row per TB_): whether it goes through
 * an approval flow, its default department, where its lot numbers come from and whether its documents print
 * themselves. A type without a row has no flow, no default department, lot source 0 and no printing.
 */
@Component
@Scope("prototype")
public class TAppTBOptions implements IService, site.diteng.common.admin.services.TAppTBOptions {

    /**
     * The type's row, or an empty row when there is none; its getters then answer false, "" and 0,
     * which are the defaults named above.
     */
    private DataRow read(IHandle handle, String tb) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "tb_options");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", tb).build();
        query.openReadonly();
        // Only the first row is used.
        return query.eof() ? new DataRow() : query.current();
    }

    /** headIn tb: head WorkFlowEnabled_. */
    public DataSet workflowEnabled(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        // This method and getLotNoSource read the key "tb", while the others read "TB_"; a caller
        // must send the name its method reads.
        dataOut.head().setValue("WorkFlowEnabled_", read(handle, headIn.getString("tb")).getBoolean("WorkFlowEnabled_"));
        return dataOut.setOk();
    }

    /** headIn TB_ (and TBName_): head DeptCode_, the department documents of the type default to. */
    public DataSet DeptDefault(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("DeptCode_", read(handle, headIn.getString("TB_")).getString("DeptCode_"));
        return dataOut.setOk();
    }

    /** headIn tb: head LotNoSource_. */
    public DataSet getLotNoSource(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        // 0 when the type has no row.
        dataOut.head().setValue("LotNoSource_", read(handle, headIn.getString("tb")).getInt("LotNoSource_"));
        return dataOut.setOk();
    }

    /** headIn TB_: head AllowDraftPrint_, whether drafts of the type may be printed (yes without a row). */
    public DataSet GetAllowDraftPrint(IHandle handle, DataRow headIn) {
        DataRow row = read(handle, headIn.getString("TB_"));
        DataSet dataOut = new DataSet();
        // Without the field (for example, with no row) drafts are allowed; only a stored false
        // forbids them.
        dataOut.head().setValue("AllowDraftPrint_", !row.hasValue("AllowDraftPrint_") || row.getBoolean("AllowDraftPrint_"));
        return dataOut.setOk();
    }

    /**
     * headIn TB_: head the settings of the type (TB_, WorkFlowEnabled_, DeptCode_, LotNoSource_,
     * AllowDraftPrint_, AutoPrint_: whether its documents print themselves once confirmed); a type without a
     * row answers the defaults.
     */
    public DataSet Download(IHandle handle, DataRow headIn) {
        // TB_ is echoed back, so the answer names its type even when there is no row.
        String tb = headIn.getString("TB_");
        DataRow row = read(handle, tb);
        DataSet dataOut = new DataSet();
        // AllowDraftPrint_ follows the same rule as GetAllowDraftPrint; keep the two in step.
        dataOut.head().setValue("TB_", tb).setValue("WorkFlowEnabled_", row.getBoolean("WorkFlowEnabled_"))
                .setValue("DeptCode_", row.getString("DeptCode_")).setValue("LotNoSource_", row.getInt("LotNoSource_"))
                .setValue("AllowDraftPrint_", !row.hasValue("AllowDraftPrint_") || row.getBoolean("AllowDraftPrint_"))
                .setValue("AutoPrint_", row.getBoolean("AutoPrint_"));
        return dataOut.setOk();
    }
}
