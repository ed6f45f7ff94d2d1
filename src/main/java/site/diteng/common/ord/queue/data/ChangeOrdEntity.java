package site.diteng.common.ord.queue.data;

import cn.cerc.mis.queue.CustomMessageData;

/** A change of the number of open sales orders (+1 confirmed, -1 closed or withdrawn). */
public class ChangeOrdEntity extends CustomMessageData {
    /**
     * A double, though the changes are whole steps of +1 or -1.
     */
    private double num;

    public double getNum() {
        return num;
    }

    public ChangeOrdEntity setNum(double num) {
        this.num = num;
        return this;
    }
}
