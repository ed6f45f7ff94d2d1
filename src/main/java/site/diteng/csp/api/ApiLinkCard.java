package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/** The link card between a customer corp and a supplier corp on the platform. */
public interface ApiLinkCard {

    /**
     * The cards in force between supplier SupCorpNo_ and customer CusCorpNo_, ordered by CardNo_.
     */
    DataSet getLinkCard(IHandle handle, DataRow headIn);

    /** The links where SupCorpNo_ is the supplier: rows with CusCode_ and DownCusCode_. */
    DataSet getLinkBySupCode(IHandle handle, DataRow headIn);
}
