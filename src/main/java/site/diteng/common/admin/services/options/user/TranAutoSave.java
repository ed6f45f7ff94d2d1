/*
 * A per-user option holding the auto-save interval; getSecond reads it as a number, and isOn
 * reports only whether it is enabled.
 */
package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import site.diteng.common.admin.services.options.UserOption;

@Component
public class TranAutoSave extends UserOption {

    @Override
    public String getTitle() {
        return "单据自动保存秒数";
    }

    /** Seconds between automatic saves of a document being edited; 0 (unset) turns them off. */
    public static int getSecond(IHandle handle) {
        String value = Application.getBean(TranAutoSave.class).getValue(handle);
        // A value that isNumeric accepts is parsed as a double and cast, which truncates toward
        // zero (30.9 gives 30); any other text gives 0.
        return cn.cerc.db.core.Utils.isNumeric(value) ? (int) Double.parseDouble(value) : 0;
    }

    public static boolean isOn(IHandle handle) {
        return Application.getBean(TranAutoSave.class).isEnabled(handle);
    }
}
