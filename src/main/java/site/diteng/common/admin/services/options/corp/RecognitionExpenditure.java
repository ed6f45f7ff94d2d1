package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.CorpOption;

/** When purchases become expenditure; the value is the ordinal of ExpenditureEnum. */
@Component
public class RecognitionExpenditure extends CorpOption {

    /**
     * Stored as the ordinal, "0" by default, so the order of the constants must stay as is.
     */
    public enum ExpenditureEnum {
        进货即确认支出,
        付款才确认支出
    }

    @Override
    public String getTitle() {
        return "支出确认方式";
    }

    @Override
    public String getDefault() {
        return "0";
    }
}
