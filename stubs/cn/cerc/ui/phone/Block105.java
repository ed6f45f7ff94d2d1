// Stand-in for the framework's Block105.
package cn.cerc.ui.phone;

public class Block105 {
}
