package com.bbpos.simplyprint;

/**
 * The one-byte checksum written after a frame's body.
 */
class Checksum {

	/**
	 * XOR of the bytes given.
	 */
	protected static byte checksum(byte[] data) {
		byte sum = 0;
		for (int i = 0; i < data.length; i++) {
			sum ^= data[i];
		}
		return sum;
	}
}
