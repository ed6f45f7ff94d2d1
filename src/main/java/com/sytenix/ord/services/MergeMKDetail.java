/*
 * Loads a production order through TranMKStore and collects chosen detail lines for a merge. init
 * must run first: it binds the session, opens the order and throws if the header is empty. addIt
 * refuses unknown or finished lines and collects the rest. save renumbers the lines and writes
 * through the store, and it leaves the header status as it is, even when no lines remain.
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
import site.diteng.common.make.other.TranMKStore;

public class MergeMKDetail extends Handle {
    private String tbNo;
    private MysqlQuery cdsTranH;
    private MysqlQuery cdsTranB;
    private final List<DataRow> items = new ArrayList<>();
    private TranMKStore store;

    public void init(IHandle handle, String tbNo) throws WorkingException {
        setSession(handle.getSession());
        this.tbNo = tbNo;
        this.store = SpringBean.get(TranMKStore.class);
        this.store.setSession(handle.getSession());
        this.store.open(tbNo);
        cdsTranH = store.getQuery(0);
        cdsTranB = store.getQuery(1);
        if (cdsTranH.eof()) {
            throw new WorkingException(String.format(Lang.as("生产订单%s没有找到"), tbNo));
        }
    }

    public void save() throws DataException {
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
        store.save();
    }

    public void addIt(int it) throws WorkingException {
        if (!cdsTranB.locate("It_", it))
            throw new WorkingException(String.format(Lang.as("生产订单单序%s-%s没有找到"), tbNo, it));
        // Any nonzero MKFinish_ refuses the line, whatever its value.
        if (cdsTranB.getInt("MKFinish_") != 0)
            throw new WorkingException(String.format(Lang.as("生产订单%s-%s已完成或已结案，不允许合并!"), tbNo, it));

        // A line added twice appears twice in the list.
        items.add(cdsTranB.current());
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
