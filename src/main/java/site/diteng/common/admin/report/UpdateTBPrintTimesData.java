package site.diteng.common.admin.report;

import cn.cerc.mis.queue.CustomMessageData;

/** A print of one document to be counted: its corp, number and head table (with that table's column names). */
public class UpdateTBPrintTimesData extends CustomMessageData {
    private String corpNo;
    private String tbNo;
    private String table;
    private String corpNoField = "CorpNo_";
    private String tbNoField = "TBNo_";
    private String printTimesField = "PrintTimes_";

    /**
     * Leaves corp, number and table null, so validate fails until they are set.
     */
    public UpdateTBPrintTimesData() {
    }

    public UpdateTBPrintTimesData(String corpNo, String tbNo, String table) {
        this.corpNo = corpNo;
        this.tbNo = tbNo;
        this.table = table;
    }

    @Override
    public boolean validate() {
        // The corp may be "", but the number must not be.
        return corpNo != null && tbNo != null && table != null && !"".equals(tbNo);
    }

    public String getCorpNo() {
        return corpNo;
    }

    public String getTbNo() {
        return tbNo;
    }

    public String getTable() {
        return table;
    }

    public String getCorpNoField() {
        return corpNoField;
    }

    public void setCorpNoField(String corpNoField) {
        this.corpNoField = corpNoField;
    }

    public String getTbNoField() {
        return tbNoField;
    }

    /** A table whose number column is in lower case (tb_no_) names its print count print_times_ too. */
    public void setTbNoField(String tbNoField) {
        this.tbNoField = tbNoField;
        // "tb_no_" switches the count column to print_times_, while "TBNo_" keeps PrintTimes_.
        // Call setPrintTimesField after this, because this overwrites it.
        if (tbNoField.equals(tbNoField.toLowerCase()))
            this.printTimesField = "print_times_";
    }

    public String getPrintTimesField() {
        return printTimesField;
    }

    public void setPrintTimesField(String printTimesField) {
        this.printTimesField = printTimesField;
    }
}
