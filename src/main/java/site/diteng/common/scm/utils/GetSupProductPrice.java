package site.diteng.common.scm.utils;

import java.util.HashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** Purchase prices of products from one supplier: prepare the codes, then ask of(code) for its price chain. */
public class GetSupProductPrice {
    private final IHandle handle;
    private final String supCode;
    private final Map<String, DataRow> parts = new HashMap<>();
    private String cdNo = "";

    public GetSupProductPrice(IHandle handle, String supCode) {
        this.handle = handle;
        this.supCode = supCode;
    }

    /** The supplier contract the prices come from first. */
    public GetSupProductPrice setCdNo(String cdNo) {
        this.cdNo = cdNo == null ? "" : cdNo;
        return this;
    }

    public void prepare(String partCode) {
        parts.computeIfAbsent(partCode, code -> {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select Code_,InUP_ from %s", "PartInfo");
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
            query.openReadonly();
            return query.eof() ? new DataRow() : query.current();
        });
    }

    /** The price chain of a product (DataValidateException when the code is empty). */
    public SupProductPrice of(String partCode) throws cn.cerc.mis.core.DataValidateException {
        cn.cerc.mis.core.DataValidateException.stopRun("商品编号不允许为空！", partCode == null || "".equals(partCode));
        prepare(partCode);
        return new SupProductPrice(handle, supCode, partCode, parts.get(partCode), cdNo);
    }
}
