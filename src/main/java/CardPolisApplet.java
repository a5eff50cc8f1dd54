/*
 * Exposes a smart-card API through an applet: each public method makes one call on the shared
 * PolisCardAPI inside AccessController.doPrivileged, so permission checks made by that API stop at
 * this applet's frame instead of also checking whatever code called it. A PrivilegedAction cannot
 * throw checked exceptions, so most methods build a small holder object inside the action and
 * store either the result or the caught exception in it. After the action returns, the method
 * either rethrows the failure or returns the result. The API object exists only between init and
 * destroy, and most queries come in pairs: one without a reader name and one that passes a reader
 * name through.
 */
import java.applet.Applet;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import oms.api.CardIDInformation;
import oms.api.ICCIDInformation;
import oms.api.IMOInformation;
import oms.api.OwnerInformation;
import oms.api.PolisCardAPI;
import oms.api.PolisInformation;
import oms.api.SecurityInformation;
import oms.utils.SmartCardReaderException;

public class CardPolisApplet extends Applet
{
	/**
	 * Every method uses this field. It is set in init, replaced by the private test routine and
	 * nulled in destroy, so a call made outside that window fails with a NullPointerException
	 * thrown inside the privileged action.
	 */
	private PolisCardAPI _api;
	
	@Override
	public void init() {
		super.init();
		_api = new PolisCardAPI();
	}

	@Override
	public void destroy() {
		super.destroy();
		// After this, the wrappers that catch Exception report the NullPointerException as a plain
		// Exception whose message may be null. isCardInserted and closeReader let it propagate,
		// because only checked exceptions are wrapped in PrivilegedActionException.
		_api = null;
	}

	public boolean isCardInserted() {
		try {
			// This form of doPrivileged wraps a checked exception such as SmartCardReaderException
			// in PrivilegedActionException. Unchecked exceptions pass straight out of this method.
			return AccessController.doPrivileged(new PrivilegedExceptionAction<Boolean>() {
				public Boolean run() throws SmartCardReaderException {
					return _api.isCardInserted();
				}	    	
			});    	
		} catch (PrivilegedActionException e) {
			// A reader failure is reported the same way as an empty reader, so callers cannot tell
			// the two apart.
			return false;
		}
	}
	
	public boolean waitForCard(final int ms) throws Exception {
		// The holder carries the result or the failure out of run, since run itself may not throw
		// checked exceptions.
		WaitForCardResult r = AccessController.doPrivileged(new PrivilegedAction<WaitForCardResult>() {
			@Override
			public WaitForCardResult run() {
				WaitForCardResult r = new WaitForCardResult(CardPolisApplet.this);
				// The timeout goes to the API unchanged, with no range check here, so zero or
				// negative values reach it as given.
				r.ms = ms;
				try {
					r.res = _api.waitForCard(r.ms);
				} catch (Exception e) {
					r.ex = e;
				}
				return r;
			}
		});
		// The caller receives a new Exception carrying only the message. The original type, cause
		// and stack trace appear only in the trace printed to standard error.
		if (r.ex != null) {
			r.ex.printStackTrace();
			throw new Exception(r.ex.getMessage());
		}
		return r.res;		
	}
	
	/**
	 * Same capture-and-rethrow flow as waitForCard(int), except that the reader name is also
	 * stored in the holder and passed to the API.
	 */
	public boolean waitForCard(final String readerName, final int ms) throws Exception {
		WaitForCardReaderResult r = AccessController.doPrivileged(new PrivilegedAction<WaitForCardReaderResult>() {
			@Override
			public WaitForCardReaderResult run() {
				WaitForCardReaderResult r = new WaitForCardReaderResult(CardPolisApplet.this);
				r.readerName = readerName;
				r.ms = ms;
				try {
					r.res = _api.waitForCard(r.readerName, r.ms);
				} catch (Exception e) {
					r.ex = e;
				}
				return r;
			}
		});
		if (r.ex != null) {
			r.ex.printStackTrace();
			throw new Exception(r.ex.getMessage());
		}
		return r.res;		
	}

	/**
	 * Nothing is returned on success; the holder carries back only a possible exception.
	 */
	public void initReader(final String readerName) throws Exception {
		InitReaderResult r = AccessController.doPrivileged(new PrivilegedAction<InitReaderResult>() {
			@Override
			public InitReaderResult run() {
				InitReaderResult r = new InitReaderResult(CardPolisApplet.this);
				r.readerName = readerName;
				try {
					_api.initReader(r.readerName);
				} catch (Exception e) {
					r.ex = e;
				}
				return r;
			}
		});
		if (r.ex != null) {
			r.ex.printStackTrace();
			throw new Exception(r.ex.getMessage());
		}
	}

