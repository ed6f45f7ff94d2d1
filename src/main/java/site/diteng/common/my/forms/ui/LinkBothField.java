package site.diteng.common.my.forms.ui;

public class LinkBothField {
}
