package site.diteng.common.api.taobao;

/**
 * One waybill print job for the browser print client: task id, carrier code and print content.
 */
public class LogisticsBrowserPrint {
    /**
     * All fields are final and set once by the constructor, so a job never changes after it is
     * built.
     */
    private final String taskId;
    private final String logisticsCode;
    private final String content;

    public LogisticsBrowserPrint(String taskId, String logisticsCode, String content) {
        this.taskId = taskId;
        this.logisticsCode = logisticsCode;
        this.content = content;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getLogisticsCode() {
        return logisticsCode;
    }

    public String getContent() {
        return content;
    }
}
