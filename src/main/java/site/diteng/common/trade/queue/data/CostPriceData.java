package site.diteng.common.trade.queue.data;

import cn.cerc.mis.queue.CustomMessageData;

/** A purchase receipt (AB) or sale (BC) whose cost prices are to be worked out; status: the new status. */
public class CostPriceData extends CustomMessageData {
    private String tbNo;
    private int status;

    /**
     * Both values are set only here and there are no setters, so a message never changes after
     * creation.
     */
    public CostPriceData(String tbNo, int status) {
        this.tbNo = tbNo;
        this.status = status;
    }

    public String getTbNo() {
        return tbNo;
    }

    public int getStatus() {
        return status;
    }
}
