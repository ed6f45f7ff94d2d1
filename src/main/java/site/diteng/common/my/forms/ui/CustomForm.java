package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.AbstractForm;

/**
 * The base of this product's pages: a framework form whose page methods build a UICustomPage.
 */
public abstract class CustomForm extends AbstractForm {

}
