/*
 * Holds one packet record in two forms. The stream form carries only major, minor and the index
 * array. The pipe-separated text form holds a payload length, that many payload bytes, then major,
 * minor, kind, mode and flags; it is parsed from a table string or read from a stream and printed.
 */
package unnamed;

import java.io.IOException;

public final class DataPacket {

	public final void writeTo(GameOutputStream os) throws IOException {
		os.writeByte(this.major);
		os.writeByte(this.minor);
		os.writeIntArray(this.indices);
	}

	public final void readFrom(GameInputStream is) throws IOException {
		this.major = is.readByte();
		this.minor = is.readByte();
		this.indices = is.readIntArray();
	}

	public final boolean isEmpty() {
		return this.minor <= 0;
	}

	/**
	 * Example: "2|5|7|1|3|0|1|4" gives payload {5,7}, major 1, minor 3, kind 0, mode 1, flags 4. A
	 * field that is not a number, or is outside -128..127, throws NumberFormatException. A
	 * negative length throws NegativeArraySizeException.
	 */
	public final void loadFromTable(int packetId) {
		DelimitedTokenizer dt = new DelimitedTokenizer(Game.fontLarge.getText(packetId), "|");
		int payloadSize = Integer.parseInt(dt.nextToken());
		this.payload = new byte[payloadSize];
		for (int i = 0; i < this.payload.length; i++) {
			this.payload[i] = Byte.parseByte(dt.nextToken());
		}
		this.major = Byte.parseByte(dt.nextToken());
		this.minor = Byte.parseByte(dt.nextToken());
		this.kind = Byte.parseByte(dt.nextToken());
		this.mode = Byte.parseByte(dt.nextToken());
		this.flags = Byte.parseByte(dt.nextToken());
	}

	public final void readAndPrint(GameInputStream is) throws IOException {
		String packetInfo = "";
		// Prints fields in the layout loadFromTable parses, with a trailing pipe.
		byte payloadSize = is.readByte();
		packetInfo += payloadSize + "|";

		this.payload = new byte[payloadSize];
		for (int i = 0; i < this.payload.length; i++) {
			this.payload[i] = is.readByte();
			packetInfo += this.payload[i] + "|";
		}
		this.major = is.readByte();
		packetInfo += this.major + "|";
		this.minor = is.readByte();
		packetInfo += this.minor + "|";
		this.kind = is.readByte();
		packetInfo += this.kind + "|";
		this.mode = is.readByte();
		packetInfo += this.mode + "|";
		this.flags = is.readByte();
		packetInfo += this.flags + "|";
		System.out.println(packetInfo);
	}

	public byte[] payload;

	public byte major;

	public byte minor;

	public int[] indices;

	public byte kind;

	public byte mode;

	public byte flags;
}
