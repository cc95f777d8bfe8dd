/*
 * Base for activation payloads: subclasses set payloadID and initialized and encode themselves as
 * bits; static getBitLength is hidden per subclass, not overridden.
 */
package com.drametix.mpsdk.enroll;

public abstract class ActivationPayload {
	protected int payloadID = -1;
	protected boolean initialized = false;

	protected ActivationPayload() {
	}

	public int getID() {
		return payloadID;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public static int getBitLength() {
		return 0;
	}

	public abstract BitArray encode();
}
