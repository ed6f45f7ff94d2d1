// Stand-in for the framework's Block113.
package cn.cerc.ui.phone;

public class Block113 {
}
