package com.bbpos.simplyprint;

/**
 * Encoded Barcode command, carrying the encoded barcode payload.
 */
public class EncodedBarcode extends Command {

	private byte[] payload;
	protected final static byte[] HEADER_BYTES = new byte[]{0x35, 0x13, (byte)0x83, (byte)0xaf };
	
	/**
	 * This form always uses sub-command 0.
	 */
	protected EncodedBarcode(byte command, byte[] payload) {
		super(command, (byte)0x00);
		this.payload = payload;
	}

	protected EncodedBarcode(byte command, byte subCommand, byte[] payload) {
		super(command, subCommand);
		this.payload = payload;
	}
	
	protected byte[] getPayload() {
		return payload;
	}
	
	@Override
	protected byte[] toFrame() {
		return FrameBuilder.buildFrame(getCommand(), getSubCommand(), payload);
	}
	
	@Override
	protected Command copy() {
		// The copy shares this payload array, so a change to one shows in the other. clone returns
		// this same kind of copy.
		return new EncodedBarcode(getCommand(), getSubCommand(), payload);
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof EncodedBarcode) {
			EncodedBarcode other = (EncodedBarcode)o;
			// Only the command byte and the payload bytes are compared, so two commands that
			// differ only in sub-command are equal.
			if(other.getCommand() != this.getCommand()) return false;
			if(other.payload == null && this.payload == null) return true; // the two commands may have the same payload (both being null)
			try {
				if(other.payload.length != this.payload.length) return false;
				for(int i=0; i<this.payload.length; i++) {
					if(other.payload[i] != this.payload[i]) return false;
				}
			} catch(Exception e) {
				// one of the payloads is null, treat as a non-equal object
				return false;
			}
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
