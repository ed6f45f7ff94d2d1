/*
 * Adds two things to the TFrmTranOD material search for one corporation code: an export link and a
 * required order-number filter. getSupportCorpList returns a one-element list with that code. The
 * two searchMaterials_ hooks receive the host's handle together with its export section or search
 * form and append to them.
 */
package com.sytenix.ord.custom;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import com.sytenix.ord.forms.TFrmTranOD;

import java.util.List;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.sign.TradeServices;

/**
 * Prototype scope makes Spring build a new instance for each injection or lookup instead of
 * sharing one singleton.
 */
@Component
@Scope(scopeName = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class TFrmTranOD_214007 implements TFrmTranOD.Plugin_TFrmTranOD_searchMaterials {

	public List<String> getSupportCorpList() {
		return List.of("214007");
	}

	/**
	 * 增加导出按钮
	 */
	@Override
	public void searchMaterials_addExportUrl(IHandle handle, UISheetExportUrl section, ServiceSign sign) {
		// The export key comes from the sign, so without a sign no link is added and the section
		// is left unchanged.
		if (sign != null) {
			UrlRecord url = section.addUrl();
			// The link opens the exportMakeInform page and carries the service id and the export
			// key as request parameters.
			url.setName(Lang.as("导出注塑生产通知单")).setSite("TFrmTranOD.exportMakeInform");
			url.putParam("service", TradeServices.TAppTranOD.tranODmakeInform.id());
			url.putParam("exportKey", sign.getExportKey());
		}
	}

	/**
	 * 增加制令单号查询条件
	 */
	@Override
	public void searchMaterials_search(IHandle handle, VuiForm search, boolean isPhone) {
		// The order-number field reuses the form's default style, and required(true) makes the
		// search form demand a value before it submits.
		SsrFormStyleDefault formStyle = search.defaultStyle();
		search.addBlock(formStyle
				.getString(Lang.as("制令单号"), "OrdNo_")
				.dialog(new String[] { DialogConfig.workPlanOrdNoNumDialog(), "PartCode_,PartCode__name",
						"Num_" })
				.required(true));
	}

}
