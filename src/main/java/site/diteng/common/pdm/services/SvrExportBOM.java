package site.diteng.common.pdm.services;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

/**
 * The service SvrExportBOM: the materials needed to make makeNum of the product, from its effective bill of
 * materials (BOMB Final_, lines BOML1 of type '' or MBOM, AssNum_ per product) opened down to the materials
 * that have no BOM of their own; rows PartCode_, Desc_, Spec_, Unit_, Num_ (the same material summed).
 */
@Component
public class SvrExportBOM implements IService {
    /**
     * This limits nesting depth so that a BOM reaching itself, directly or through its materials,
     * stops with an error instead of recursing without end.
     */
    private static final int MAX_LEVEL = 20;

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        String product = headIn.getString("product");
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), "".equals(product));
        // A LinkedHashMap keeps materials in the order they were first met, and that is the output
        // order.
        Map<String, Double> items = new LinkedHashMap<>();
        expand(handle, product, headIn.getDouble("makeNum"), items, 0);
        DataSet dataOut = new DataSet();
        for (var item : items.entrySet()) {
            MysqlQuery part = new MysqlQuery(handle);
            part.add("select Desc_,Spec_,Unit_ from %s", "PartInfo");
            part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", item.getKey()).build();
            part.openReadonly();
            dataOut.append().setValue("PartCode_", item.getKey()).setValue("Desc_", part.getString("Desc_"))
                    .setValue("Spec_", part.getString("Spec_")).setValue("Unit_", part.getString("Unit_"))
                    .setValue("Num_", item.getValue());
        }
        return dataOut.setOk();
    }

    /** Adds the materials of partCode for num to items; false when partCode has no effective BOM. */
    private boolean expand(IHandle handle, String partCode, double num, Map<String, Double> items, int level)
            throws DataValidateException {
        // The product is level 0, so expansion runs through level 20 and stops at 21.
        DataValidateException.stopRun(String.format(Lang.as("商品 %s 的BOM阶层过深，请检查是否循环引用"), partCode),
                level > MAX_LEVEL);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select l1.PartCode_,l1.AssNum_ from %s b", "BOMB");
        query.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        query.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.PartCode_", partCode).eq("b.Final_", 1).build();
        query.add("and (l1.BomType_='' or l1.BomType_='%s')", "MBOM");
        query.add("order by l1.It_");
        query.openReadonly();
        // No effective BOM means the caller counts partCode as a material. A top product without
        // one gives an empty result.
        if (query.eof())
            return false;
        for (DataRow row : query) {
            String material = row.getString("PartCode_");
            // Example: makeNum 10, AssNum_ 2 of a subassembly that needs 3 screws gives 20
            // subassemblies and 60 screws.
            double need = num * row.getDouble("AssNum_");
            // A material with its own BOM is replaced by its materials and is never listed itself.
            if (!expand(handle, material, need, items, level + 1))
                items.merge(material, need, Double::sum);
        }
        return true;
    }
}
