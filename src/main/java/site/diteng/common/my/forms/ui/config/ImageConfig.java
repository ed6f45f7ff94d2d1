/*
 * Maps each image to the address that pages or print layouts load it from. Every public method
 * passes its own name to the one private helper, which adds the /images/ root and the .png
 * extension. Names starting with Report_ are instead resolved on the class path and returned as
 * the resource's full URL text; all other names stay a server-relative path. The bean holds no
 * state beyond the constant root, so its methods can be called in any order.
 */
package site.diteng.common.my.forms.ui.config;

import org.springframework.stereotype.Component;

/**
 * The addresses of the images the pages and print layouts use, one method per image. The images are
 * the program's resources under images/ (blank placeholders), which this server serves at /images/;
 * the print layouts (Report_*) open theirs themselves, so they get the resource's own address.
 */
@Component
public class ImageConfig {
    /**
     * Both slashes matter. The leading one makes getResource look from the class-path root rather
     * than from this class's package, and the trailing one separates the root from the name.
     */
    private static final String ROOT = "/images/";

    private String image(String name) {
        // For example, name CLIP gives /images/CLIP.png.
        String path = ROOT + name + ".png";
        // Report_DMR becomes the URL text of /images/Report_DMR.png on the class path (a file: or
        // jar: URL, depending on how the program is packaged), so a layout can open it directly.
        // CLIP stays /images/CLIP.png for the browser to fetch from this server.
        return name.startsWith("Report_") ? getClass().getResource(path).toString() : path;
    }

    /**
     * Returns /images/ALL_OUT.png, a path the browser resolves against this server.
     */
    public String ALL_OUT() {
        return image("ALL_OUT");
    }

    public String BLOCK301_LEFT() {
        return image("BLOCK301_LEFT");
    }

    public String CLIP() {
        return image("CLIP");
    }

    public String COPY() {
        return image("COPY");
    }

    public String CardGroup10() {
        return image("CardGroup10");
    }

    public String CardGroup12() {
        return image("CardGroup12");
    }

    public String CardGroup16() {
        return image("CardGroup16");
    }

    public String CardGroup17() {
        return image("CardGroup17");
    }

    public String CardGroup3() {
        return image("CardGroup3");
    }

    public String CardGroup4() {
        return image("CardGroup4");
    }

    public String CardGroup7() {
        return image("CardGroup7");
    }

    public String DATE_ICON() {
        return image("DATE_ICON");
    }

    public String DOWN() {
        return image("DOWN");
    }

    public String FLOWER() {
        return image("FLOWER");
    }

    public String GRASS() {
        return image("GRASS");
    }

    public String Icon_TemplateConfig() {
        return image("Icon_TemplateConfig");
    }

    public String LINK_BOTH() {
        return image("LINK_BOTH");
    }

    public String MOON() {
        return image("MOON");
    }

    public String PASTE() {
        return image("PASTE");
    }

    public String PRINT() {
        return image("PRINT");
    }

    public String PurSearchPassword() {
        return image("PurSearchPassword");
    }

    public String PurSuccess() {
        return image("PurSuccess");
    }

    public String PurSuccessBg() {
        return image("PurSuccessBg");
    }

    /**
     * Starts with Report_, so this returns a class-path URL rather than an /images/ path.
     */
    public String Report_171005_Sign() {
        return image("Report_171005_Sign");
    }

    public String Report_204001_Logo() {
        return image("Report_204001_Logo");
    }

    public String Report_204017_Logo() {
        return image("Report_204017_Logo");
    }

    public String Report_204019_Logo() {
        return image("Report_204019_Logo");
    }

    public String Report_212017_Logo() {
        return image("Report_212017_Logo");
    }

    public String Report_214001_Logo() {
        return image("Report_214001_Logo");
    }

    public String Report_214009_Logo() {
        return image("Report_214009_Logo");
    }

    public String Report_214011_Logo() {
        return image("Report_214011_Logo");
    }

    /**
     * Report_DMR carries no number in its name but still takes the class-path branch, as only the
     * Report_ prefix is tested.
     */
    public String Report_DMR() {
        return image("Report_DMR");
    }

    public String Report_creatJobOrder() {
        return image("Report_creatJobOrder");
    }

    public String Report_icode_172005() {
        return image("Report_icode_172005");
    }

    public String Report_icon_R() {
        return image("Report_icon_R");
    }

    public String Report_silverAngel() {
        return image("Report_silverAngel");
    }

    public String SEARCH_ICON() {
        return image("SEARCH_ICON");
    }

    public String STAR() {
        return image("STAR");
    }

    public String SUN() {
        return image("SUN");
    }

    public String SURE_RECEIVE() {
        return image("SURE_RECEIVE");
    }

    public String TAOBAO() {
        return image("TAOBAO");
    }

    public String UP() {
        return image("UP");
    }

    public String WAIT_ACCEPT() {
        return image("WAIT_ACCEPT");
    }

    public String ZENG() {
        return image("ZENG");
    }

    public String block301_rightIcon() {
        return image("block301_rightIcon");
    }

    public String image_lock() {
        return image("image_lock");
    }

    public String oc_wangwang() {
        return image("oc_wangwang");
    }

    public String shopping_Empty() {
        return image("shopping_Empty");
    }

    public String tickBC() {
        return image("tickBC");
    }

    public String workFlowHistoryIcon() {
        return image("workFlowHistoryIcon");
    }

    /** The address of a thumbnail of the image at most width pixels wide (images here are served as they are). */
    public String getAliOSSLitimg(String url, int width) {
        // The url comes back unchanged whatever the width is, so callers get the full image.
        return url;
    }
}
