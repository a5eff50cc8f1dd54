/*
 * Reads the data files of a smart card through a SmartCardReader and turns them into this
 * package's info objects. Each getter selects the applet, then a DF and an EF with SELECT
 * commands, which are written as labelled hex strings and flattened by prepareExCommand. It reads
 * the file with chunked READ BINARY in readAllFile, checks the root tag and passes the bytes to
 * the matching Parse. The _reader field is the shared session: no-argument getters need initReader
 * first and closeReader last, while the readerName overloads open, read and close on their own.
 */
package oms.api;

import oms.utils.HexString;
import oms.utils.NumUtil;
import oms.utils.SmartCardReader;
import oms.utils.SmartCardReaderException;
import oms.utils.TLVHelper;
import oms.utils.tlv.TLV;
import oms.utils.tlv.Tag;

public class PolisCardAPI {

	private SmartCardReader _reader;
	private byte[] _atr;

	public PolisCardAPI() {
	}

	/**
	 * Demo of the per-call overloads: each getter opens the named reader, reads one record and
	 * closes it again.
	 */
	public void test() throws Exception {

		String readerName = "Gemplus USB Smart Card Reader 0";

		System.out.println("Wait for card reader");
		boolean wait_res = waitForCard(readerName, 10000);
		System.out.println("wait result  = " + wait_res);

		OwnerInformation info = getOwnerInformation(readerName);
		if (info != null)
			info.Print();
		else
			System.out.println("Can't get information");

		SecurityInformation si = getSecurityInformation(readerName);
		if (si != null)
			si.Print();
		else
			System.out.println("Can't get information");

		IMOInformation imo_info = getIMOInformation(readerName);
		if (imo_info != null)
			imo_info.Print();
		else
			System.out.println("Can't get information");

		CardIDInformation card_info = getCardIdInformation(readerName);
		if (card_info != null)
			card_info.Print();
		else
			System.out.println("Can't get information");

		ICCIDInformation iccid_info = getICCIDInformation(readerName);
		if (iccid_info != null)
		    iccid_info.Print();
		else
			System.out.println("Can't get information");

		log("Done !!!");
	}

	/**
	 * Demo of the session style: one initReader, a wait, five reads over the same connection, then
	 * one closeReader.
	 */
	public void test2() throws Exception {

		String readerName = "Gemplus USB Smart Card Reader 0";

		initReader(readerName);

		System.out.println("Wait for card reader");
		boolean wait_res = waitForCard(10000);
		System.out.println("wait result  = " + wait_res);

		OwnerInformation info = getOwnerInformation();
		if (info != null)
			info.Print();
		else
			System.out.println("Can't get information");

		SecurityInformation si = getSecurityInformation();
		if (si != null)
			si.Print();
		else
			System.out.println("Can't get information");

		IMOInformation imo_info = getIMOInformation();
		if (imo_info != null)
			imo_info.Print();
		else
			System.out.println("Can't get information");

		CardIDInformation card_info = getCardIdInformation();
		if (card_info != null)
			card_info.Print();
		else
			System.out.println("Can't get information");
		
		ICCIDInformation iccid_info = getICCIDInformation();
		if (iccid_info != null) 
		   iccid_info.Print();
		else
			System.out.println("Can't get information");


		closeReader();
		log("Done !!!");
	}

	/**
	 * A reader that can't be opened throws; a failed power-on, as with no card inserted, is logged
	 * and swallowed.
	 */
	public void initReader(String readerName) throws SmartCardReaderException {
		_reader = new SmartCardReader(readerName);
		try {
			_atr = _reader.PowerOn();
		} catch (SmartCardReaderException e) {
			logError(e);
		}

	}

	/**
	 * Picks a reader by its index in the system list. An empty list returns without setting
	 * _reader, and errors are logged, not thrown.
	 */
	public void initReader(int readerNumber) {
		try {
			String[] readerNames = SmartCardReader.GetReadersList();
			if (readerNames.length == 0)
				return;
			
			initReader(readerNames[readerNumber]);
			
		} catch (SmartCardReaderException e) {
			logError(e);
		}
			
	}
	
