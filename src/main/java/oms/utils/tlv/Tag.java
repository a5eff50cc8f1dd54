package oms.utils.tlv;

import java.io.ByteArrayOutputStream;

/**
 * BER tag: class (top two bits of the first byte), constructed bit (0x20) and number. Numbers from
 * 31 on take the low bits 1F and then base-128 bytes, high bit set on all but the last.
 */
public class Tag {

	private final int number;
	private final byte tagClass;
	private final boolean constructed;

	public Tag(byte[] tag) {
		tagClass = (byte) ((tag[0] >> 6) & 0x03);
		constructed = (tag[0] & 0x20) != 0;
		int n = tag[0] & 0x1f;
		if (n == 0x1f) {
			n = 0;
			for (int i = 1; i < tag.length; i++)
				n = (n << 7) | (tag[i] & 0x7f);
		}
		number = n;
	}

	public Tag(int number, byte tagClass, boolean constructed) {
		this.number = number;
		this.tagClass = tagClass;
		this.constructed = constructed;
	}

	public boolean isConstructed() {
		return constructed;
	}

	public byte[] toBinary() {
		int first = (tagClass << 6) | (constructed ? 0x20 : 0);
		if (number < 0x1f)
			return new byte[] { (byte) (first | number) };

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.write(first | 0x1f);
		int shift = 0;
		while ((number >> shift) >= 0x80)
			shift += 7;
		for (; shift > 0; shift -= 7)
			os.write(0x80 | ((number >> shift) & 0x7f));
		os.write(number & 0x7f);
		return os.toByteArray();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Tag))
			return false;
		Tag t = (Tag) o;
		return number == t.number && tagClass == t.tagClass && constructed == t.constructed;
	}

	@Override
	public int hashCode() {
		return (number << 3) | (tagClass << 1) | (constructed ? 1 : 0);
	}
}
