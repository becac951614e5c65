package unnamed;

import java.io.IOException;

public final class ItemDef {
    public int width;
    public int height;
    public int spriteIndex;
    public int category;
    public int nameKey;
    public int exp;
    public int diamondPrice;
    public int price;

    /**
     * Stream order differs from the field order, and one int between diamondPrice and exp is
     * read and discarded.
     */
    public final void readItemDef(GameInputStream in) throws IOException {
        this.spriteIndex = in.readInt();
        this.width = in.readInt();
        this.height = in.readInt();
        this.category = in.readInt();
        this.nameKey = in.readInt();
        this.price = in.readInt();
        this.diamondPrice = in.readInt();
        in.readInt();
        this.exp = in.readInt();
    }
}
