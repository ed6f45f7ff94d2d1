/*
 * Adds a payment amount to a shop's running totals in s_link_shop_balance, one row per corporation
 * and shop code. offline and online both go through update, which locks the row, creates it when
 * it is missing, adds the amount and posts the row. An empty shop code, or an amount of zero or
 * less, is only logged and changes nothing.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 店铺余额工具
 */
public class ShopBalanceTool {
    private static final Logger log = LoggerFactory.getLogger(ShopBalanceTool.class);

    private final IHandle handle;

    public ShopBalanceTool(IHandle handle) {
        this.handle = handle;
    }

    /**
     * 线下支付
     */
    public void offline(String shop_code, double amount) {
        update(shop_code, amount, Channel.offline);
    }

    /**
     * 线上支付
     */
    public void online(String shop_code, double amount) {
        update(shop_code, amount, Channel.online);
    }

    /**
     * Every payment raises total_amount_, but only online payments raise balance_. With a total of
     * 100 and a balance of 40, offline 10 gives a total of 110 and a balance of 40, and online 5
     * then gives a total of 115 and a balance of 45.
     */
    private void update(String shop_code, double amount, Channel channel) {
        if (Utils.isEmpty(shop_code)) {
            log.info(Lang.as("shop_code \u4e0d\u5141\u8bb8\u4e3a\u7a7a"));
            return;
        } else if (amount <= 0) {
            log.info(Lang.as("amount \u5fc5\u987b\u5927\u4e8e0"));
            return;
        }

        // These zeros are the starting totals for a shop that has no row yet, so its first payment
        // sets each total it touches to exactly the amount.
        double total_amount = 0.0;
        double offline_amount = 0.0;
        double online_amount = 0.0;
        double balance = 0.0;


        var cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select * from %s", "s_link_shop_balance");
        cdsTmp.add("where corp_no_='%s' and shop_code_='%s'", handle.getCorpNo(), escapeSql(shop_code));
        cdsTmp.add("for update");
        cdsTmp.open();
        // eof after the locked read means no row exists yet, so a new row is appended with
        // withdrawal_ 0 instead of an existing one being edited.
        if (cdsTmp.eof()) {
            cdsTmp.append();
            cdsTmp.setValue("corp_no_", handle.getCorpNo());
            cdsTmp.setValue("shop_code_", shop_code);
            cdsTmp.setValue("app_user_", handle.getUserCode());
            cdsTmp.setValue("app_date_", new Datetime());
            cdsTmp.setValue("withdrawal_", 0);
            cdsTmp.setValue("app_user_", handle.getUserCode());
            cdsTmp.setValue("app_date_", new Datetime());
        } else {
            total_amount = cdsTmp.getDouble("total_amount_");
            offline_amount = cdsTmp.getDouble("offline_amount_");
            online_amount = cdsTmp.getDouble("online_amount_");
            balance = cdsTmp.getDouble("balance_");
            cdsTmp.edit();
        }

        total_amount = total_amount + amount;
        if (Channel.offline.equals(channel)) {
            offline_amount = offline_amount + amount;
        }
        if (Channel.online.equals(channel)) {
            online_amount = online_amount + amount;
            balance = balance + amount;
        }

        cdsTmp.setValue("total_amount_", total_amount);
        cdsTmp.setValue("offline_amount_", offline_amount);
        cdsTmp.setValue("online_amount_", online_amount);
        cdsTmp.setValue("balance_", balance);
        cdsTmp.setValue("update_user_", handle.getUserCode());
        cdsTmp.setValue("update_date_", new Datetime());
        // The row is read with a row lock, so within the caller's transaction two updates for the
        // same shop wait for each other instead of overwriting one another.
        cdsTmp.post();
    }

    private static String escapeSql(String text) {
        if (text == null)
            return null;
        return text.replace("\\", "\\\\").replace("'", "''");
    }

    enum Channel {
        online, offline;
    }
}
