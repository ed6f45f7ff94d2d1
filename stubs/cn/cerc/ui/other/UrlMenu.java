// Stand-in for the framework's UrlMenu.
package cn.cerc.ui.other;

public class UrlMenu {
}
