package site.diteng.fpl.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.fpl.api.cargo.ApiFplCargoAppendDraft;
import site.diteng.fpl.api.cargo.ApiFplCargoOrder;

/**
 * The cargo orders of the freight platform, kept in this program (table fpl_cargo_order) in the books of
 * the freight corp asked: a draft is made for the shipper's waybill request (status_ 0) and can be made
 * invalid with a reason (status_ -1).
 */
@Component
public class SvrFplCargoOrder implements ApiFplCargoAppendDraft, ApiFplCargoOrder {

    /** Makes a draft cargo order of the head (a CargoAppendHeadEntity); the answer's head carries cargo_no_. */
    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        if (Utils.isEmpty(headIn.getString("cus_code_")))
            return new DataSet().setMessage(Lang.as("客户编号不允许为空！"));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "fpl_cargo_order");
        query.setMaximum(0);
        query.open();
        query.append();
        query.setValue("corp_no_", handle.getCorpNo());
        for (String field : new String[] { "cus_code_", "cus_name_", "send_name_", "send_phone_", "receive_name_",
                "receive_phone_", "address_info_", "line_name_", "type_goods_add_", "code_add_" })
            query.setValue(field, headIn.getString(field));
        query.setValue("total_", headIn.getDouble("total_"));
        query.setValue("cargo_unit_price_", headIn.getDouble("cargo_unit_price_"));
        query.setValue("arrange_unit_price_", dataIn.size() > 0 ? dataIn.records().get(0).getDouble("arrange_unit_price_") : 0);
        query.setValue("status_", 0);
        query.setValue("create_user_", handle.getUserCode());
        query.setValue("create_time_", new Datetime());
        query.post();
        query.edit();
        query.setValue("cargo_no_", String.format("CO%010d", query.getLong("UID_")));
        query.post();
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("cargo_no_", query.getString("cargo_no_"));
        return dataOut.setOk();
    }

    /** Makes the cargo order head cargo_no_ invalid for the reason invalid_message_. */
    @Override
    public DataSet cargoInvalid(IHandle handle, DataSet dataIn) {
        String cargoNo = dataIn.head().getString("cargo_no_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "fpl_cargo_order");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("cargo_no_", cargoNo).build();
        query.open();
        if (query.eof())
            return new DataSet().setMessage(String.format(Lang.as("物流订单 %s 不存在"), cargoNo));
        if (query.getInt("status_") == -1)
            return new DataSet().setMessage(String.format(Lang.as("物流订单 %s 已作废"), cargoNo));
        query.edit();
        query.setValue("status_", -1);
        query.setValue("invalid_message_", dataIn.head().getString("invalid_message_"));
        query.post();
        return new DataSet().setOk();
    }
}
