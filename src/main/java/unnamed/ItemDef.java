package unnamed;

import java.io.IOException;

public final class ItemDef {
    public int damage;
    public int range;
    public int cost;
    public int category;
    public int speed;
    public int weight;
    public int tier;
    public int cooldown;

    /**
     * Stream order differs from the field order, and one int between tier and weight is read and
     * discarded.
     */
    public final void readItemDef(GameInputStream in) throws IOException {
        this.cost = in.readInt();
        this.damage = in.readInt();
        this.range = in.readInt();
        this.category = in.readInt();
        this.speed = in.readInt();
        this.cooldown = in.readInt();
        this.tier = in.readInt();
        in.readInt();
        this.weight = in.readInt();
    }
}
