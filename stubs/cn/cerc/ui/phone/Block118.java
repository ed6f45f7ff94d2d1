// Stand-in for the framework's Block118.
package cn.cerc.ui.phone;

public class Block118 {
}
