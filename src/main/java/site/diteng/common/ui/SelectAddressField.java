package site.diteng.common.ui;

public class SelectAddressField {
}
