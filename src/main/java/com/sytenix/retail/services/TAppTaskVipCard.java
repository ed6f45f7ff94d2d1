/*
 * Carries member card balances forward into the current month for the service's company. Each
 * card's previous-month vipamount row becomes a current-month row, and the method returns true
 * once the batch has run.
 */
package com.sytenix.retail.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.mis.core.CustomService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class TAppTaskVipCard extends CustomService {
    private static final Logger log = LoggerFactory.getLogger(TAppTaskVipCard.class);

    public boolean carryForwardVip() {
        log.debug("正在处理corpNo: {}", this.getCorpNo());
        String proirMonth = new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth();
        String yearMonth = new Datetime().getYearMonth();
        BatchScript bs = new BatchScript(this);
        bs.add("insert into %s(CorpNo_,YM_,CardNo_,", "vipamount");
        bs.add("InitAmount_,AddAmount_,ActualAmount_,AdjAmount_,EndAmount_)");
        // The prior EndAmount_ becomes both InitAmount_ and EndAmount_, with the add, actual and
        // adjustment amounts set to 0. For example, a card closing last month at 120 opens this
        // month at 120.
        bs.add("select CorpNo_,%s,CardNo_,EndAmount_,0,0,0,EndAmount_", yearMonth);
        bs.add("from %s t ", "vipamount");
        bs.add("where t.CorpNo_='%s' and t.YM_=%s ", this.getCorpNo(), proirMonth);
        // The not-exists test skips cards that already have a current-month row, so a rerun in the
        // same month inserts no duplicates.
        bs.add("and not exists(select * from %s ", "vipamount");
        bs.add("where CorpNo_='%s' and CardNo_=t.CardNo_ and YM_=%s)", this.getCorpNo(), yearMonth);
        bs.exec();
        return true;
    }
}