	public boolean isCardInserted() throws SmartCardReaderException {
		return _reader.IsCardInserted();
	}

	/**
	 * Opens the named reader only to wait, then powers it off and drops it, so a later call must
	 * open it again.
	 */
	public boolean waitForCard(String readerName, int ms)
			throws SmartCardReaderException {

		initReader(readerName);

		boolean res = _reader.WaitForCard(ms);

		closeReader();

		return res;
	}

	/**
	 * Needs initReader first. A card that arrives within ms is powered on; a card that is already
	 * inserted returns true at once.
	 */
	public boolean waitForCard(int ms) throws SmartCardReaderException {

		if (!_reader.IsCardInserted()) {

			boolean res_wait = _reader.WaitForCard(ms);

			if (res_wait)
				_reader.PowerOn();

			return res_wait;
		} else
			return true;
	}

	public String[] getReadersList() throws SmartCardReaderException {
		String[] readers = null;
		try {
			readers = SmartCardReader.GetReadersList();
		} catch (SmartCardReaderException e) {
			logError(e);
			throw e;
		}
		return readers;
	}

	/**
	 * A power-off failure is only logged, and _reader is nulled either way, so a no-argument
	 * getter called afterwards needs a new initReader.
	 */
	public void closeReader() {
		try {
			_reader.PowerOff();
		} catch (SmartCardReaderException e) {
			logError(e);
		}
		_reader = null;
	}

	/**
	 * Status bytes are signed Java bytes, so each is masked with 0xff before the comparison with
	 * 90 00, the only status accepted.
	 */
	private boolean checkApduAnswer(SmartCardReader.CardResponse result) {
		if (result != null && (result.sw1 & 0xff) == 0x90
				&& (result.sw2 & 0xff) == 0x00)
			return true;
		else
			return false;
	}

	/**
	 * Sends one hex-encoded command and returns the response data as hex. A null response, or any
	 * status other than 90 00, becomes an exception whose message includes the status, such as sw
	 * = 0x6A82; errors are logged and rethrown.
	 */
	private String apdu(String hexString) throws Exception {
		try {

			SmartCardReader.CardResponse result = _reader.Apdu(HexString
					.parseHexString(hexString));

			if (result == null)
				throw new Exception(String.format(
						"Apdu: %s returns null", hexString));
			if (!checkApduAnswer(result)) {
				String message = String.format(
						"Apdu: %s returns sw = 0x%02X%02X", hexString,
						NumUtil.getUnsignedValue(result.sw1),
						NumUtil.getUnsignedValue(result.sw2)
						);
				throw new Exception(message);
			}
			return HexString.hexify(result.data);

		} catch (Exception e) {
			logError(e);
			throw e;
		}
	}

	// hexString - command apdu in format:
	// CLA:-INS:-P1:-P2:-Lc:-Data:-Le:---------(spaces in any place)
	// or
	// as ordinary apdu - "00-A4-04-0C-09-66-6F-6D-73-5F-72-6F-6F-74"
	private String prepareExCommand(String hexString) {
		// Strips labels, dashes and spaces, so "CLA:00 INS:B0 P1:00 P2:10 Le:05" becomes
		// "00B0001005".
		hexString = hexString.replace("CLA:", "");
		hexString = hexString.replace("INS:", "");
		hexString = hexString.replace("P1:", "");
		hexString = hexString.replace("P2:", "");
		hexString = hexString.replace("Lc:", "");
		hexString = hexString.replace("Data:", "");
		hexString = hexString.replace("Le:", "");
		hexString = hexString.replace("-", "");
		hexString = hexString.replace(" ", "");

		return hexString;
	}

	private String apduEx(String hexString) throws Exception {

		hexString = prepareExCommand(hexString);

		return apdu(hexString);
	}

	private void log(String message) {
		System.out.println(message);
	}

