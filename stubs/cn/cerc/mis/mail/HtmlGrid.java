// Stand-in for the framework's HtmlGrid.
package cn.cerc.mis.mail;

public class HtmlGrid {
}
