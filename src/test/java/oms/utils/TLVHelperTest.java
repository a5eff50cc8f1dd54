package oms.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class TLVHelperTest {

	// Root 62 (length 82 01 6A) holding two-byte tags, template 7F30 and template 7F40 whose 5F42
	// value is 300 bytes long (82 01 2C).
	static final byte[] DATA = HexString.parseHexString("62 82 01 6A"
			+ "5F26 0A 31323334353637383930"
			+ "7F30 15 5F31 03 525553 5F32 0C D0A0D09ED0A1D0A1D098D0AF"
			+ "5F24 04 15031980"
			+ "53 02 3412"
			+ "52 02 0102"
			+ "7F40 82 01 31 5F42 82 01 2C" + "AB".repeat(300));

	@Test
	public void decodesValuesFoundByChain() throws Exception {
		assertEquals("1234567890", TLVHelper.ParseTlvAsUTF8String(DATA, "5F26"));
		assertEquals("РОССИЯ", TLVHelper.ParseTlvAsUTF8String(DATA, "7F30 5F32"));
		assertEquals(new SimpleDateFormat("dd.MM.yyyy").parse("15.03.1980"), TLVHelper.ParseTlvAsDate(DATA, "5F24"));
		assertEquals(0x1234, TLVHelper.ParseTlvAsShort(DATA, "53"));
		assertArrayEquals(HexString.parseHexString("AB".repeat(300)), TLVHelper.ParseTlvAsByteArray(DATA, "7F40 5F42"));
	}

	@Test
	public void chainGivesWholeObjectOrNull() {
		String s = HexString.hexify(DATA);
		assertEquals("5F 31 03 52 55 53", TLVHelper.GetTagByChain(s, "7F30 5F31"));
		assertEquals("52 55 53", TLVHelper.GetTagValueByChain(s, " 7F30  5F31"));
		// 5F31 lies under 7F30, not under 7F40; a tag absent at the top level stays absent.
		assertNull(TLVHelper.GetTagByChain(s, "7F40 5F31"));
		assertNull(TLVHelper.ParseTlvAsUTF8String(DATA, "5F99"));
		// A value not one byte long gives 0, as does a missing tag.
		assertEquals(0, TLVHelper.ParseTlvAsByte(DATA, "52"));
	}
}
