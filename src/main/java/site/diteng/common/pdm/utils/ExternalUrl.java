package site.diteng.common.pdm.utils;

/**
 * A link to a page outside the program (e.g. a product's readme); an address without a scheme is
 * taken as http.
 */
public class ExternalUrl {
    private final String url;

    public ExternalUrl(String url) {
        this.url = url == null ? "" : url.trim();
    }

    public String getUrl() {
        if ("".equals(url) || url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*"))
            return url;
        return "http://" + url;
    }
}
