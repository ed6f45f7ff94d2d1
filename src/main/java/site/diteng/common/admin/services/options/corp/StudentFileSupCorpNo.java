package site.diteng.common.admin.services.options.corp;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.CorpOption;

/** The upstream corp whose student files this corp reads. */
@Component
public class StudentFileSupCorpNo extends CorpOption {

    /**
     * Holds a corp code rather than an on/off flag, so it has no isOn helper.
     */
    @Override
    public String getTitle() {
        return "学生档案互联上游帐套";
    }
}
