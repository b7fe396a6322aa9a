package com.dorlatro.debug;

/**
 * Renders binary data as a hex dump for logs: 16 bytes a line, each line with the offset
 * of its first byte, the bytes in hex and their printable ASCII characters.
 *
 */
public class HexDumpUtility {

	private static final int BYTES_PER_LINE = 16;

	/**
	 * Format a hex dump of the data from an offset to its end.
	 *
	 * @param data		Data to dump (null gives an empty dump)
	 * @param offset	Index of the first byte to dump
	 * @return			The dump, one line per 16 bytes, lines separated by new lines
	 */
	public static String format(byte[] data, int offset) {
		StringBuilder sb = new StringBuilder();
		if (data == null) {
			return "";
		}
		if (offset < 0 || offset > data.length) {
			throw new IllegalArgumentException("Invalid offset " + offset + " for " + data.length + " bytes");
		}
		for (int lineStart = offset; lineStart < data.length; lineStart += BYTES_PER_LINE) {
			if (lineStart > offset) {
				sb.append('\n');
			}
			sb.append(String.format("%08X ", lineStart));
			StringBuilder ascii = new StringBuilder();
			for (int i = lineStart; i < lineStart + BYTES_PER_LINE; i++) {
				if (i < data.length) {
					int b = data[i] & 0xFF;
					sb.append(String.format(" %02X", b));
					ascii.append((b >= 0x20 && b < 0x7F) ? (char) b : '.');
				} else {
					sb.append("   ");
				}
			}
			sb.append("  ").append(ascii);
		}
		return sb.toString();
	}
}
