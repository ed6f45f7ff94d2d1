package site.diteng.common.crm.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectRecords;

/**
 * Chooses a member card of the customer cusCode (put into the buffer "SelectVipCard" with the other
 * picker values) for the page that sent the user here, which gets it as the parameter cardNo.
 */
@Component
@Scope("prototype")
public class SelectVipCard extends CustomForm {

    @Override
    public IPage execute() {
        String cusCode;
        // The buffer is read and closed before the query runs; only cusCode is taken from it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectVipCard")) {
            cusCode = buff.getString("cusCode");
        }
        MysqlQuery query = new MysqlQuery(this);
        // Code_ is renamed CardNo_ because that is the column SelectRecords hands back as cardNo.
        query.add("select Code_ as CardNo_,Name_,Phone_ from %s", "vipcard");
        // Only cards of this corp and of that customer are offered.
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("CusCode_", cusCode).build();
        query.add("order by Code_");
        return SelectRecords.show(this, "SelectVipCard", "选择会员", query, "cardNo", "CardNo_", "CardNo_", "会员卡号",
                "Name_", "会员姓名", "Phone_", "手机号码");
    }
}
