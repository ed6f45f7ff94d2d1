/*
 * Shows the current user's shopping cart as a read-only grid, together with any message left over
 * from an earlier step. execute delegates to detail. detail first takes the message out of the
 * user's form buffer and clears it, then queries shoppingcart for the corp and user by ascending
 * row id. Buttons that build a sales order or a sale appear only when the cart has rows.
 */
package site.diteng.common.pdm.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * The product catalog's shopping cart (table shoppingcart, see TAppPartCatalog): the products the user
 * picked, taken onto a new sales order or sale (TFrmTranOD / TFrmTranBC appendStep1?shopping=true),
 * which come back here with their message (buffer "TFrmPartCatalog.detail") when that fails.
 */
@Permission(Permission.USERS)
@Component
@Scope("prototype")
public class TFrmPartCatalog extends CustomForm {

    @Override
    public IPage execute() {
        return detail();
    }

    public IPage detail() {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle(Lang.as("购物车"));
        // The buffer is keyed by user code and this form's name, so each user sees only the
        // message meant for them.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartCatalog.detail")) {
            String msg = page.getValue(buff, "msg");
            // The message is cleared once it is shown, so reloading the page does not repeat it.
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        MysqlQuery query = new MysqlQuery(this);
        query.add("select PartCode_,Desc_,Spec_,Unit_,Num_,SpareNum_,OriUP_,Remark_ from %s", "shoppingcart");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("UserCode_", getUserCode()).build();
        // Sorting by UID_ keeps a stable order from one view to the next.
        query.add("order by UID_");
        query.openReadonly();
        DataGrid grid = page.createGrid(page.getContent(), new DataSet().appendDataSet(query));
        new StringField(grid, Lang.as("商品编号"), "PartCode_");
        new StringField(grid, Lang.as("品名"), "Desc_");
        new StringField(grid, Lang.as("规格"), "Spec_");
        new StringField(grid, Lang.as("单位"), "Unit_");
        new DoubleField(grid, Lang.as("数量"), "Num_");
        new DoubleField(grid, Lang.as("备品数量"), "SpareNum_");
        new DoubleField(grid, Lang.as("单价"), "OriUP_");
        new StringField(grid, Lang.as("备注"), "Remark_");
        // The query's eof reports whether any cart row was found; an empty cart gets no buttons,
        // since there is nothing to turn into an order.
        if (!query.eof()) {
            page.getFooter().addButton(Lang.as("生成销售订单"), "TFrmTranOD.appendStep1?shopping=true");
            page.getFooter().addButton(Lang.as("生成销售单"), "TFrmTranBC.appendStep1?shopping=true");
        }
        return page;
    }
}
