package unnamed;

import java.io.IOException;

public final class FrameInfo {
    public int iconIndex, mapIconIndex;
    public int nameKey, effectKey;
    public int type, amount;
    public int price, diamondPrice, coinsGiven, diamondsGiven;
    public int frequency;

    /**
     * Stream order differs from field order: amount comes after the prices and rewards and one skipped int.
     */
    public final void readFrom(GameInputStream gis) throws IOException {
        iconIndex = gis.readInt();
        mapIconIndex = gis.readInt();
        nameKey = gis.readInt();
        effectKey = gis.readInt();
        type = gis.readInt();
        price = gis.readInt();
        diamondPrice = gis.readInt();
        coinsGiven = gis.readInt();
        diamondsGiven = gis.readInt();
        // This value is read only to keep the stream aligned.
        gis.readInt();
        amount = gis.readInt();
        frequency = gis.readInt();
    }
}
