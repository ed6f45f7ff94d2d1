// Stand-in for the framework's AbstractPage.
package cn.cerc.ui.mvc;

public class AbstractPage {
}
