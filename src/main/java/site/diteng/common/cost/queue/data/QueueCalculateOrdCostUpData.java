package site.diteng.common.cost.queue.data;

import cn.cerc.mis.queue.CustomMessageData;

/** A sales order whose lines' cost prices are to be filled. */
public class QueueCalculateOrdCostUpData extends CustomMessageData {
    /**
     * The order number, matched against OrdB.TBNo_.
     */
    private String tb_no_;

    public String getTb_no_() {
        return tb_no_;
    }

    public QueueCalculateOrdCostUpData setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
        return this;
    }
}
