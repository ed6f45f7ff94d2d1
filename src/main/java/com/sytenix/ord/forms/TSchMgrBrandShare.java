/*
 * Shows how many brands and products each upstream supplier opens to this corporation, and drills
 * into one supplier's brand list. execute runs the local GetNum_BrandAndPartCode service and lists
 * one row per supplier. The brand count links to shareDetail and the product count links to
 * TFrmProSearch, and both links pass the row's Code_ as supCode. shareDetail turns that supCode
 * into the supplier's corporation number and calls GetSupBrands remotely on that corporation,
 * passing this corporation as CusCorpNo_.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.CrmServices;

@Webform(module = "TLink", name = "上游开放统计", group = MenuGroupEnum.选购菜单)
@Permission("conn.cus.report")
@Component
@Scope("prototype")
public class TSchMgrBrandShare extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("上游开放统计"));

        // No dataIn is set before exec. A failure returns the page with only the service message.
        LocalService svr = new LocalService(this, CrmServices.TAppCusShareBrand.GetNum_BrandAndPartCode.id());
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        ItField it = new ItField(grid);
        StringField col1 = new StringField(grid, Lang.as("帐套代码"), "SupCode_", 6);
        SupField col2 = new SupField(grid, Lang.as("供应商简称"), "Code_", "SupName_");
        DoubleField col3 = new DoubleField(grid, Lang.as("品牌数"), "BrandNum_");
        col3.createUrl((record, url) -> {
            url.setSite("TSchMgrBrandShare.shareDetail");
            url.putParam("supCode", record.getString("Code_"));
        });

        DoubleField col4 = new DoubleField(grid, Lang.as("商品数"), "PartCodeNum_");
        col4.createUrl((record, url) -> {
            url.setSite("TFrmProSearch");
            url.putParam("supCode", record.getString("Code_"));
        });

        // On phones the four fields and the row number are regrouped into three lines.
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col4).setTable(true);
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("上游开放统计"));

        // An empty result still renders the grid and only adds a message.
        if (dataOut.size() == 0)
            jspPage.setMessage(Lang.as("很遗憾，您的上游没有与任何上游建立连接关系！"));
        return jspPage;
    }

    public IPage shareDetail() throws DataValidateException, SupNotFindException {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TSchMgrBrandShare", Lang.as("上游开放统计"));
        header.setPageTitle(Lang.as("上游开放品牌"));

        String supCode = getRequest().getParameter("supCode");
        // Both checks use the same message: the first stops on a null supCode, the second on an
        // empty string.
        DataValidateException.stopRun(Lang.as("上游供应商代码不允许为空！"), null, supCode);
        DataValidateException.stopRun(Lang.as("上游供应商代码不允许为空！"), "", supCode);
        // The supplier code is resolved, relative to this corporation, into the supplier's own
        // corporation number. RemoteToken then uses that number to choose where GetSupBrands runs.
        String supCorpNo = MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), supCode);
        ServiceSign svr = CrmServices.TAppCusShareBrand.GetSupBrands.callRemote(new RemoteToken(this, supCorpNo), DataRow.of("CusCorpNo_", this.getCorpNo()));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        ItField it = new ItField(grid);
        StringField col1 = new StringField(grid, Lang.as("开放品牌"), "Brand_", 6);

        // Phones show the row number and the brand on one line.
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("上游开放品牌"));

        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Every function id is passed to callDefault unchanged.
        return super.callDefault(funcId);
    }
}
