package site.diteng.common.pur.utils;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.pur.entity.CollectorProjectEntity;

/**
 * Links to the payment collection pages.
 */
public class CollectorUtils {

    /** A link to the collection page of the document (its QR code is shown there). */
    public static void buildCollectorQRCode(AbstractForm form, UISheetUrl section, DataSet dataOut,
            CollectorProjectEntity.CollectorTypeEnum type, CollectorProjectEntity.CollectorObjTypeEnum objType,
            String returnUrl) {
        // The sign "FrmCollector.qrcode" and the parameter names tbNo, type, objType and url must
        // match what that page reads. type and objType are sent as enum names, so renaming a
        // constant changes the link. The document number is read from TBNo_ in the head of
        // dataOut.
        section.addUrl().setName("收款二维码").setSite("FrmCollector.qrcode")
                .putParam("tbNo", dataOut.head().getString("TBNo_")).putParam("type", type.name())
                .putParam("objType", objType.name()).putParam("url", returnUrl);
    }
}
