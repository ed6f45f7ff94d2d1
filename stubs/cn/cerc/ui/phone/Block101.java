// Stand-in for the framework's Block101.
package cn.cerc.ui.phone;

public class Block101 {
}
