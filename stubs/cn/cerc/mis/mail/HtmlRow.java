// Stand-in for the framework's HtmlRow.
package cn.cerc.mis.mail;

public class HtmlRow {
}
