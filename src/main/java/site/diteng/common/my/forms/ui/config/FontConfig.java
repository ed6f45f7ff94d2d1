package site.diteng.common.my.forms.ui.config;

import cn.cerc.db.core.ServerConfig;

/** The font files the print layouts embed. */
public class FontConfig {

    /**
     * The Alibaba PuHuiTi TrueType font (file or class-path resource), setting font.Alibaba_PuHuiTi; the font
     * file itself is not part of this program and has to be installed where the setting points.
     */
    public static String Alibaba_PuHuiTi() {
        // The setting wins. When it is absent, fonts/Alibaba-PuHuiTi-Regular.ttf is returned.
        return ServerConfig.getProperty("font.Alibaba_PuHuiTi", "fonts/Alibaba-PuHuiTi-Regular.ttf");
    }
}
