package site.diteng.common.accounting.utils;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.corp.RecognitionExpenditure;
import site.diteng.common.admin.services.options.corp.RecognitionIncome;
import cn.cerc.ui.core.UrlRecord;

/**
 * Links of the accounting pages.
 */
public class FinanceTools2 {

    /** The page listing the source documents of vouchers for the document tbNo of type tb. */
    public static UrlRecord FrmSourceRecordsUrl(String tb, String tbNo, FastDate dateFrom, FastDate dateTo) {
        // Both dates are read with getDate(), so neither may be null.
        return new UrlRecord().setName("生成会计凭证").setSite("FrmSourceRecords").putParam("tb", tb)
                .putParam("tbNo", tbNo).putParam("dateFrom", dateFrom.getDate()).putParam("dateTo", dateTo.getDate());
    }

    /** When sales to the customer become income (the corp's setting RecognitionIncome). */
    public static RecognitionIncome.IncomeEnum getIncome(IHandle handle, String cusCode) {
        // A missing or non-numeric setting counts as 0, and the value is held to 0..1: 5 gives 1,
        // -3 gives 0.
        int value = Utils.strToIntDef(Application.getBean(RecognitionIncome.class).getValue(handle), 0);
        return RecognitionIncome.IncomeEnum.values()[Math.max(0, Math.min(value, 1))];
    }

    /** When purchases from the supplier become expenditure (the corp's setting RecognitionExpenditure). */
    public static RecognitionExpenditure.ExpenditureEnum getSupIncome(IHandle handle, String supCode) {
        // Read and held to 0..1 the same way as getIncome.
        int value = Utils.strToIntDef(Application.getBean(RecognitionExpenditure.class).getValue(handle), 0);
        return RecognitionExpenditure.ExpenditureEnum.values()[Math.max(0, Math.min(value, 1))];
    }
}
