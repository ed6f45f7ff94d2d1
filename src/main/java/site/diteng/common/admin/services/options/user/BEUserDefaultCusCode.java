package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.UserOption;

/** The customer the user's retail sales (BE) are made out to by default (before the corp's default). */
@Component
public class BEUserDefaultCusCode extends UserOption {

    /**
     * Holds a customer code, not a flag, so it has no isOn helper.
     */
    @Override
    public String getTitle() {
        return "零售默认客户代码（用户）";
    }
}
