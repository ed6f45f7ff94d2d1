// Stand-in for the framework's Block402.
package cn.cerc.ui.phone;

public class Block402 {
}
