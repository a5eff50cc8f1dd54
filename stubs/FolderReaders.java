/*
 * Stand-in for PC/SC card readers and the OMS policy cards in them: a javax.smartcardio provider of
 * the TerminalFactory type "Folders". It serves readers from the folder named by the system property
 * stub.readers, read afresh at each call: each subfolder is a reader, and its subfolder "card", while
 * it exists, is the inserted card. The card answers SELECT, READ BINARY and GET DATA from its files,
 * which hold hex text. Selected by -Djava.security.properties=stubs/java.security and
 * -Djavax.smartcardio.TerminalFactory.DefaultType=Folders.
 */
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

import oms.utils.HexString;

public class FolderReaders extends Provider {

	private static final long serialVersionUID = 1L;

	// Cards connected and not yet disconnected, so a test can see whether a reader was released.
	static final Set<Card> connected = ConcurrentHashMap.newKeySet();

	public FolderReaders() {
		super("FolderReaders", "1.0", "Card readers and cards served from folders");
		put("TerminalFactory.Folders", Factory.class.getName());
	}

	public static class Factory extends TerminalFactorySpi {
		public Factory(Object params) {
		}

		@Override
		protected CardTerminals engineTerminals() {
			return new CardTerminals() {
				@Override
				public List<CardTerminal> list(State state) {
					// The state argument is ignored and every reader folder is returned;
					// javax.smartcardio's CardTerminals.list(State) returns only the terminals in
					// that state.
					File[] dirs = new File(System.getProperty("stub.readers")).listFiles(File::isDirectory);
					Arrays.sort(dirs);
					List<CardTerminal> readers = new ArrayList<CardTerminal>();
					for (File dir : dirs)
						readers.add(new Reader(dir));
					return readers;
				}

				@Override
				public boolean waitForChange(long timeout) {
					// This always throws here; the library method blocks until a card is inserted
					// or removed, or until the timeout ends.
					throw new UnsupportedOperationException();
				}
			};
		}
	}

	static class Reader extends CardTerminal {
		private final File card;
		private final String name;

		Reader(File dir) {
			card = new File(dir, "card");
			name = dir.getName();
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean isCardPresent() {
			return card.isDirectory();
		}

		@Override
		public Card connect(String protocol) throws CardException {
			if (!isCardPresent())
				throw new CardNotPresentException("No card in " + name);
			FolderCard c = new FolderCard(card);
			connected.add(c);
			return c;
		}

		@Override
		public boolean waitForCardPresent(long timeout) throws CardException {
			long until = System.currentTimeMillis() + timeout;
			while (!isCardPresent()) {
				if (timeout != 0 && System.currentTimeMillis() >= until)
					return false;
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					throw new CardException(e);
				}
			}
			return true;
		}

		@Override
		public boolean waitForCardAbsent(long timeout) {
			throw new UnsupportedOperationException();
		}
	}

	static class FolderCard extends Card {
		private static final byte[] NONE = new byte[0];
		private final File card;
		// The selected application, the folder whose EFs SELECT P1 02 finds, and the selected EF.
		private File app, folder, ef;

		private final CardChannel channel = new CardChannel() {
			@Override
			public Card getCard() {
				return FolderCard.this;
			}

			@Override
			public int getChannelNumber() {
				return 0;
			}

			@Override
			public ResponseAPDU transmit(CommandAPDU command) throws CardException {
				try {
					return answer(command);
				} catch (IOException e) {
					throw new CardException(e);
				}
			}

			@Override
			public int transmit(ByteBuffer command, ByteBuffer response) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void close() {
				throw new IllegalStateException("The basic channel cannot be closed");
			}
		};

		FolderCard(File card) {
			this.card = card;
			folder = card;
		}

		private ResponseAPDU answer(CommandAPDU c) throws IOException {
			switch (c.getINS()) {
			case 0xA4:
				if (c.getP1() == 0x04) {
					String name = new String(c.getData(), StandardCharsets.US_ASCII);
					if (new File(card, name).isDirectory())
						app = folder = new File(card, name);
					else if (app != null && new File(app, name).isDirectory())
						folder = new File(app, name);
					else
						return status(NONE, 0x6A82);
					ef = null;
				} else {
					File f = new File(folder, HexFormat.of().withUpperCase().formatHex(c.getData()));
					if (!f.isFile())
						return status(NONE, 0x6A82);
					ef = f;
				}
				return status(NONE, 0x9000);
			case 0xB0:
				if (ef == null)
					return status(NONE, 0x6986);
				byte[] content = read(ef);
				int offset = (c.getP1() << 8) | c.getP2();
				if (offset >= content.length)
					return status(NONE, 0x6B00);
				int rest = content.length - offset;
				if (c.getNe() > rest)
					return status(NONE, 0x6C00 | rest);
				return status(Arrays.copyOfRange(content, offset, offset + c.getNe()), 0x9000);
			case 0xCA:
				File data = new File(folder, String.format("%02X%02X", c.getP1(), c.getP2()));
				return data.isFile() ? status(read(data), 0x9000) : status(NONE, 0x6A88);
			default:
				return status(NONE, 0x6D00);
			}
		}

		private static byte[] read(File f) throws IOException {
			return HexString.parseHexString(Files.readString(f.toPath()));
		}

		private static ResponseAPDU status(byte[] data, int sw) {
			byte[] r = Arrays.copyOf(data, data.length + 2);
			r[data.length] = (byte) (sw >> 8);
			r[data.length + 1] = (byte) sw;
			return new ResponseAPDU(r);
		}

		@Override
		public ATR getATR() {
			return new ATR(new byte[] { 0x3B, 0x02, 0x14, 0x50 });
		}

		@Override
		public String getProtocol() {
			return "T=1";
		}

		@Override
		public CardChannel getBasicChannel() {
			return channel;
		}

		@Override
		public CardChannel openLogicalChannel() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void beginExclusive() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void endExclusive() {
			throw new UnsupportedOperationException();
		}

		@Override
		public byte[] transmitControlCommand(int controlCode, byte[] command) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Here reset is ignored, and the card and its channel keep answering. In
		 * javax.smartcardio, disconnect(true) resets the card, and later calls that need the card
		 * throw IllegalStateException.
		 */
		@Override
		public void disconnect(boolean reset) {
			connected.remove(this);
		}
	}
}
