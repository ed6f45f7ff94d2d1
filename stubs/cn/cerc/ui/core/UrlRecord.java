// Stand-in for the framework's link record (cn.cerc.ui.core.UrlRecord): a site (page address,
// relative to /forms/ or absolute) with named parameters and a caption.
package cn.cerc.ui.core;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlRecord {
    private String site;
    private String name;
    private String target;
    private String id;
    private boolean readonly;
    private final Map<String, String> params = new LinkedHashMap<>();

    public UrlRecord() {
    }

    public UrlRecord(String site, String name) {
        this.site = site;
        this.name = name;
    }

    private String cssStyle;

    /** The style of the link's tag. */
    public UrlRecord setCssStyle(String cssStyle) {
        this.cssStyle = cssStyle;
        return this;
    }

    public String getCssStyle() {
        return cssStyle;
    }

    /** Builds a link to site: builder(site).put(key, value)...build(). */
    public static Builder builder(String site) {
        return new Builder(site);
    }

    public static class Builder {
        private final UrlRecord url;

        public Builder(String site) {
            this.url = new UrlRecord().setSite(site);
        }

        public Builder put(String key, String value) {
            url.putParam(key, value);
            return this;
        }

        public Builder put(String key, Object value) {
            url.putParam(key, value == null ? "" : String.valueOf(value));
            return this;
        }

        public UrlRecord build() {
            return url;
        }
    }

    /** The browsing context a link opens in. */
    public enum Target {
        _blank,
        _self,
        _parent,
        _top
    }

    /** The site formatted from a pattern and values. */
    public UrlRecord setSite(String format, Object... args) {
        return setSite(String.format(format, args));
    }

    public String getSite() {
        return site;
    }

    public UrlRecord setSite(String site) {
        this.site = site;
        return this;
    }

    private String title;

    /** The hint of the link. */
    public UrlRecord setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    /** The text shown for the link (as setName). */
    public UrlRecord setText(String text) {
        return setName(text);
    }

    /** Id of the link (or button) printed for this url. */
    public UrlRecord setId(String id) {
        this.id = id;
        return this;
    }

    public String getId() {
        return id;
    }

    /** A read-only button is shown but cannot be followed. */
    public UrlRecord setReadonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public String getName() {
        return name;
    }

    public UrlRecord setName(String name) {
        this.name = name;
        return this;
    }

    public String getTarget() {
        return target;
    }

    public UrlRecord setTarget(String target) {
        this.target = target;
        return this;
    }

    public UrlRecord putParam(String key, String value) {
        params.put(key, value == null ? "" : value);
        return this;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /** The site followed by its parameters as an encoded query string. */
    public String getUrl() {
        StringBuilder sb = new StringBuilder(site == null ? "" : site);
        String sep = sb.indexOf("?") >= 0 ? "&" : "?";
        for (Map.Entry<String, String> item : params.entrySet()) {
            sb.append(sep).append(URLEncoder.encode(item.getKey(), StandardCharsets.UTF_8));
            sb.append("=").append(URLEncoder.encode(item.getValue(), StandardCharsets.UTF_8));
            sep = "&";
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getUrl();
    }
}
