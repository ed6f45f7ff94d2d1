package site.diteng.common.stock.queue.data;

import cn.cerc.mis.queue.CustomMessageData;

/** A product of a document whose material shortage is to be checked. */
public class CheckPartMRPData extends CustomMessageData {
    private String partCode;
    private String tbNo;

    /**
     * tbNo only labels the log line. The check runs on partCode alone.
     */
    public CheckPartMRPData(String partCode, String tbNo) {
        this.partCode = partCode;
        this.tbNo = tbNo;
    }

    public String getPartCode() {
        return partCode;
    }

    public String getTbNo() {
        return tbNo;
    }
}
