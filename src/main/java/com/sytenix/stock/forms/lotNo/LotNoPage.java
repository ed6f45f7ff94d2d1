/*
 * Builds a page listing a document's lines with their lot numbers. The body table named by the
 * caller is read for the corp and document, ordered by line, and shown in a grid of six columns
 * under the given title.
 */
package com.sytenix.stock.forms.lotNo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import site.diteng.common.my.forms.ui.UICustomPage;

/**
 * The lot numbers recorded on the lines of a document (LotNo_ of its body table).
 */
class LotNoPage {

    static IPage show(AbstractForm form, String bodyTable, String tbNo, int status, String title) {
        UICustomPage page = new UICustomPage(form);
        page.getHeader().setPageTitle(title);
        MysqlQuery query = new MysqlQuery(form);
        query.add("select It_,PartCode_,Desc_,Spec_,Num_,LotNo_ from %s", bodyTable);
        query.addWhere().eq("CorpNo_", form.getCorpNo()).eq("TBNo_", tbNo).build();
        query.add("order by It_");
        query.openReadonly();
        // The query's rows are copied into a new DataSet and the grid is built over that copy.
        var grid = page.createGrid(page.getContent(), new DataSet().appendDataSet(query));
        new StringField(grid, "序", "It_");
        new StringField(grid, "商品编号", "PartCode_");
        new StringField(grid, "品名", "Desc_");
        new StringField(grid, "规格", "Spec_");
        new DoubleField(grid, "数量", "Num_");
        new StringField(grid, "批号", "LotNo_");
        return page;
    }
}
