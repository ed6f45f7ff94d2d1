package com.sytenix.ord.report;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.queue.TaskHandle;
import site.diteng.common.pur.report.IReportService;

/**
 * Every night computes the analysis snapshots (each IReportService: yesterday's, this month's and this
 * year's figures) of every corp, which the analysis cards and pages then show.
 */
@Component
@Description("分析报表数据计算定时器")
public class TaskReportAnalysis {
    private static final Logger log = LoggerFactory.getLogger(TaskReportAnalysis.class);

    /**
     * Spring cron fields are second, minute, hour: this runs daily at 01:30.
     */
    @Scheduled(cron = "0 30 1 * * ?")
    public void execute() {
        // The corp list is read and its handle closed first. Each corp then gets its own handle
        // bound to that corp.
        List<String> corps = new ArrayList<>();
        try (TaskHandle handle = new TaskHandle()) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select CorpNo_ from %s", "OurInfo");
            query.openReadonly();
            while (query.fetch())
                corps.add(query.getString("CorpNo_"));
        }
        for (String corpNo : corps) {
            try (TaskHandle handle = new TaskHandle(corpNo, "")) {
                compute(handle);
            }
        }
    }

    /** Runs every analysis for the handle's corp; a failing one is logged and the others still run. */
    public static void compute(IHandle handle) {
        // Every IReportService bean is run; the order of the bean map is not fixed, so no service
        // may depend on another's result.
        for (IReportService service : SpringBean.context().getBeansOfType(IReportService.class).values()) {
            try {
                service.execute(handle, new DataSet());
            } catch (Exception e) {
                // Only service failures are caught. An exception opening a corp's handle ends the
                // run for the remaining corps.
                log.error("{} {}: {}", handle.getCorpNo(), service.title(), e.getMessage(), e);
            }
        }
    }
}
