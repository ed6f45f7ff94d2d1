package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.CorpOption;

/** The year-month (yyyyMM) the sales commission is calculated for. */
@Component
public class SalesCommissionYM extends CorpOption {

    /**
     * Nothing here checks the yyyyMM form. An unset corp reads empty.
     */
    @Override
    public String getTitle() {
        return "业务提成计算年月";
    }
}
