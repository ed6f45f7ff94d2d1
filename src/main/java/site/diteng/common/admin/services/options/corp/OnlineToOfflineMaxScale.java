package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.CorpOption;

/** Minutes the delivering corps have to accept a web order before it moves on (empty: 240). */
@Component
public class OnlineToOfflineMaxScale extends CorpOption {

    /**
     * getDefault stays "", so an unset corp reads empty text, not 240.
     */
    @Override
    public String getTitle() {
        return "网单接单时限（分钟）";
    }
}
