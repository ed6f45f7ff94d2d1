// Stand-in for the framework's UIUrl.
package cn.cerc.ui.vcl;

public class UIUrl {
}
