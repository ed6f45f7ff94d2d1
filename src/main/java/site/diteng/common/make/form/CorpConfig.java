package site.diteng.common.make.form;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** Switches of a corp kept in corp_option under "CorpConfig.<name>" (on when "1", "on" or "true"). */
public class CorpConfig {

    /** Whether the corp's print layouts show the line remark in red (setting corp.pdfRemarkShowRed: corp numbers). */
    public static boolean pdfRemarkShowRed(String corpNo) {
        // The setting is a comma-separated list of corp numbers. Entries are compared whole and
        // untrimmed, so with "101, 102" corp 102 does not match, because the entry read is " 102".
        String corps = cn.cerc.db.core.ServerConfig.getProperty("corp.pdfRemarkShowRed", "");
        return java.util.Arrays.asList(corps.split(",")).contains(corpNo);
    }

    /** A new sales order takes its own number as the customer's order number (ManageNo_). */
    public static boolean createODTakeNoToManageNo(IHandle handle) {
        return flag(handle, "createODTakeNoToManageNo");
    }

    /** The remark input of the document lines is a multi-line text area. */
    public static boolean changeRemarkInputToTextArea(IHandle handle) {
        return flag(handle, "changeRemarkInputToTextArea");
    }

    /** Document lines show the product's image. */
    public static boolean showPartImage(IHandle handle) {
        return flag(handle, "showPartImage");
    }

    /** Document lines show the product's default warehouse. */
    public static boolean showPartDefaultCW(IHandle handle) {
        return flag(handle, "showPartDefaultCW");
    }

    /** The purchase progress page shows the quantity the supplier still owes (SANotFNum). */
    public static boolean purPlanShowSANotFNum(IHandle handle) {
        return flag(handle, "purPlanShowSANotFNum");
    }

    /** Printed sales orders join the line remark to the spec. */
    public static boolean printODConcatRemarkSpec(IHandle handle) {
        return flag(handle, "printODConcatRemarkSpec");
    }

    /** Printed receipts and sales show the internal purchase unit. */
    public static boolean printABBCGetPurInfo(IHandle handle) {
        return flag(handle, "printABBCGetPurInfo");
    }

    /** Users move stock only in the warehouses granted to them. */
    public static boolean enableWHAccess(IHandle handle) {
        return flag(handle, "enableWHAccess");
    }

    /** A receipt may not take in more than its purchase order. */
    public static boolean verifyABNumMoreDANum(IHandle handle) {
        return flag(handle, "verifyABNumMoreDANum");
    }

    /**
     * Reads corp_option on every call; nothing is cached here. A missing row counts as off.
     */
    private static boolean flag(IHandle handle, String name) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Value_ from %s", "corp_option");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", "CorpConfig." + name).build();
        query.openReadonly();
        String value = query.eof() ? "" : query.getString("Value_");
        // "1" must match exactly, while "on" and "true" ignore case. So "TRUE" and "On" switch the
        // option on, but "yes" leaves it off.
        return "1".equals(value) || "on".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
    }
}
