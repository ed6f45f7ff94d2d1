package site.diteng.common.pdm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

/**
 * The service ApiCusPart, called by an upstream corp for its downstream (the corp of the handle): which
 * part of the supplier (SupPart_) matches our part (PartCode_), kept in part_sup.
 */
@Component
public class ApiCusPart implements IService {

    /** Records (or corrects) the pairing SupCode_/SupCorpNo_, PartCode_ -> SupPart_ in part_sup. */
    public DataSet appendPart_Sup(IHandle handle, DataRow headIn) throws DataValidateException {
        String supCode = headIn.getString("SupCode_");
        String partCode = headIn.getString("PartCode_");
        String supPart = headIn.getString("SupPart_");
        // Checks run before any database work; an empty field stops the call with its message.
        DataValidateException.stopRun(Lang.as("供应商代码不允许为空！"), "".equals(supCode));
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), "".equals(partCode));
        DataValidateException.stopRun(Lang.as("供应商商品编号不允许为空！"), "".equals(supPart));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "part_sup");
        // Looked up by corp, supplier and part, so there is one pairing per supplier and part, and
        // a repeat call overwrites SupPart_.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("SupCode_", supCode).eq("PartCode_", partCode).build();
        query.open();
        if (query.eof()) {
            query.append();
            query.setValue("CorpNo_", handle.getCorpNo());
            query.setValue("SupCode_", supCode);
            query.setValue("PartCode_", partCode);
        } else {
            query.edit();
        }
        // SupCorpNo_ is not checked, may be saved empty, and is rewritten on every call.
        query.setValue("SupCorpNo_", headIn.getString("SupCorpNo_"));
        query.setValue("SupPart_", supPart);
        query.post();
        return new DataSet().setOk();
    }
}
