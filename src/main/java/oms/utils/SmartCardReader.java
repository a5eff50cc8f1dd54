/*
 * Drives a PC/SC card reader through javax.smartcardio. A reader is chosen by name when the object
 * is built. PowerOn connects to the card and opens its basic channel, and Apdu, Tpdu, PowerOff and
 * GetCurrentProtocol all use that channel, so PowerOn must come first. Apdu follows status words
 * 6C and 61 and joins all returned data into one response. Platform failures are rethrown as
 * SmartCardReaderException, carrying only the message.
 */
package oms.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

public class SmartCardReader {
	public enum EnScProtocol {NotDefined, T0, T1, TCL};

	public class CardResponse {
		public byte sw1, sw2;
		public byte[] data;

		public CardResponse(byte sw1, byte sw2, byte[] data) {
			super();
			this.sw1 = sw1;
			this.sw2 = sw2;
			this.data = data;
		}	

	}

	private CardTerminal cardTerminal = null; 
	/**
	 * Set by PowerOn and cleared by PowerOff; it stays null while no card is connected.
	 */
	private CardChannel cardChannel = null;	

	// -----------------------------------------------
	// Геттеры

	public static String[] GetReadersList()
			throws SmartCardReaderException {
		try {
			List<CardTerminal> list = TerminalFactory.getDefault().terminals().list();
			int l = list.size();
			String[] res = new String[l];
			for (int i = 0; i < l; i++) {
				res[i] = list.get(i).getName();
			}
			return res;
		} catch (Exception ex) {
			throw new SmartCardReaderException(ex.getMessage());
		}
	}
	
	/**
	 * An unknown name makes getTerminal return null, which is turned into an error, so
	 * cardTerminal is never null once the constructor returns.
	 */
	public SmartCardReader(String readerName) throws SmartCardReaderException {
		try {
			cardTerminal = TerminalFactory.getDefault().terminals().getTerminal(readerName);
			if (cardTerminal == null) {
				throw new Exception("Invalid terminal name");
			}
		} catch (Exception ex) {
			throw new SmartCardReaderException(ex.getMessage());
		}
	}	

	// -----------------------------------------------
	// Дополнительные функции

	public boolean IsCardInserted() throws SmartCardReaderException {
		try {
			return cardTerminal.isCardPresent();
		} catch (Exception ex) {
			throw new SmartCardReaderException(ex.getMessage());
		}
	}

	public byte[] PowerOn() throws SmartCardReaderException {
		try {
			// "*" accepts any protocol, and the card's answer-to-reset bytes are returned.
			Card card = cardTerminal.connect("*");
			cardChannel = card.getBasicChannel();
			return card.getATR().getBytes();
		} catch (Exception ex) {
			throw new SmartCardReaderException(ex.getMessage());
		}
	}

	public void PowerOff() throws SmartCardReaderException {
		try {
			// Passing true resets the card. The channel is cleared on both paths, so a failed
			// disconnect does not leave a stale channel behind.
			cardChannel.getCard().disconnect(true);
			cardChannel = null;
		} catch (Exception ex) {
			cardChannel = null;
			throw new SmartCardReaderException(ex.getMessage());
		}
	}

	public boolean WaitForCard(int ms) throws SmartCardReaderException {
		try {
			// A timeout of zero waits indefinitely. Only CardException is wrapped here; other
			// exceptions pass through unchanged.
			return cardTerminal.waitForCardPresent(ms);
		} catch (CardException ex) {
			throw new SmartCardReaderException(ex.getMessage());
		}
	}

	public CardResponse Apdu(byte[] command) throws SmartCardReaderException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		CardResponse resp = Pdu(command, os);

		resp.data = os.toByteArray();

		return resp;
	}	

	public CardResponse Tpdu(byte[] command) throws SmartCardReaderException {
		try {
			// Makes a single exchange and leaves status words 61 and 6C to the caller, which is
			// what Pdu handles.
			ResponseAPDU rapdu = cardChannel.transmit(new CommandAPDU(command));			
			return new CardResponse((byte) rapdu.getSW1(), (byte) rapdu.getSW2(), rapdu.getData());
		} catch (Exception ex) {
			throw new SmartCardReaderException(ex.getMessage());
		}
	}

	public EnScProtocol GetCurrentProtocol() {
		try {
			switch (cardChannel.getCard().getProtocol()) {
			case "T=0": return EnScProtocol.T0;
			case "T=1": return EnScProtocol.T1;
			case "T=CL": return EnScProtocol.TCL;
			default: return EnScProtocol.NotDefined;
			} 
		} catch (Exception ex) {				
			return EnScProtocol.NotDefined;
		}
	}

	// -----------------------------------------------
	// Закрытые функции

	private CardResponse Pdu(byte[] cmd, ByteArrayOutputStream os) throws SmartCardReaderException {
		CardResponse resp = Tpdu(cmd);

		try {
			os.write(resp.data);
		} catch (IOException ex) {
			throw new SmartCardReaderException(ex.getMessage());
		}

		if (resp.sw1 == (byte) 0x6C) {
			// повторяем команду с длиной ответа из SW2
			byte[] tmp = cmd.clone();
			// Byte 4 is the Le byte of a short command, so the command must be at least five bytes
			// long. For example, an answer of 6C 20 resends the same command with Le set to 20.
			tmp[4] = resp.sw2;
			return Pdu(tmp, os);
		} else if(resp.sw1 == (byte) 0x61) {
			//требуется чтение остатка ответа
			byte[] c = { 0x00, (byte) 0xC0, 0x00, 0x00, resp.sw2 };
			return Pdu(c, os);
		} 

		return resp;
	}

}
