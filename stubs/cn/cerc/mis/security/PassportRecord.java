// Stand-in for the framework's passport (cn.cerc.mis.security.PassportRecord): which operations the
// signed-in user may do under one permission code, as granted by SecurityPolice.
package cn.cerc.mis.security;

import cn.cerc.db.core.IHandle;

public class PassportRecord {
    private final IHandle handle;
    private final String permission;

    public PassportRecord(IHandle handle, String permission) {
        this.handle = handle;
        this.permission = permission;
    }

    private boolean allow(String operator) {
        return SecurityPolice.check(handle, permission, operator);
    }

    public boolean isAppend() {
        return allow("insert");
    }

    public boolean isModify() {
        return allow("update");
    }

    public boolean isFinish() {
        return allow("finish");
    }

    public boolean isCancel() {
        return allow("cancel");
    }

    public boolean isRecycle() {
        return allow("nullify");
    }

    public boolean isExecute() {
        return allow("execute");
    }

    public boolean isOutput() {
        return allow("output");
    }

    public boolean isPrint() {
        return allow("print");
    }
}
