// Stand-in for the framework's export reference (cn.cerc.ui.page.ExportFile): the service whose
// answer is printed and the key of the dataIn kept for it.
package cn.cerc.ui.page;

public class ExportFile {
    private final String service;
    private final String key;

    public ExportFile(String service, String key) {
        this.service = service;
        this.key = key;
    }

    public String getService() {
        return service;
    }

    public String getKey() {
        return key;
    }
}
