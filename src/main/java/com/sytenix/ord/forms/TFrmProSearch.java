package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import site.diteng.common.my.services.MyOss;

/**
 * The mall product search pages ("TFrmProSearch.*"); the document pages use its product image
 * lookup.
 */
public class TFrmProSearch {

    /** Sets ImgUrl_ of the row to the first image kept for the product of the corp, when there is one. */
    public static void getImgUrl(MyOss myOss, String corpNo, DataRow row, String partCode) {
        DataSet files = myOss.getFileLinkList(corpNo, partCode, true);
        // Only the first file is looked at. An empty list or an empty url leaves any ImgUrl_
        // already on the row as it was.
        if (files.size() > 0 && !"".equals(files.records().get(0).getString("url_")))
            row.setValue("ImgUrl_", files.records().get(0).getString("url_"));
    }
}
