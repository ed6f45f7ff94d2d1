/*
 * Looks up semi-finished parts on orders with ToMK_ set whose TBNo_ or ManageNo_ matches the
 * search text. It joins order head, order body and part info, and returns at most 100 rows with
 * the deepest BOM level first. Each row gets a display name PartName_ built from the part
 * description and specification.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

// 订单中的半成品查询
@Component
public class SvrWorkPlanOrdNoNum implements IService {

    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        // A missing SearchText_ stops the call before any query is built.
        DataValidateException.stopRun(Lang.as("请先输入查询条件！"), !headIn.hasValue("SearchText_"));
        MysqlQuery ds = new MysqlQuery(handle);
        ds.setMaximum(100);
        ds.add("select h.TBNo_,h.ManageNo_,b.PartCode_,b.MakeNum_,p.Desc_,p.Spec_,p.BomLevel_");
        ds.add("from %s h", "OrdH");
        ds.add("inner join %s b", "OrdB");
        ds.add("on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_");
        ds.add("inner join %s p", "PartInfo");
        ds.add("on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_");

        // The company filter comes first, and the AND() chain makes the two like tests
        // alternatives. ToMK_ must also be true and BomLevel_ above 0, which the code treats as
        // semi-finished.
        SqlWhere where = ds.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        // 查询语句
        String searchText = headIn.getString("SearchText_");
        where.AND().like("h.TBNo_", searchText, SqlWhere.LinkOptionEnum.Right).or()
                .like("h.ManageNo_", searchText, SqlWhere.LinkOptionEnum.Right);
        where.eq("h.ToMK_", true);
        // 半成品
        where.gt("p.BomLevel_", 0);
        where.build();

        ds.add("order by p.BomLevel_ DESC");

        DataSet dataOut = ds.open().disableStorage();
        while (dataOut.fetch()) {
            // PartName_ starts as Desc_ and is replaced by "Desc_,Spec_" when a specification
            // exists, e.g. Gear with M2 gives Gear,M2.
            dataOut.setValue("PartName_", dataOut.getString("Desc_"));
            String spec = dataOut.getString("Spec_");
            if (!Utils.isEmpty(spec)) {
                dataOut.setValue("PartName_", String.format("%s,%s", dataOut.getString("Desc_"), spec));
            }
        }
        return dataOut.setOk();
    }
}
