/*
 * Runs CardPolisApplet and PolisCardAPI against a fresh copy of the sample reader folders for each
 * test, served by the FolderReaders card stub. setUp makes the copy, points stub.readers at it and
 * clears FolderReaders.connected. Tests can then insert a card, rename the application or rewrite
 * card files with plain file operations, without touching the sample. printed captures console
 * output so dumps can be checked line by line.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oms.api.CardIDInformation;
import oms.api.ICCIDInformation;
import oms.api.IMOInformation;
import oms.api.OwnerInformation;
import oms.api.PolisCardAPI;
import oms.api.PolisInformation;
import oms.utils.HexString;
import oms.utils.SmartCardReader;

/**
 * Each job through CardPolisApplet, as the page calls it, on a copy of the sample readers in
 * stubs/readers: "Stub Reader 0" holds the OMS card, "Stub Reader 1" none.
 */
public class CardPolisAppletTest {

	/**
	 * The stub sorts reader folders by name, so FULL comes before EMPTY in every listing, as
	 * listsEveryReader expects.
	 */
	static final String FULL = "Stub Reader 0", EMPTY = "Stub Reader 1";

	/**
	 * A new root for each test, deleted afterwards, so the moves and deletes below never reach
	 * another test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * app is the card's application folder: the stub selects an application by taking the SELECT
	 * data as a folder name under card.
	 */
	Path readers, app;
	CardPolisApplet applet = new CardPolisApplet();

	@Before
	public void setUp() throws Exception {
		// Files.walk gives each folder before its contents, so copying a folder first creates the
		// empty folder its files go into. The walk starts with sample itself, whose relative path
		// is empty, and that first copy creates readers.
		Path sample = Paths.get("stubs/readers");
		readers = tmp.getRoot().toPath().resolve("readers");
		try (Stream<Path> files = Files.walk(sample)) {
			for (Path p : (Iterable<Path>) files::iterator)
				Files.copy(p, readers.resolve(sample.relativize(p).toString()));
		}
		app = readers.resolve(FULL + "/card/foms_root");
		// The stub reads this property at each listing, so it must name the copy before init or
		// any reader call.
		System.setProperty("stub.readers", readers.toString());
		// connected is static, so cards left connected by an earlier test would break the isEmpty
		// checks below.
		FolderReaders.connected.clear();
		applet.init();
	}

	/**
	 * Lets printed take lambdas and method references that throw checked exceptions, which
	 * Runnable cannot.
	 */
	interface Job {
		void run() throws Exception;
	}

	/**
	 * Output is restored in finally even when the job throws, and both sides use UTF-8 so the
	 * Cyrillic lines compare.
	 */
	static String printed(Job job) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			job.run();
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	static String day(Date date) {
		return new SimpleDateFormat("dd.MM.yyyy").format(date);
	}

	@Test
	public void listsEveryReader() throws Exception {
		assertArrayEquals(new String[] { FULL, EMPTY }, applet.getReadersList());
	}

	@Test
	public void tellsWhetherCardIsInserted() throws Exception {
		applet.initReader(FULL);
		assertTrue(applet.isCardInserted());
		applet.closeReader();
		applet.initReader(EMPTY);
		assertFalse(applet.isCardInserted());
		applet.closeReader();

		// PolisCardAPI picks readers by index in the sorted listing: 0 is FULL and 1 is EMPTY.
		PolisCardAPI api = new PolisCardAPI();
		api.initReader(1);
		assertFalse(api.isCardInserted());
		api.initReader(0);
		assertTrue(api.isCardInserted());
	}

