package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.CorpOption;

/** When sales become income; the value is the ordinal of IncomeEnum. */
@Component
public class RecognitionIncome extends CorpOption {

    /**
     * Stored as the ordinal, "0" by default, so constant order must stay as is.
     */
    public enum IncomeEnum {
        销售即确认收入,
        收款才确认收入
    }

    @Override
    public String getTitle() {
        return "收入确认方式";
    }

    @Override
    public String getDefault() {
        return "0";
    }
}
