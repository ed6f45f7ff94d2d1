package site.diteng.common.crm.utils;

public class BuildBusinessNO {
}
