// Stand-in for the framework's Block109.
package cn.cerc.ui.phone;

public class Block109 {
}
