package site.diteng.common.my.forms.ui.config;

import org.springframework.stereotype.Component;

/**
 * Pages of the mobile (AUI) client that forms link to.
 */
@Component
public class AuiConfig {
    /**
     * Each value is the field's own name, so a page reads the same in code and in links.
     */
    public String FrmOEMAppend = "FrmOEMAppend";
    public String FrmOEMChange = "FrmOEMChange";
    public String TSchProductAnalysis = "TSchProductAnalysis";
}
