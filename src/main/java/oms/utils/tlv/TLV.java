package oms.utils.tlv;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One BER-TLV object; for a constructed tag the objects nested in its value are parsed too.
 */
public class TLV {

	private final Tag tag;
	private byte[] value;
	private final List<TLV> nested = new ArrayList<TLV>();
	// Offset just past this object in the array it was read from.
	private int end;

	public TLV(byte[] data) {
		this(data, 0);
	}

	public TLV(Tag tag, byte[] value) {
		this.tag = tag;
		setValue(value);
	}

	private TLV(byte[] data, int offset) {
		int pos = offset + 1;
		if ((data[offset] & 0x1f) == 0x1f)
			while ((data[pos++] & 0x80) != 0)
				;
		tag = new Tag(Arrays.copyOfRange(data, offset, pos));

		int len = data[pos++] & 0xff;
		if (len > 0x80) {
			int len_len = len & 0x7f;
			len = 0;
			for (int i = 0; i < len_len; i++)
				len = (len << 8) | (data[pos++] & 0xff);
		}
		end = pos + len;
		setValue(Arrays.copyOfRange(data, pos, end));
	}

	public void setValue(byte[] value) {
		this.value = value;
		nested.clear();
		if (tag.isConstructed())
			for (int pos = 0; pos < value.length; pos = nested.get(nested.size() - 1).end)
				nested.add(new TLV(value, pos));
	}

	public byte[] valueAsByteArray() {
		return value;
	}

	// Bytes the length field takes: one up to 127, else 81..84 and then 1 to 4 bytes.
	public static int lenBytes(int length) {
		int n = 1;
		if (length >= 0x80)
			for (int rest = length; rest != 0; rest >>>= 8)
				n++;
		return n;
	}

	public byte[] toBinary() {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.writeBytes(tag.toBinary());
		int len_len = lenBytes(value.length) - 1;
		if (len_len == 0)
			os.write(value.length);
		else {
			os.write(0x80 | len_len);
			for (int i = len_len - 1; i >= 0; i--)
				os.write(value.length >> (8 * i));
		}
		os.writeBytes(value);
		return os.toByteArray();
	}

	/**
	 * First object with the tag, depth first through the nested objects, that comes after cursor
	 * (null: from the start); null when there is none.
	 */
	public TLV findTag(Tag tag, TLV cursor) {
		List<TLV> all = new ArrayList<TLV>();
		addNested(all);
		for (int i = cursor == null ? 0 : all.indexOf(cursor) + 1; i < all.size(); i++)
			if (all.get(i).tag.equals(tag))
				return all.get(i);
		return null;
	}

	private void addNested(List<TLV> all) {
		for (TLV t : nested) {
			all.add(t);
			t.addNested(all);
		}
	}
}
