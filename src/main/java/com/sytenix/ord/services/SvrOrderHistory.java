/*
 * Returns the operation log for one managed order of the current company, with each entry's user
 * code resolved to a name. A missing ManageNo_, or no log rows, ends the call with a
 * DataValidateException.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.UserList;

@Component
@Scope("prototype")
public class SvrOrderHistory extends CustomService {

    public boolean search() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        // The query is built only when a number was supplied.
        DataValidateException.stopRun(Lang.as("管理编号不允许为空"), !headIn.hasValue("ManageNo_"));

        String manageNo = headIn.getString("ManageNo_");
        MysqlQuery cdsTmp = new MysqlQuery(this);

        cdsTmp.add("select * from %s", "t_order_history");
        cdsTmp.add("where CorpNo_='%s' and ManageNo_='%s'", this.getCorpNo(), escapeSql(manageNo));

        cdsTmp.open();

        DataValidateException.stopRun(Lang.as("当前订单没有操作记录"), cdsTmp.eof());

        // Empty results were already rejected, so the loop below runs at least once.
        DataSet dataSet = dataOut().appendDataSet(cdsTmp);

        UserList userList = SpringBean.get(UserList.class);

        // 对查出来的 Dataset 操作数据
        while (dataSet.fetch()) {
            String userCode = dataSet.getString("UserCode_");
            // UserName_ is filled per row from UserList.getName, not from the log table.
            dataSet.setValue("UserName_", userList.getName(userCode));
        }

        return true;
    }

    /**
     * Doubles backslashes and single quotes so the number stays inside its quoted literal; null is
     * returned unchanged.
     */
    private static String escapeSql(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
