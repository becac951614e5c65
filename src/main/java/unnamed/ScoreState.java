package unnamed;

import java.io.IOException;

public final class ScoreState {
    public boolean removed;
    public int first;
    public int second;
    public int third;
    public int fourth;
    public int fifth;
    public int sixth;
    public int seventh;

    /** 
     * Creates a new ScoreState
     */
    public ScoreState() {
        removed = false;
    }

    
    /** 
     * Method writeTo
     *
     * @param out  the output stream
     *
     * @throws IOException
     */
    public final void writeTo(GameOutputStream out) throws IOException {
        // Only the removed flag is persisted. The seven stat fields are not written.
        out.writeBoolean(removed);
    }

    
    /** 
     * Method readFrom
     *
     * @param in  the input stream
     *
     * @throws IOException
     */
    public final void readFrom(GameInputStream in) throws IOException {
        removed = in.readBoolean();
    }

    /**
     * Method parseFields
     *
     * @param index int
     */
    public final void parseFields(int index) {
        // Split string by |
        DelimitedTokenizer st = new DelimitedTokenizer(Game.fontLarge.getText(index), "|");
        // The fontLarge entry at index must hold seven '|'-separated integers in field order. A
        // non-numeric token throws NumberFormatException.
        first = Integer.parseInt(st.nextToken());
        second = Integer.parseInt(st.nextToken());
        third = Integer.parseInt(st.nextToken());
        fourth = Integer.parseInt(st.nextToken());
        fifth = Integer.parseInt(st.nextToken());
        sixth = Integer.parseInt(st.nextToken());
        seventh = Integer.parseInt(st.nextToken());
    }

    /**
     * Method readAndPrint
     * 
     * @param in GameInputStream
     */
    public final void readAndPrint(GameInputStream in) throws IOException {
        // Builds the same '|'-separated line that parseFields reads, with a trailing '|', e.g.
        // "5|0|0|2|3|1|0|".
        String s = "";
        first = in.readInt();
        s += first + "|";
        second = in.readInt();
        s += second + "|";
        third = in.readInt();
        s += third + "|";
        fourth = in.readInt();
        s += fourth + "|";
        fifth = in.readInt();
        s += fifth + "|";
        sixth = in.readInt();
        s += sixth + "|";
        seventh = in.readInt();
        s += seventh + "|";

        System.out.println(s);
    }

    /**
     * Method copyFrom
     *
     * @param obj  the item to copy stats from
     */
    public final void copyFrom(ItemDef obj) {
        // Only four fields come from the item. second, third and seventh keep their previous
        // values.
        first = obj.spriteIndex;
        fourth = obj.width;
        fifth = obj.height;
        sixth = obj.category;
    }
}
