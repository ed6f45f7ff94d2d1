package site.diteng.common.make.utils;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * The materials of a product (its bill of materials, table BOMB: PartCode_ of the product, the material
 * in MatCode_ as PartCode_, AssNum_/BaseNum_ per unit, LoseRate_, FixedLoss_).
 */
@Component
@Scope("prototype")
public class ExtendBomImpl {
    private IHandle handle;
    private String partCode;
    private boolean fromDB = true;
    private boolean enableMakelistbByIt;

    /**
     * Call this before open(), which reads the handle and product set here.
     */
    public void init(IHandle handle, String partCode) {
        this.handle = handle;
        this.partCode = partCode;
    }

    /** Whether to read the saved expansion (true) or expand the bill now (false; both read BOMB here). */
    public void setFromDB(boolean fromDB) {
        this.fromDB = fromDB;
    }

    /**
     * Only stored. open() does not read it.
     */
    public void setEnableMakelistbByIt(boolean enableMakelistbByIt) {
        this.enableMakelistbByIt = enableMakelistbByIt;
    }

    /** The materials with Desc_, Spec_, Unit_ (the customer's own bill when it has one). */
    public DataSet open(String cusCode) {
        // cusCode does not enter the query, so every customer gets the product's BOMB rows. A
        // material missing from PartInfo is dropped by the inner join.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.MatCode_ as PartCode_,p.Desc_,p.Spec_,p.Unit_,b.AssNum_,b.BaseNum_,b.LoseRate_,b.FixedLoss_");
        query.add("from %s b inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.MatCode_", "BOMB", "PartInfo");
        query.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.PartCode_", partCode).build();
        query.openReadonly();
        return query;
    }
}
