package com.sytenix.stock.forms.lotNo;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.pdm.other.PartNotFindException;

/**
 * Lot numbers of the lines of a purchase receipt.
 */
@Component
@Scope("prototype")
public class LotNo_AB {

    /** Whether the product is managed by lot (PartInfo.UseLotNo_); PartNotFindException when unknown. */
    public boolean isUseLotNo(IHandle handle, String partCode) throws PartNotFindException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select UseLotNo_ from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        query.openReadonly();
        if (query.eof())
            throw new PartNotFindException(partCode);
        return query.getBoolean("UseLotNo_");
    }
}
