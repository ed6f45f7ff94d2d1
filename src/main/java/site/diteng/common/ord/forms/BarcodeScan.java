package site.diteng.common.ord.forms;

public class BarcodeScan {
}
