// Stand-in for the framework's Block108.
package cn.cerc.ui.phone;

public class Block108 {
}