	private void logError(Exception e) {
		log(e.getMessage());
	}

	/**
	 * The applet must be selected before any file access. On failure, the error is replaced by a
	 * user-facing message that keeps the original text.
	 */
	public void select() throws Exception {
		try {
			apdu("00A4040C09666F6D735F726F6F74");
		} catch (Exception e) {
			String message = "Ошибка при выборе апплета ОМС на карте (AID 666F6D735F726F6F74). "
					+ "\nУбедитесь, что вставлена карта ОМС полиса. "
					+ "\nСообщение об ошибке: "
					+ (e.getMessage() != null ? "\"" + e.getMessage() + "\""
							: "");
			throw new Exception(message);
		}
	}

	void selectOwnershipInformationFile() throws Exception {
		selectEF(new byte[] { 0x02, 0x01 });
	}

	void selectSecurityInformationFile() throws Exception {
		selectEF(new byte[] { 0x02, 0x02 });
	}

	/**
	 * The current insurer file has no fixed id: the two bytes returned by GET DATA are used
	 * directly as the EF id.
	 */
	void selectCurrentIMOFile() throws Exception {
		String s_current_imo_fiel_id = getData();

		byte[] current_imo_fiel_id = HexString
				.parseHexString(s_current_imo_fiel_id);

		selectEF(current_imo_fiel_id);
	}

	/**
	 * Builds a SELECT with P1 = fileType, P2 0C and Lc = the id length in bytes. For EF "00-02",
	 * the id becomes "0002" and Lc = 4/2 = 2, giving 00A4020C020002.
	 */
	void selectEFDF(byte fileType, String id) throws Exception {

		id = prepareExCommand(id);
		String s_p1 = String.format("%02X", fileType & 0xff).toUpperCase();
		String command = String.format(
				"CLA:00 INS:A4 P1:%s P2:0C Lc:%02x Data:%s", s_p1,
				(id != null ? id.length() / 2 : 0), (id != null ? id : ""));

		apduEx(command);

	}

	void selectDF(String id) throws Exception {
		selectEFDF((byte) 0x04, id);
	}

	void selectDF(byte[] id) throws Exception {
		selectDF(HexString.hexify(id));
	}

	void selectEF(String id) throws Exception {
		selectEFDF((byte) 0x02, id);
	}

	void selectEF(byte[] id) throws Exception {
		selectEF(HexString.hexify(id));
	}
	
	/**
	 * Each DF/EF helper re-selects the applet first, so the helpers work in any order within a
	 * session.
	 */
	void selectDF_Owner() throws Exception
	{
	   select();
       selectDF( "46-4F-4D-53-5F-49-44");
	}
	
	void selectDF_IMO() throws Exception
	{
	   select();
       selectDF( "46-4F-4D-53-5F-49-4E-53");
	}
	
	void selectEF_ICCID() throws Exception
	{
	   select();
       selectEF( "00-02");
	}
	
	void selectEF_CardID() throws Exception
	{
	   select();
       selectEF( "00-03");
	}

	/**
	 * The offset is split into a high byte in P1 and a low byte in P2, so offset 300 = 0x012C
	 * gives P1 01 and P2 2C.
	 */
	String readBinary1(int offset, int Le) throws Exception {
		byte p1 = (byte) (offset >> 8);
		byte p2 = (byte) (offset & 0xFF);

		String command = String.format("CLA:00 INS:B0 P1:%02x P2:%02x Le:%02x",
				p1, p2, Le);

		return apduEx(command);
	}

	/**
	 * Reads in commands of at most 220 bytes and concatenates the hex answers; a length of 500
	 * takes 220, 220 and 60. The do-while still sends one command for a length of 0.
	 */
	String readBinary(int offset, int length) throws Exception {
		String answer = "";

		int max_le = 220;
		int read_len = 0;
		do {
			int remains_to_read = length - read_len;
			int le = remains_to_read > max_le ? max_le : remains_to_read;

			answer += readBinary1(offset + read_len, le);

			read_len += le;

		} while (read_len < length);

		return answer;
	}

