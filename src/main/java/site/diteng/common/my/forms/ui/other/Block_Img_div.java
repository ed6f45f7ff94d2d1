package site.diteng.common.my.forms.ui.other;

public class Block_Img_div {
}
