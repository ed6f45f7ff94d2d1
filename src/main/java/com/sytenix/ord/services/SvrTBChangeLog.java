/*
 * Searches the current account's change-log rows using optional keyword, document type, user, date
 * and row-limit filters, newest first, then fills each row's AppName_ from the cached user list.
 * Unless the AllowViewAllUserLogs option is on, results are always limited to the caller's own
 * entries.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IService;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.AllowViewAllUserLogs;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SvrTBChangeLog implements IService {

    /**
     * 搜索指定单别的变更记录
     *
     * @param handle 帐套
     * @param headIn <p><b>SearchText_:</b>
     *               查询关键字
     *               </p>
     *               <p><b>TB_:</b>
     *               单别
     *               </p>
     *               <p><b>AppUser_:</b>
     *               用户代码
     *               </p>
     *               <p><b>DateFrom_:</b>
     *               开始日期
     *               </p>
     *               <p><b>DateTo_:</b>
     *               结束日期
     *               </p>
     */
    @Description("搜索指定单别的变更记录")
    public DataSet SearchTBChangeLog(IHandle handle, DataRow headIn) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("SearchText_")) {
            // The keyword is matched across Log_, TBNo_ and FieldName_ together.
            f.byLink(new String[]{"Log_", "TBNo_", "FieldName_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("TB_")) {
            f.byField("TB_", headIn.getString("TB_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }

        // Without the option, any AppUser_ in the request is ignored and the caller's own user
        // code is forced.
        if (AllowViewAllUserLogs.isOn(handle)) {
            if (headIn.hasValue("AppUser_")) {
                f.byField("AppUser_", headIn.getString("AppUser_"));
            }
        } else {
            f.byField("AppUser_", handle.getUserCode());
        }

        // DateTo_ is read only when DateFrom_ is present, and it is moved forward one day so the
        // whole end day is included; a range from day 1 to day 5 queries day 1 to day 6.
        if (headIn.hasValue("DateFrom_")) {
            f.byBetween("AppDate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_").inc(Datetime.DateType.Day, 1));
        }
        f.add("select * from %s ", "tbchangelog");

        f.setOrderText("order by AppDate_ desc");

        MysqlQuery cdsTmp = f.open();
        cdsTmp.disableStorage();
        UserList userList = SpringBean.get(UserList.class);
        // Each fetched row gets AppName_ looked up from its AppUser_ code.
        while (cdsTmp.fetch()) {
            cdsTmp.setValue("AppName_", userList.getName(cdsTmp.getString("AppUser_")));
        }
        return cdsTmp.setState(1);
    }

    /**
     * 创建本类的原代码
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrTBChangeLog.class);
    }
}
