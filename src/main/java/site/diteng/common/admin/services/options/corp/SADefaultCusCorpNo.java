package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.CorpOption;

/** The customer corp that store sales (SA) are made out to by default; empty: the sales service decides. */
@Component
public class SADefaultCusCorpNo extends CorpOption {

    /**
     * There is no accessor or default here. An unset corp reads as empty text.
     */
    @Override
    public String getTitle() {
        return "门店销售默认客户公司别";
    }
}
