package site.diteng.common.my.other.workflow;

import java.util.HashMap;
import java.util.Map;

/** What a document type's workflow tells about one document sent for approval (filled by initData). */
public class WorkflowData {
    /**
     * Text fields start empty, never null, so a type that sets nothing still gives usable values.
     */
    private String tb = "";
    private String tbNo = "";
    private String subject = "";
    private String remark = "";
    private boolean finish;
    private final Map<String, String> options = new HashMap<>();

    public String getTb() {
        return tb;
    }

    public void setTb(String tb) {
        this.tb = tb;
    }

    public String getTbNo() {
        return tbNo;
    }

    public void setTbNo(String tbNo) {
        this.tbNo = tbNo;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /** True when the document is already effective: no approval is started. */
    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    /** Values the schemes compare with their conditions (e.g. "amount_"). */
    public String getOption(String key) {
        // An option never set reads as "", so a scheme compares its condition with an empty value.
        return options.getOrDefault(key, "");
    }

    public void setOption(String key, String value) {
        // Setting a key again replaces its value.
        options.put(key, value);
    }
}
