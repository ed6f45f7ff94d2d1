// Stand-in for the framework's Block306.
package cn.cerc.ui.phone;

public class Block306 {
}
