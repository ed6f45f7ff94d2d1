package site.diteng.common.crm.forms;

public class BaseArea {
}
