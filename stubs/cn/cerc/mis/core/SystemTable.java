// Stand-in for the framework's default system table names (the bean behind ISystemTable).
package cn.cerc.mis.core;

import org.springframework.stereotype.Component;

@Component
public class SystemTable implements ISystemTable {

    @Override
    public String getUserInfo() {
        return "userinfo";
    }
}