	/**
	 * Checked exceptions from closing are ignored without printing anything. The action returns
	 * true only because PrivilegedExceptionAction requires a value.
	 */
	public void closeReader() {
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction<Boolean>() {
				public Boolean run() throws SmartCardReaderException {
					_api.closeReader();
					return true;
				}
			});    	
		} catch (PrivilegedActionException e1) {
		}
	}

	/**
	 * getIMOInformation, getCardIdInformation, getICCIDInformation and getReadersList follow this
	 * same flow: capture inside the action, then print and rethrow only the message. Each returns
	 * the API's object as is, without copying.
	 */
	public OwnerInformation getOwnerInformation() throws Exception {
		GetOwnerInformationResult r = AccessController.doPrivileged(new PrivilegedAction<GetOwnerInformationResult>() {
			@Override
			public GetOwnerInformationResult run() {
				GetOwnerInformationResult r = new GetOwnerInformationResult(CardPolisApplet.this);
				try {
					r.res = _api.getOwnerInformation();
				} catch (Exception e) {
					r.ex = e;
				}
				return r;
			}
		});
		if (r.ex != null) {
			r.ex.printStackTrace();
			throw new Exception(r.ex.getMessage());
		}
		return r.res;
	}

	/**
	 * The reader name is copied into the holder and then read back from it for the call, with the
	 * same flow as the no-argument version.
	 */
	public OwnerInformation getOwnerInformation(final String readerName) throws Exception {
		GetOwnerInformationReaderResult r = AccessController.doPrivileged(new PrivilegedAction<GetOwnerInformationReaderResult>() {
			@Override
			public GetOwnerInformationReaderResult run() {
				GetOwnerInformationReaderResult r = new GetOwnerInformationReaderResult(CardPolisApplet.this);
				r.readerName = readerName;
				try {
					r.res = _api.getOwnerInformation(r.readerName);
				} catch (Exception e) {
					r.ex = e;
				}
				return r;
			}
		});
		if (r.ex != null) {
			r.ex.printStackTrace();
			throw new Exception(r.ex.getMessage());
		}
		return r.res;
	}

	public SecurityInformation getSecurityInformation(final String readerName) throws Exception {
		GetSecurityInformationResult r = AccessController.doPrivileged(new PrivilegedAction<GetSecurityInformationResult>() {
			@Override
			public GetSecurityInformationResult run() {
				GetSecurityInformationResult r = new GetSecurityInformationResult(CardPolisApplet.this);
				r.readerName = readerName;
				try {
					r.res = _api.getSecurityInformation(r.readerName);
				} catch (Exception e) {
					r.ex = e;
				}
				return r;
			}
		});
		if (r.ex != null) {
			r.ex.printStackTrace();
			throw new Exception(r.ex.getMessage());
		}
		return r.res;
	}
	
	public IMOInformation getIMOInformation() throws Exception {
		GetIMOInformationResult r = AccessController.doPrivileged(new PrivilegedAction<GetIMOInformationResult>() {
			@Override
			public GetIMOInformationResult run() {
				GetIMOInformationResult r = new GetIMOInformationResult(CardPolisApplet.this);
				try {
					r.res = _api.getIMOInformation();
				} catch (Exception e) {
					r.ex = e;
				}
				return r;
			}
		});
		if (r.ex != null) {
			r.ex.printStackTrace();
			throw new Exception(r.ex.getMessage());
		}
		return r.res;
	}

	public IMOInformation getIMOInformation(final String readerName) throws Exception {
		GetIMOInformationReaderResult r = AccessController.doPrivileged(new PrivilegedAction<GetIMOInformationReaderResult>() {
			@Override
			public GetIMOInformationReaderResult run() {
				GetIMOInformationReaderResult r = new GetIMOInformationReaderResult(CardPolisApplet.this);
				r.readerName = readerName;
				try {
					r.res = _api.getIMOInformation(r.readerName);
				} catch (Exception e) {
					r.ex = e;
				}
				return r;
			}
		});
		if (r.ex != null) {
			r.ex.printStackTrace();
			throw new Exception(r.ex.getMessage());
		}
		return r.res;
	}

	public CardIDInformation getCardIdInformation() throws Exception {
		GetCardIdInformationResult r = AccessController.doPrivileged(new PrivilegedAction<GetCardIdInformationResult>() {
			@Override
			public GetCardIdInformationResult run() {
				GetCardIdInformationResult r = new GetCardIdInformationResult(CardPolisApplet.this);
				try {
					r.res = _api.getCardIdInformation();
				} catch (Exception e) {
					r.ex = e;
				}
				return r;
			}
		});
		if (r.ex != null) {
			r.ex.printStackTrace();
			throw new Exception(r.ex.getMessage());
		}
		return r.res;
	}
	
	public CardIDInformation getCardIdInformation(final String readerName) throws Exception {
		GetCardIdInformationReaderResult r = AccessController.doPrivileged(new PrivilegedAction<GetCardIdInformationReaderResult>() {
			@Override
			public GetCardIdInformationReaderResult run() {
				GetCardIdInformationReaderResult r = new GetCardIdInformationReaderResult(CardPolisApplet.this);
				r.readerName = readerName;
				try {
					r.res = _api.getCardIdInformation(r.readerName);
				} catch (Exception e) {
					r.ex = e;
				}
				return r;
			}
		});
		if (r.ex != null) {
			r.ex.printStackTrace();
			throw new Exception(r.ex.getMessage());
		}
		return r.res;
	}

	public ICCIDInformation getICCIDInformation() throws Exception {
		GetICCIDInformationResult r = AccessController.doPrivileged(new PrivilegedAction<GetICCIDInformationResult>() {
			@Override
			public GetICCIDInformationResult run() {
				GetICCIDInformationResult r = new GetICCIDInformationResult(CardPolisApplet.this);
				try {
					r.res = _api.getICCIDInformation();
				} catch (Exception e) {
					r.ex = e;
				}
				return r;
			}
		});
		if (r.ex != null) {
			r.ex.printStackTrace();
			throw new Exception(r.ex.getMessage());
		}
		return r.res;
	}

	public ICCIDInformation getICCIDInformation(final String readerName) throws Exception {
		GetICCIDInformationReaderResult r = AccessController.doPrivileged(new PrivilegedAction<GetICCIDInformationReaderResult>() {
			@Override
			public GetICCIDInformationReaderResult run() {
				GetICCIDInformationReaderResult r = new GetICCIDInformationReaderResult(CardPolisApplet.this);
				r.readerName = readerName;
				try {
					r.res = _api.getICCIDInformation(r.readerName);
				} catch (Exception e) {
					r.ex = e;
				}
				return r;
			}
		});
		if (r.ex != null) {
			r.ex.printStackTrace();
			throw new Exception(r.ex.getMessage());
		}
		return r.res;
	}

	/**
	 * Unlike the other wrappers, this one rethrows failures as RuntimeException, so callers need
	 * not declare or catch them. As elsewhere, only the original message survives.
	 */
	public PolisInformation getPolisInformation(final String readerName) throws RuntimeException {
		GetPolisInformationResult r = AccessController.doPrivileged(new PrivilegedAction<GetPolisInformationResult>() {
			@Override
			public GetPolisInformationResult run() {
				GetPolisInformationResult r = new GetPolisInformationResult(CardPolisApplet.this);
				r.readerName = readerName;
				try {
					r.res = _api.getPolisInformation(r.readerName);
				} catch (Exception e) {
					r.ex = e;
				}
				return r;
			}
		});
		if (r.ex != null) {
			r.ex.printStackTrace();
			throw new RuntimeException(r.ex.getMessage());
		}
		return r.res;
	}

	/**
	 * The array is returned exactly as the API produced it.
	 */
	public String[] getReadersList() throws Exception {
		GetReadersListResult r = AccessController.doPrivileged(new PrivilegedAction<GetReadersListResult>() {
			@Override
			public GetReadersListResult run() {
				GetReadersListResult r = new GetReadersListResult(CardPolisApplet.this);
				try {
					r.res = _api.getReadersList();
				} catch (Exception e) {
					r.ex = e;
				}
				return r;
			}
		});
		if (r.ex != null) {
			r.ex.printStackTrace();
			throw new Exception(r.ex.getMessage());
		}
		return r.res;
	}


///////////////////////////////////////////////////////////////////////
//Debug stuff	
//////////////////////////////////////////////////////////////////////
	private void test() {
		// This replaces the shared API object before the self-test runs, so the applet keeps using
		// the new instance afterwards.
		_api = new PolisCardAPI();
		try {
			_api.test();
		} catch (Exception e) {
			// A failure is printed and never rethrown, so this method returns normally for any
			// Exception.
			String message = e.getMessage();
			System.out.println("Message = " + message);
			System.out.println("------");
			e.printStackTrace();
		}
	}
	
}
