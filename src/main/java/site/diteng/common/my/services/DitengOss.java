package site.diteng.common.my.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.ServerConfig;

/**
 * The file store of the program: its host (setting oss.site, default the program's own /files).
 */
@Component
public class DitengOss {

    public String host() {
        // Without the oss.site setting, links resolve against the program's own /files path.
        return ServerConfig.getProperty("oss.site", "/files");
    }
}
