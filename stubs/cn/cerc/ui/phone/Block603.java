// Stand-in for the framework's Block603.
package cn.cerc.ui.phone;

public class Block603 {
}
