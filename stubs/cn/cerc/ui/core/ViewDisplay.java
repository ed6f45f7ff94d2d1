// Stand-in for the framework's ViewDisplay.
package cn.cerc.ui.core;

public enum ViewDisplay {
    强制显示, 默认隐藏, 选择显示;
}
