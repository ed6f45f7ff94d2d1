/*
 * Loads a purchase order through DaStore and collects chosen detail lines for a merge. init must
 * run first: it binds the session, opens the order and throws if the header is empty. addIt checks
 * and collects lines. Callers may edit the exposed header and detail queries, and then save
 * renumbers the lines, marks an empty order and writes everything through the store.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.ArrayList;
import java.util.List;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.pur.services.DaStore;

public class MergeDADetail extends Handle {
    private String tbNo;
    private MysqlQuery cdsTranH;
    private MysqlQuery cdsTranB;
    private final List<DataRow> items = new ArrayList<>();
    private DaStore store;

    public void init(IHandle handle, String tbNo) throws WorkingException {
        setSession(handle.getSession());
        this.tbNo = tbNo;
        this.store = SpringBean.get(DaStore.class);
        this.store.setSession(handle.getSession());
        this.store.open(tbNo);
        cdsTranH = store.getQuery(0);
        cdsTranB = store.getQuery(1);
        if (cdsTranH.eof()) {
            throw new WorkingException(String.format(Lang.as("采购单%s没有找到"), tbNo));
        }
    }

    public void save() throws DataException {
        cdsTranB.first();
        // The size is read before the loop, so an order with no detail lines is caught even though
        // the loop never runs.
        var size = cdsTranB.size();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
        // 单身为空时，将单头状态置为-1
        if (size == 0) {
            cdsTranH.edit();
            cdsTranH.setValue("Status_", -1);
            cdsTranH.post();
        }
        store.save();
    }

    public void addIt(int it, boolean skipValidateApproval) throws WorkingException {
        if (!cdsTranB.locate("It_", it))
            throw new WorkingException(String.format(Lang.as("采购单序%s-%s没有找到"), tbNo, it));
        // Lines with Final_ set are refused.
        if (cdsTranB.getBoolean("Final_"))
            throw new WorkingException(String.format(Lang.as("采购单序%s-%s已经生效，不允许合并采购"), tbNo, it));
        // There is no duplicate check, so adding the same line twice lists it twice.
        items.add(cdsTranB.current());
    }

    public String getSupCode() {
        return cdsTranH.getString("SupCode_");
    }

    public MysqlQuery getTranB() {
        return cdsTranB;
    }

    public MysqlQuery getTranH() {
        return cdsTranH;
    }

    public List<DataRow> getItems() {
        return items;
    }
}
