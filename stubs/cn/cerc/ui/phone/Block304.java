// Stand-in for the framework's Block304.
package cn.cerc.ui.phone;

public class Block304 {
}
