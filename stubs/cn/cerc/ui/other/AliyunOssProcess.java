// Stand-in for the framework's image resize options (cn.cerc.ui.other.AliyunOssProcess): kept on
// the image; the stand-in serves images as they are.
package cn.cerc.ui.other;

public class AliyunOssProcess {
    private int width;
    private int quality;

    public AliyunOssProcess setWidth(int width) {
        this.width = width;
        return this;
    }

    public AliyunOssProcess setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public int getWidth() {
        return width;
    }
}
