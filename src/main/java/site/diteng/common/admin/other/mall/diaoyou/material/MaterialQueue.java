package site.diteng.common.admin.other.mall.diaoyou.material;

import cn.cerc.db.core.DataRow;
import site.diteng.common.admin.other.mall.diaoyou.SytenixMall;
import site.diteng.common.admin.other.mall.diaoyou.SytenixMall.CMallUrlEnum;

/**
 * The products a retail document sells, booked (append, when confirmed) or taken back (recycle,
 * when cancelled) in the partner mall: push sends the corp and document number to the mall.
 */
public class MaterialQueue {
    /**
     * Only these two instances exist (the constructor is private), one for each mall call.
     */
    public static final MaterialQueue append = new MaterialQueue(CMallUrlEnum.物料入账);
    public static final MaterialQueue recycle = new MaterialQueue(CMallUrlEnum.物料回收);

    private final CMallUrlEnum url;

    private MaterialQueue(CMallUrlEnum url) {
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
