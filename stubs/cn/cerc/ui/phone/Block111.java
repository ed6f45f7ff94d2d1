// Stand-in for the framework's Block111.
package cn.cerc.ui.phone;

public class Block111 {
}
