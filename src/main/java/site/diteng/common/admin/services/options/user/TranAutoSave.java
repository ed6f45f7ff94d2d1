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

    public static boolean isOn(IHandle handle) {
        return Application.getBean(TranAutoSave.class).isEnabled(handle);
    }
}
