package site.diteng.common.accounting.utils;

import cn.cerc.db.core.FastDate;
import cn.cerc.ui.core.UrlRecord;

/**
 * Links of the accounting pages.
 */
public class FinanceTools2 {

    /** The page listing the source documents of vouchers for the document tbNo of type tb. */
    public static UrlRecord FrmSourceRecordsUrl(String tb, String tbNo, FastDate dateFrom, FastDate dateTo) {
        return new UrlRecord().setName("生成会计凭证").setSite("FrmSourceRecords").putParam("tb", tb)
                .putParam("tbNo", tbNo).putParam("dateFrom", dateFrom.getDate()).putParam("dateTo", dateTo.getDate());
    }
}