	/**
	 * GET DATA with P1 01, P2 B0 and Le 02; both selectCurrentIMOFile and getCurrentIMO rely on
	 * its two-byte answer.
	 */
	String getData() throws Exception {
		return apduEx("CLA:00 INS:CA P1:01 P2:B0 Le:02");
	}

	/**
	 * Rebuilds the whole file as tag, length and value. It reads the one-byte root tag at offset 0
	 * and the first length byte at offset 1, lets readLen resolve a long-form length from offset
	 * 2, then reads the value after the length field. For example, 62 81 C8 gives len1 129, then
	 * one more length byte C8 = 200. The tag's number, class and constructed flag rebuild a TLV
	 * whose binary form starts with the root tag checked later.
	 */
	byte[] readAllFile() throws Exception {

		// read first 2 bytes: tag and filelength
		String s_root_tag = readBinary(0, 1);

		String s_len1 = readBinary(1, 1);

		int len1 = Integer.parseInt(s_len1, 16);

		int len = readLen(len1, 2);
		int data_offset = 1 + TLV.lenBytes(len);

		String s_data = readBinary(data_offset, len);

		byte[] tlv_data = HexString.parseHexString(s_data);

		int root_tag = Integer.parseInt(s_root_tag, 16);

		int root_tag_number = TLVHelper.GetTlvTagNumber(root_tag);
		byte root_tag_class = TLVHelper.GetTlvTagClass(root_tag);
		boolean root_tag_is_constructed = TLVHelper
				.GetTlvTagIsConstructed(root_tag);

		TLV tlv = new TLV(new Tag(root_tag_number, root_tag_class,
				root_tag_is_constructed), tlv_data);

		tlv.setValue(tlv_data);

		return tlv.toBinary();
	}

	/**
	 * Returns null when no card is inserted or the root tag is not OwnerInformation; selection and
	 * read errors propagate as exceptions.
	 */
	public OwnerInformation getOwnerInformation() throws Exception {

		OwnerInformation oi = null;

		if (isCardInserted()) {
			
			selectDF_Owner();
			selectOwnershipInformationFile();
			
			byte[] data = readAllFile();
			
			if (!checkAnswerFirstByte(data, OmsTlvTags.OwnerInformation))
				return null;
			
			oi = new OwnerInformation();
			oi.Parse(data);
		}
		
		return oi;
	}

	/**
	 * Opens the reader and closes it in finally, even when reading throws.
	 */
	public OwnerInformation getOwnerInformation(String readerName)
			throws Exception {
		
		OwnerInformation oi = null;
		
		initReader(readerName);
		try {
			if (isCardInserted()) 
				oi = getOwnerInformation();
		} finally {
			closeReader();
		}
				
		return oi;
	}

	public SecurityInformation getSecurityInformation() throws Exception {

		SecurityInformation si = null;
		
		if (isCardInserted()) {
			
		selectDF_Owner();
		selectSecurityInformationFile();

		byte[] data = readAllFile();

		if (!checkAnswerFirstByte(data, OmsTlvTags.SecurityInformation))
			return null;

		si = new SecurityInformation();
		si.Parse(data);
		}
		
		return si;
	}
	
	public SecurityInformation getSecurityInformation(String readerName) throws Exception
	{		
		SecurityInformation si = null;
		
		initReader(readerName);
		try {
			if (isCardInserted()) 
			    si = getSecurityInformation();
		} finally {
			closeReader();
		}
		
		return si;
	}

	public IMOInformation getIMOInformation() throws Exception {
		IMOInformation oi = null;
		
		if (isCardInserted()) {
			
			selectDF_IMO();
			selectCurrentIMOFile();

			byte[] data = readAllFile();

			if (!checkAnswerFirstByte(data, OmsTlvTags.CurrentIMOInformation))
				return null;

			oi = new IMOInformation();
			oi.Parse(data);
	    }
		
		return oi;
	}
	
