/*
 * Supplies pie-chart data for the five most used menus. Sample data found under CardUseMenu
 * through SysMenuList takes precedence and is returned unchanged. Otherwise the top-five rows come
 * from the CSP user-menu API, and each menu_name_ and sum_ pair becomes a key_ and value_ row.
 */
package com.sytenix.ord.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.my.forms.ui.IVuiReportPie;
import site.diteng.csp.api.ApiUserMenu;
import site.diteng.csp.api.CspServer;

@Component
@Description(value = "菜单使用次数前五")
@ServiceCache(expire = 1800, level = ServiceCacheLevel.user)
public class SvrCardUseMenu extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, EmptyEntity>
        implements IVuiReportPie {

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        SysMenuList menuList = new SysMenuList();
        Optional<DataSet> current = menuList.getSampleData(handle, "CardUseMenu");
        // When sample data exists, the remote call is skipped entirely.
        if (current.isPresent()) {
            return current.get().setOk();
        }
        DataSet dataOut = new DataSet();
        dataOut.setMeta(true);
        dataOut.fields().add("key_").setName(Lang.as("菜单"));
        dataOut.fields().add("value_").setName(Lang.as("次数"));

        DataSet dataSet = CspServer.target(ApiUserMenu.class).searchUseMenuTop5(handle);
        while (dataSet.fetch()) {
            // The count is copied into value_ as a string.
            dataOut.append().setValue("key_", dataSet.getString("menu_name_")).setValue("value_",
                    dataSet.getString("sum_"));
        }
        return dataOut.setOk();
    }

}
