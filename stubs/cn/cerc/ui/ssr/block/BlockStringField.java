// Stand-in for the framework's text item of card blocks (cn.cerc.ui.ssr.block.BlockStringField): see
// SsrChunkItem.
package cn.cerc.ui.ssr.block;

public class BlockStringField extends SsrChunkItem {

    public BlockStringField(String title, String field) {
        super(title, field);
    }
}
