package com.sytenix.ord.task;

import org.springframework.context.annotation.Description;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.CustomSingleTask;
import cn.cerc.mis.core.ServiceCaller;
import cn.cerc.mis.queue.TaskHandle;

/**
 * Every night, for every corp: settles the sales commission (SvrTaskSalesCommission, which counts the
 * documents up to yesterday), which FrmSalesCommission lists, and opens this month's member balance rows
 * from last month's (TAppTaskVipCard.carryForwardVip, which adds only the rows still missing).
 */
@Component
@Description("业务奖金结算与会员余额结转定时器")
public class AutoDailySettle extends CustomSingleTask {

    /**
     * Runs every day at 02:00.
     */
    @Scheduled(cron = "0 0 2 * * ?")
    @Override
    public void execute() {
        super.execute(3600);
    }

    @Override
    public void run() {
        try (TaskHandle handle = new TaskHandle()) {
            MysqlQuery query = new MysqlQuery(handle);
            // Every corp listed in OurInfo is settled, one after another.
            query.add("select CorpNo_ from %s", "OurInfo");
            query.openReadonly();
            while (query.fetch()) {
                // Each corp runs under its own handle with an empty user code.
                try (TaskHandle corp = new TaskHandle(query.getString("CorpNo_"), "")) {
                    // Commission runs before the carry-forward for each corp. The answers of both
                    // calls are ignored.
                    ServiceCaller.call(corp, "SvrTaskSalesCommission", new DataSet());
                    ServiceCaller.call(corp, "TAppTaskVipCard.carryForwardVip", new DataSet());
                }
            }
        }
    }
}
