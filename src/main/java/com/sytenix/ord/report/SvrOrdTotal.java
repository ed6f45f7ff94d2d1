/*
 * Turns the order totals from SvrTOrdStatis into key and value rows. process passes each date_ and
 * ord_total_ pair to appendItem. appendItem builds a BodyOutEntity, appends a row and copies the
 * entity's fields into it by reflection, naming each value column after its @Column name. The bean
 * is prototype-scoped, so each lookup from the Spring container gets a new instance.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.security.Permission;

import com.sytenix.ord.services.SvrTOrdStatis;

import jakarta.persistence.Column;

import java.lang.reflect.Field;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Description(value = "近半年每月销售总单数")
@Permission(value = "sell.report.total")
public class SvrOrdTotal
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrOrdTotal.BodyOutEntity> {
    private static Logger log = LoggerFactory.getLogger(SvrOrdTotal.class);

    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 10, name = "日期")
        String key;
        @Column(length = 20, name = "数量")
        int value;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        DataSet dataIn = new SvrTOrdStatis().getOrdTotal(handle, DataRow.of());
        DataSet dataOut = new DataSet();
        dataIn.first();
        while (dataIn.fetch()) {
            this.appendItem(dataOut, dataIn.getString("date_"), dataIn.getInt("ord_total_"));
        }
        return dataOut.setOk();
    }

    private void appendItem(DataSet ds, String key, int value) {
        BodyOutEntity body = new BodyOutEntity();
        body.key = key;
        body.value = value;
        ds.append();
        // Every declared field except key is written under its @Column name, so the count lands in
        // the column 数量 while the key is stored under key; for example, date_ K with ord_total_ 12
        // gives key=K and 数量=12.
        for (Field field : body.getClass().getDeclaredFields()) {
            if ("key".equals(field.getName()))
                continue;
            String name = field.getDeclaredAnnotation(Column.class).name();
            // An empty name stops the copy and leaves the freshly appended row without values.
            if (Utils.isEmpty(name)) {
                log.error(Lang.as("类 {} 中未为 @Column 配置注解 name "), body.getClass());
                return;
            }
            int val = 0;
            try {
                // If reading the field fails, the error is logged and 0 is written in its place.
                val = (int) field.get(body);
            } catch (Exception e) {
                log.error(Lang.as("获取 {} 的值失败 {}"), field.getName(), e.getMessage(), e);
            }
            ds.setValue("key", key).setValue(name, val);
        }
    }
}
