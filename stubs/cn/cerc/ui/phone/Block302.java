// Stand-in for the framework's Block302.
package cn.cerc.ui.phone;

public class Block302 {
}
