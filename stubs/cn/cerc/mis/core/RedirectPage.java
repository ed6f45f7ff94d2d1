// Stand-in for the framework's redirect page (cn.cerc.mis.core.RedirectPage): sends the browser to another
// form ("FrmX", "FrmX.method", or a full URL) with query parameters.
package cn.cerc.mis.core;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class RedirectPage implements IPage {
    public static final String PREFIX = "redirect:";
    private final IForm form;
    private String url;
    private final Map<String, String> params = new LinkedHashMap<>();

    public RedirectPage(IForm form) {
        this.form = form;
    }

    public RedirectPage(IForm form, String url) {
        this.form = form;
        this.url = url;
    }

    @Override
    public IForm getForm() {
        return form;
    }

    public String getUrl() {
        return url;
    }

    public RedirectPage setUrl(String url) {
        this.url = url;
        return this;
    }

    public RedirectPage put(String key, Object value) {
        params.put(key, value == null ? "" : value.toString());
        return this;
    }

    @Override
    public String execute() {
        StringBuilder sb = new StringBuilder(url == null ? "" : url);
        boolean first = !sb.toString().contains("?");
        for (Map.Entry<String, String> item : params.entrySet()) {
            sb.append(first ? "?" : "&");
            first = false;
            sb.append(URLEncoder.encode(item.getKey(), StandardCharsets.UTF_8)).append("=")
                    .append(URLEncoder.encode(item.getValue(), StandardCharsets.UTF_8));
        }
        return PREFIX + sb;
    }
}
