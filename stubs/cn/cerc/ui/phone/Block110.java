// Stand-in for the framework's Block110.
package cn.cerc.ui.phone;

public class Block110 {
}
