package site.diteng.common.admin.other.mall.diaoyou.integral;

import cn.cerc.db.core.DataRow;
import site.diteng.common.admin.other.mall.diaoyou.SytenixMall;
import site.diteng.common.admin.other.mall.diaoyou.SytenixMall.CMallUrlEnum;

/**
 * The member points a retail document gives (append, when confirmed) or takes back (recycle, when
 * cancelled) in the partner mall: push sends the corp and document number to the mall.
 */
public class IntegralQueue {
    /**
     * Only these two instances exist (the constructor is private), one for each mall call.
     */
    public static final IntegralQueue append = new IntegralQueue(CMallUrlEnum.积分入账);
    public static final IntegralQueue recycle = new IntegralQueue(CMallUrlEnum.积分回收);

    private final CMallUrlEnum url;

    private IntegralQueue(CMallUrlEnum url) {
        this.url = url;
    }

    /**
     * Posts right away, nothing is queued. A closed mall or a failed post leaves no trace beyond
     * the log.
     */
    public void push(String corpNo, String tbNo) {
        SytenixMall.post(corpNo, url, DataRow.of("CorpNo_", corpNo, "TBNo_", tbNo));
    }
}
