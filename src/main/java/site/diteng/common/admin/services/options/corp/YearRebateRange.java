package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.CorpOption;

/** The year-month range (yyyyMM-yyyyMM) the yearly customer rebate is computed over. */
@Component
public class YearRebateRange extends CorpOption {

    /**
     * Text value only, with no accessor; the yyyyMM-yyyyMM form is not checked here.
     */
    @Override
    public String getTitle() {
        return "客户年度返点统计年月范围";
    }
}
