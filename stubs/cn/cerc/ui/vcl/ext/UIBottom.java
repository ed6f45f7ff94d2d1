// Stand-in for the framework's UIBottom.
package cn.cerc.ui.vcl.ext;

public class UIBottom {
}
