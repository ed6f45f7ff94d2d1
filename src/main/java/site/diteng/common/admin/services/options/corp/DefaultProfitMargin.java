package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.CorpOption;

/** The share of the price difference that a corp grants the corps that deliver its web orders. */
@Component
public class DefaultProfitMargin extends CorpOption {

    /**
     * There is no accessor here. The value is stored text, and "" when unset.
     */
    @Override
    public String getTitle() {
        return "网单默认分成比例";
    }
}
