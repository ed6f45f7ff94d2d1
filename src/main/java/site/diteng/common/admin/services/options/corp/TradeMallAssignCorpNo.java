package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.CorpOption;

/** The corp that delivers the web orders that no area accepts (empty: head office ships itself). */
@Component
public class TradeMallAssignCorpNo extends CorpOption {

    /**
     * Holds a corp code rather than a flag, so it has no isOn helper.
     */
    @Override
    public String getTitle() {
        return "网单指定代发帐套";
    }
}
