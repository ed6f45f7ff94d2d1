package site.diteng.common.admin.other.mall;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.other.mall.diaoyou.SytenixMall;
import site.diteng.common.admin.other.mall.diaoyou.SytenixMall.CMallUrlEnum;

/** A mall user's order (MO) as the mall keeps it: the shipment of the order is sent back to the mall. */
public class SytenixMallUserOrder {
    private final IHandle handle;

    public SytenixMallUserOrder(IHandle handle) {
        this.handle = handle;
    }

    /** Tells the mall the logistics company and tracking number of order manageNo; finish: the sale is confirmed. */
    public void syncMallShop(String manageNo, String logistics, String fastMail, boolean finish) {
        // Nothing is sent when the mall is not open for the corp. The mall's answer is dropped,
        // and the field names are the ones the mall reads.
        SytenixMall.post(handle.getCorpNo(), CMallUrlEnum.订单发货, DataRow.of("TBNo_", manageNo, "Logistics_", logistics,
                "FastMail_", fastMail, "Finish_", finish, "UserCode_", handle.getUserCode()));
    }
}
