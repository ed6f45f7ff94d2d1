/*
 * Keeps the attachments of waybills in table dpl_enclosure. authSearch lists the attachments of
 * one waybill in the order they were added. saveBatchData adds one row per record, with the corp,
 * the user and the time taken from the handle and the clock. delete removes one attachment of the
 * signed-in corp after checking that it belongs to the waybill given.
 */
package site.diteng.dpl.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.dpl.api.enclosure.ApiEnclosure;

/**
 * The attachments of the logistics platform's waybills (obj_code_), kept in this program (table
 * dpl_enclosure): the file's path_, name_, suffix_, size (site_), object type obj_type_ and type_.
 */
@Component
public class SvrEnclosure implements ApiEnclosure {

    @Override
    public DataSet authSearch(IHandle handle, DataSet dataIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "dpl_enclosure");
        // Only obj_code_ filters the rows; UID_ order gives the attachments in the order they were
        // added.
        query.addWhere().eq("obj_code_", dataIn.head().getString("obj_code_")).build();
        query.add("order by UID_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }

    /** Adds the attachment of each row. */
    @Override
    public DataSet saveBatchData(IHandle handle, DataSet dataIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "dpl_enclosure");
        // A maximum of 0 opens an empty result set, so the appended rows are added without loading
        // the table.
        query.setMaximum(0);
        query.open();
        // Each record is posted on its own. An empty dataIn adds nothing and still answers ok.
        for (DataRow row : dataIn.records()) {
            query.append();
            query.setValue("corp_no_", handle.getCorpNo());
            query.setValue("obj_code_", row.getString("obj_code_"));
            query.setValue("obj_type_", row.getInt("obj_type_"));
            query.setValue("type_", row.getInt("type_"));
            query.setValue("path_", row.getString("path_"));
            query.setValue("name_", row.getString("name_"));
            query.setValue("suffix_", row.getString("suffix_"));
            query.setValue("site_", row.getLong("site_"));
            query.setValue("create_user_", handle.getUserCode());
            query.setValue("create_time_", new Datetime());
            query.post();
        }
        return new DataSet().setOk();
    }

    /** Deletes the attachment head UID_ of the waybill obj_code_. */
    @Override
    public DataSet delete(IHandle handle, DataSet dataIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "dpl_enclosure");
        // The row must match the corp, UID_ and obj_code_ together. A UID_ that belongs to another
        // waybill or another corp is reported as not found and is not deleted.
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("UID_", dataIn.head().getLong("UID_"))
                .eq("obj_code_", dataIn.head().getString("obj_code_"))
                .build();
        query.open();
        if (query.eof())
            return new DataSet().setMessage(Lang.as("附件不存在！"));
        query.delete();
        return new DataSet().setOk();
    }
}
