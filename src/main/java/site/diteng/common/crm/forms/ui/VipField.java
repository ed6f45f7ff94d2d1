package site.diteng.common.crm.forms.ui;

public class VipField {
}