	@Test
	public void waitsForCard() throws Exception {
		assertTrue(applet.waitForCard(FULL, 100));
		assertFalse(applet.waitForCard(EMPTY, 100));

		// Moving FULL's card folder into EMPTY after 300 ms acts as inserting a card. The stub
		// looks for the card folder every 20 ms, so the 5 s wait ends soon after the move.
		applet.initReader(EMPTY);
		new Thread(() -> {
			try {
				Thread.sleep(300);
				Files.move(readers.resolve(FULL + "/card"), readers.resolve(EMPTY + "/card"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		assertTrue(applet.waitForCard(5000));
		// The card that came in is powered on: it answers at once.
		assertNotNull(applet.getICCIDInformation());
	}

	@Test
	public void readsOwner() throws Exception {
		// The getters without a reader name use the reader opened by initReader. The named
		// overloads need no initReader, as the calls after closeReader show.
		applet.initReader(FULL);
		OwnerInformation o = applet.getOwnerInformation();
		applet.closeReader();
		assertEquals("1234567890123456", o.PolicyNumber);
		assertEquals("ИВАНОВ", o.Identity_1);
		assertEquals("ИВАНОВИЧ", o.Identity_3);
		assertEquals(1, o.Sex);
		assertEquals("15.03.1980", day(o.BirthDate));
		assertEquals("РОССИЯ", o.Citizenship.CoutryCyrillicName);
		assertEquals(128, o.Photo.photo.length);

		o = applet.getOwnerInformation(FULL);
		assertEquals("МОСКВА", o.BirthPlace);
		assertEquals("31.12.2030", day(o.ExpireDate));
		assertEquals("01.02.2011", day(o.IssueDate));
	}

	@Test
	public void readsSecurity() throws Exception {
		String out = printed(() -> applet.getSecurityInformation(FULL).Print());
		assertTrue(out, out.endsWith("data = 30 08 02 01 01 04 03 AA BB CC\n"));
	}

	@Test
	public void readsInsurer() throws Exception {
		applet.initReader(FULL);
		IMOInformation imo = applet.getIMOInformation();
		applet.closeReader();
		assertEquals("1234567890123", imo.OGRN);
		assertEquals("01.02.2011", day(imo.InsuranceStartDate));
		assertEquals("51 51 51 51 51 51 51 51", HexString.hexify(imo.EDS.Signature));

		imo = applet.getIMOInformation(FULL);
		assertEquals("45000000000", imo.OKATO);
		assertEquals("31.12.2030", day(imo.InsuranceExpireDate));
		assertEquals("62 62 62 62 62 62 62 62", HexString.hexify(imo.EDS.Certificate));
	}

	@Test
	public void readsCardId() throws Exception {
		applet.initReader(FULL);
		CardIDInformation id = applet.getCardIdInformation();
		applet.closeReader();
		assertEquals("01 02 03 04 05 06 07 08", HexString.hexify(id.SerialNumber));
		// Compared as 0x0102, that is 258; the console dump prints the same value as 0102.
		assertEquals(0x0102, id.CardVersion);

		id = applet.getCardIdInformation(FULL);
		assertEquals(1, id.CardType);
		assertEquals("00 00 06 43", HexString.hexify(id.InstitutionID));
	}

	@Test
	public void readsICCID() throws Exception {
		applet.initReader(FULL);
		ICCIDInformation iccid = applet.getICCIDInformation();
		applet.closeReader();
		// IssuerCode is a byte, so 0x96 is cast to compare as -106 on both sides.
		assertEquals((byte) 0x96, iccid.IssuerCode);

		iccid = applet.getICCIDInformation(FULL);
		assertEquals("01 23 45 67 89", HexString.hexify(iccid.IssuerData));
	}

	@Test
	public void readsWholePolicy() throws Exception {
		PolisInformation pi = applet.getPolisInformation(FULL);
		assertEquals("00 00", HexString.hexify(pi.cardid.AdditionalInfo));
		assertEquals("01 23 45 67 89", HexString.hexify(pi.iccid.IssuerData));
		assertEquals("ИВАН", pi.owner.Identity_2);
		assertNotNull(pi.security);
		assertEquals("1234567890123", pi.imo.OGRN);

		pi = applet.getPolisInformation(EMPTY);
		assertTrue(pi.cardid == null && pi.iccid == null && pi.owner == null && pi.security == null && pi.imo == null);
	}

	@Test
	public void consoleDumpPrintsCard() throws Exception {
		// The stub names each reader after its folder, so this rename gives the card's reader this
		// name for test and test2.
		Files.move(readers.resolve(FULL), readers.resolve("Gemplus USB Smart Card Reader 0"));
		PolisCardAPI api = new PolisCardAPI();
		for (Job job : new Job[] { api::test, api::test2 }) {
			String out = printed(job);
			// Each expected line must appear whole and end with a newline; the failure message
			// carries the full output.
			for (String line : new String[] { "wait result  = true", "PolicyNumber = 1234567890123456", "BirthDate = 15.03.1980",
					"CoutryCyrillicName = РОССИЯ", "data = 30 08 02 01 01 04 03 AA BB CC", "OKATO = 45000000000",
					"InsuranceExpireDate = 31.12.2030", "Signature = 51 51 51 51 51 51 51 51", "CardVersion = 0102",
					"IssuerData = 01 23 45 67 89", "Done !!!" })
				assertTrue(line + " in\n" + out, out.contains(line + "\n"));
		}
	}

	// The rules and error paths that the jobs rest on

	@Test
	public void cardWithoutOmsApplicationIsRefused() throws Exception {
		// After the rename, SELECT by name finds the folder neither under card nor under an
		// application, and the stub answers 6A82.
		Files.move(app, app.resolveSibling("other"));
		Exception e = assertThrows(Exception.class, () -> applet.getOwnerInformation(FULL));
		assertTrue(e.getMessage(), e.getMessage().startsWith("Ошибка при выборе апплета ОМС на карте (AID 666F6D735F726F6F74)."));
		// The failed reads still power the card off.
		assertTrue(FolderReaders.connected.isEmpty());
		// getPolisInformation throws here, whereas with an empty reader it gives nulls.
		assertThrows(Exception.class, () -> applet.getPolisInformation(FULL));
		assertTrue(FolderReaders.connected.isEmpty());
	}

	@Test
	public void fileWithOtherRootTagGivesNull() throws Exception {
		// Replaces the file with a TLV whose root tag is 60, holding 41 01 96; the stub skips the
		// spaces when it parses the hex.
		Files.writeString(app.resolve("0003"), "60 03 41 01 96");
		assertNull(applet.getCardIdInformation(FULL));
	}

	@Test
	public void missingFileNamesCommandAndStatus() throws Exception {
		// Without 0202, SELECT with P1 02 and file id 0202 finds no file and the stub answers
		// 6A82. The message gives the command as 00 A4 02 0C, length 02, data 0202.
		Files.delete(app.resolve("FOMS_ID/0202"));
		Exception e = assertThrows(Exception.class, () -> applet.getSecurityInformation(FULL));
		assertEquals("Apdu: 00A4020C020202 returns sw = 0x6A82", e.getMessage());
	}

	@Test
	public void unknownReaderIsRefused() {
		assertThrows(Exception.class, () -> applet.getOwnerInformation("No such reader"));
	}

	@Test
	public void readPastEndIsSentAgainWithRemainingLength() throws Exception {
		// Raw APDUs: select the application, select EF 0002, then READ BINARY from offset 8 (P1 P2
		// 00 08) asking for 16 bytes (Le 10).
		SmartCardReader reader = new SmartCardReader(FULL);
		reader.PowerOn();
		reader.Apdu(HexString.parseHexString("00A4040C09666F6D735F726F6F74"));
		reader.Apdu(HexString.parseHexString("00A4020C020002"));
		// The file holds 12 bytes, so the stub answers 6C04. SmartCardReader resends with Le 04
		// and gets the last four bytes with 9000.
		SmartCardReader.CardResponse r = reader.Apdu(HexString.parseHexString("00B0000810"));
		assertEquals("23 45 67 89", HexString.hexify(r.data));
		assertEquals("90 00", HexString.hexify(new byte[] { r.sw1, r.sw2 }));
	}
}
