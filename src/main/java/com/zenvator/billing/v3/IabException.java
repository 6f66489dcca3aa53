package com.zenvator.billing.v3;

/**
 * Exception thrown when something goes wrong with in-app billing.
 * 
 * An IabException has associated with it an IabResult (an error). To get the
 * IAB result that caused this exception to be thrown, call
 * {@link #getResult()}.
 */
public class IabException extends Exception {

	IabResult mResult;

	public IabException(IabResult r) {
		this(r, null);
	}

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	/**
	 * The exception message is taken from r.getMessage(), so r must not be null; cause may be
	 * null, as the single-argument constructor passes.
	 */
	public IabException(IabResult r, Exception cause) {
		super(r.getMessage(), cause);
		mResult = r;
	}

	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	/** Returns the IAB result (error) that this exception signals. */
	public IabResult getResult() {
		return mResult;
	}
};
