/*
 * Receives a logistics platform callback on a guest-permission page. It copies every request
 * parameter into one row, joining repeated values with commas. It then blanks the token field,
 * pushes the row onto a local queue for later processing and replies with the plain text
 * "success".
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.sytenix.ord.queue.QueueUpdateLogisticsInfo;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.CustomForm;

/**
 * 平台物流回调地址
 */
@Webform(module = "it", name = "平台物流回调地址", group = MenuGroupEnum.日常操作)
@Component
@Permission("guest")
public class FrmFPLArrangeNotify extends CustomForm {
    @Override
    public IPage execute() throws Exception {
        HttpServletRequest request = getRequest();
        Map<String, String[]> params = request.getParameterMap();
        DataRow headIn = new DataRow();
        for (String key : params.keySet()) {
            String[] values = params.get(key);
            String value = "";
            for (int i = 0; i < values.length; i++) {
                // A comma goes after every value except the last, so ["a","b"] becomes "a,b" and a
                // single value stays as it is.
                value = i == values.length - 1 ? value + values[i] : value + values[i] + ",";
            }
            headIn.setValue(key, value);
        }
        // This runs after the copy loop, so any token the caller sent is overwritten with an empty
        // string.
        headIn.setValue("token", "");
        SpringBean.get(QueueUpdateLogisticsInfo.class).pushToLocal(this, headIn);
        getResponse().getWriter().write("success");
        // The reply has already been written to the response, so no page is returned.
        return null;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
