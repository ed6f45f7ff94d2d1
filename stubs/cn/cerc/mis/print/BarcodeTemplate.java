// Stand-in for the framework's BarcodeTemplate.
package cn.cerc.mis.print;

public class BarcodeTemplate {
}
