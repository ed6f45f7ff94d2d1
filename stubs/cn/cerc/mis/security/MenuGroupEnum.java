// Stand-in for the framework's menu groups (cn.cerc.mis.security.MenuGroupEnum).
package cn.cerc.mis.security;

public enum MenuGroupEnum {
    管理模组,
    日常操作,
    管理报表,
    基本设置,
    其它工具,
    选购菜单,
    定制菜单;
}
