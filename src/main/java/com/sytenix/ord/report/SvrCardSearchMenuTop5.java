/*
 * Builds a pie chart card of the five most searched menu keywords. It fetches them from the CSP
 * server through ApiUserQueryWord and reshapes them into key/value rows. Sample data for the card
 * code is returned instead when present. Results are cached per user with an expire of 1800.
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
import site.diteng.csp.api.ApiUserQueryWord;
import site.diteng.csp.api.CspServer;

@Component
@Description("菜单搜索频次前五")
@ServiceCache(expire = 1800L, level = ServiceCacheLevel.user)
public class SvrCardSearchMenuTop5
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, EmptyEntity>
        implements IVuiReportPie {

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        SysMenuList menuList = new SysMenuList();
        Optional<DataSet> optSample = menuList.getSampleData(handle, "CardSearchMenuTop5");
        if (optSample.isPresent()) {
            return optSample.get().setOk();
        }
        // 构建输出数据集
        DataSet dataOut = new DataSet();
        // With meta enabled, the translated captions set on key_ and value_ are carried with the
        // output.
        dataOut.setMeta(true);
        dataOut.fields().add("key_").setName(Lang.as("关键字"));
        dataOut.fields().add("value_").setName(Lang.as("次数"));

        // 调用服务提供者的方法并获取结果
        DataSet dataSet = CspServer.target(ApiUserQueryWord.class).searchMenuTop5(handle);

        // 解析结果并填充到输出数据集中
        while (dataSet.fetch()) {
            // sum_ is read as a string, so value_ holds text rather than a number.
            dataOut.append()
                    .setValue("key_", dataSet.getString("query_word_"))
                    .setValue("value_", dataSet.getString("sum_"));
        }

        return dataOut.setOk();
    }

}
