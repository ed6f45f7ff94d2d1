/*
 * Lists the enabled users who have no login record for yesterday, and only super users may see it.
 * process fetches yesterday's login records and the enabled user list from the CSP server. It then
 * appends the name, role and department of each user whose Code_ is not found among the login
 * records' Account_ values.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.IVuiReportTable;
import site.diteng.common.my.other.CardGroup;
import site.diteng.csp.api.ApiCurrentUser;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.CspServer;

@CardGroup("it")
@Component
@Description(value = "昨日未登录人员列表")
@ServiceCache(expire = 1800, level = ServiceCacheLevel.user)
public class SvrCardUnloginAnalysis extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, EmptyEntity>
        implements IVuiReportTable {

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // 仅管理员才能查看本报表
        if (!handle.isSuperUser())
            return new DataSet().setError().setMessage(Lang.as("仅管理员能查看本报表"));
        // For this one company number the report returns an empty successful dataset without
        // calling either remote service.
        if ("220701".equals(handle.getCorpNo()))
            return new DataSet().setOk();
        else {
            // The same date is used for all four login and logout bounds, so the search covers
            // yesterday only.
            Datetime yesterday = new FastDate().inc(Datetime.DateType.Day, -1);
            DataSet dataSet = CspServer.target(ApiCurrentUser.class).userLoginSearchv2(handle,
                    DataRow.of("loginDateFrom_", yesterday, "loginDateTo_", yesterday, "logoutDateFrom_", yesterday,
                            "logoutDateTo_", yesterday)
                            .toDataSet());
            DataSet userData = CspServer.target(ApiUserInfo.class).userList(handle,
                    DataRow.of("Enabled_", true).toDataSet());
            DataSet dataOut = new DataSet();
            dataOut.setMeta(true);
            dataOut.fields().add("name").setName(Lang.as("名称"));
            dataOut.fields().add("role").setName(Lang.as("角色"));
            dataOut.fields().add("dept").setName(Lang.as("部门"));
            while (userData.fetch()) {
                String userId = userData.getString("Code_");
                // locate searches the login results for the account; only the user list drives the
                // appended rows, so a user is listed at most once however many records match.
                if (!dataSet.locate("Account_", userId))
                    dataOut.append().setValue("name", userData.getString("Name_"))
                            .setValue("role", userData.getString("RoleName")).setValue("dept",
                                    userData.getString("DeptName_"));
            }
            return dataOut.setOk();
        }
    }
}
