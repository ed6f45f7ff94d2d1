package site.diteng.common.pdm.services.price;

import java.util.HashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** Sales prices of products for one customer: prepare the codes, then ask of(code) for its price chain. */
public class GetCusProductPrice {
    private final IHandle handle;
    private final String cusCode;
    private final Map<String, DataRow> parts = new HashMap<>();

    public GetCusProductPrice(IHandle handle, String cusCode, String... commonCusCodes) {
        this.handle = handle;
        this.cusCode = cusCode;
    }

    private int decimal = 4;
    private String ccNo = "";

    /** Decimal places the prices are rounded to. */
    public GetCusProductPrice setDecimal(int decimal) {
        this.decimal = decimal;
        return this;
    }

    /** The quotation contract the prices come from first. */
    public GetCusProductPrice setCcNo(String ccNo) {
        this.ccNo = ccNo == null ? "" : ccNo;
        return this;
    }

    public void prepare(String partCode) {
        parts.computeIfAbsent(partCode, code -> {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select Code_,OutUP_,OutUP2_,ListUP_,VipUP_,InUP_ from %s", "PartInfo");
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
            query.openReadonly();
            return query.eof() ? new DataRow() : query.current();
        });
    }

    /** The price chain of a product (DataValidateException when the code is empty). */
    public ProductPrice of(String partCode) throws cn.cerc.mis.core.DataValidateException,
            site.diteng.common.pdm.other.PartNotFindException, site.diteng.common.crm.other.CusNotFindException,
            site.diteng.common.admin.other.exception.WorkingException {
        cn.cerc.mis.core.DataValidateException.stopRun("商品编号不允许为空！", partCode == null || "".equals(partCode));
        prepare(partCode);
        return new ProductPrice(handle, cusCode, partCode, parts.get(partCode), ccNo);
    }
}
