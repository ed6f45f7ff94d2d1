/*
 * Adds a newly dispatched planned quantity to one order line in OrdB and recomputes its
 * PlanStatus_ from planned versus required quantity. The constructor takes the caller's session,
 * so getCorpNo scopes the lookup to the caller's corp.
 */
package com.sytenix.ord.utils;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;

public class OrdH_updatePlanNum extends Handle {

	public OrdH_updatePlanNum(IHandle handle) {
		super.setSession(handle.getSession());
	}

	/**
	 * A missing line throws WorkingException, and a line whose PlanStatus_ is 3 is refused before
	 * anything changes.
	 */
	public void execute(String ordNo, int ordIt, double newPlanNum) throws DataValidateException, WorkingException {
		BuildQuery f = new BuildQuery(this);
		f.byField("CorpNo_", getCorpNo());
		f.byField("TBNo_", ordNo);
		f.byField("It_", ordIt);
		f.add("select * from %s ", "OrdB");
		MysqlQuery cdsOrd = f.open();
		
		if (cdsOrd.eof())
			throw new WorkingException(String.format(Lang.as("订单%s序%d不存在，请确认"), ordNo, ordIt));
		DataValidateException.stopRun(Lang.as("派工失败：该订单已标识为不需派工！"), cdsOrd.getInt("PlanStatus_") == 3);
		// 已计划数量+新计划派工数量
		double planNum = cdsOrd.getDouble("PlanNum_") + newPlanNum;
		double makeNum = cdsOrd.getDouble("MakeNum_");
		// For order numbers whose Utils.copy prefix equals OD, a zero MakeNum_ falls back to Num_,
		// and that value is saved.
		if (TBType.OD.name().equals(Utils.copy(ordNo, 1, 2)) && makeNum == 0.0) 
			makeNum = cdsOrd.getDouble("Num_");
		cdsOrd.edit();
		cdsOrd.setValue("PlanNum_", planNum);
		cdsOrd.setValue("MakeNum_", makeNum);
		// Example: with MakeNum_ 100, planNum 100 gives status 2 and 50 gives 1. planNum 0 gives
		// 0. A positive planNum with MakeNum_ 0 also gives 2.
		if (planNum >= makeNum && planNum != 0)
			cdsOrd.setValue("PlanStatus_", 2);
		else if (planNum == 0)
			cdsOrd.setValue("PlanStatus_", 0);
		else
			cdsOrd.setValue("PlanStatus_", 1);
		cdsOrd.post();
	}

}