	public IMOInformation getIMOInformation(String readerName) throws Exception {
		
		IMOInformation imo_info = null;
		
		initReader(readerName);
		try {
			if (isCardInserted()) 
			    imo_info = getIMOInformation();
		} finally {
			closeReader();
		}
		
		return imo_info;
	}

	public CardIDInformation getCardIdInformation() throws Exception {
		CardIDInformation ci = null;
		
		if (isCardInserted()) {
			
		selectEF_CardID();
		byte[] data = readAllFile();

		if (!checkAnswerFirstByte(data, OmsTlvTags.CardIdInformation))
			return null;

		ci = new CardIDInformation();
		ci.Parse(data);
	    }
		
		return ci;
	}
	
	/**
	 * Unlike the other reader-name overloads, this one skips its own card check and relies on the
	 * one in getCardIdInformation.
	 */
	public CardIDInformation getCardIdInformation(String readerName) throws Exception{
		
		initReader(readerName);
		
		CardIDInformation card_info;
		try {
			card_info = getCardIdInformation();
		} finally {
			closeReader();
		}
		
		return card_info;
	}
	
	public ICCIDInformation getICCIDInformation() throws Exception {
		ICCIDInformation icc_info = null;
		
		if (isCardInserted()) {
			
		selectEF_ICCID();
		byte[] data = readAllFile();

		if (!checkAnswerFirstByte(data, OmsTlvTags.ICCIDInformation))
			return null;

		icc_info = new ICCIDInformation();
		icc_info.Parse(data);
	    }
		
		return icc_info;
	}
	
	public ICCIDInformation getICCIDInformation(String readerName) throws Exception{
		
		initReader(readerName);
		
		ICCIDInformation icc_info;
		try {
			icc_info = getICCIDInformation();
		} finally {
			closeReader();
		}
		
		return icc_info;
	}
	
	/**
	 * Reads all five records in one session. With no card, or with a record whose root tag
	 * mismatches, that field is not set, but the PolisInformation is still returned unless an
	 * exception propagates.
	 */
	public PolisInformation getPolisInformation(String readerName) throws Exception {
		
		PolisInformation pi = new PolisInformation();
		
		initReader(readerName);
		try {
			if (isCardInserted()) {
				pi.cardid = getCardIdInformation();
				pi.iccid = getICCIDInformation();
				pi.owner = getOwnerInformation();
				pi.security = getSecurityInformation();
				pi.imo = getIMOInformation();
			}
		} finally {
			closeReader();
		}
		
		return pi;
	}
	
	public byte[] getCurrentIMO() throws Exception
	{
		String s_current_imo = getData();
		
		if (s_current_imo == null) {
			log ("Can't get current imo");
			return null;
		}
		
		return HexString.parseHexString(s_current_imo);
	}

	/**
	 * Decodes a BER length. A value below 128 is the length itself. Values 0x81 to 0x84 give, in
	 * the low nibble, how many length bytes follow at lenStartOffset, so 0x82 followed by 01 2C
	 * gives 300. A value of 128, or 133 and up, is logged and returns -1.
	 */
	int readLen(int firtlenByte, int lenStartOffset) throws Exception {
		if (firtlenByte < 128)
			return firtlenByte;
		else if (firtlenByte == 128 || firtlenByte >= 133) {
			log("Wrong len tag!");
			return -1;
		}

		int len_len = firtlenByte & 0xF;

		String s_len = readBinary(lenStartOffset, len_len);
		s_len = s_len.replace(" ", "");

		return Integer.parseInt(s_len, 16);
	}

	/**
	 * data[0] is a signed byte compared with an int, which can match only tags below 0x80, as
	 * every OmsTlvTags value is. Null or empty data fails with a logged message.
	 */
	boolean checkAnswerFirstByte(byte[] data, int controlTag) {
		if (!(data == null || data.length == 0 || data[0] != controlTag)) {
			return true;
		} else {
			log(String.format("Can't find tag 0x%02x", controlTag));
			return false;
		}
	}


}
