package unnamed;

/**
 * One key is held in static fields for the whole process, so the last setKey call applies to every
 * later encrypt and decrypt.
 */
public final class LicenseStore {

	private static int	key0;
	private static int	key1;
	private static int  key2;
	private static int  key3;


	/*
	 * 
	 * Block cipher working on 8 bytes at a time; a trailing partial block
	 * is copied unchanged.
	 * 
	 */

	/**
	 * Initialise key.
	 * 
	 * @param key
	 *            key (byte array of 16 bytes)
	 */
	public static final void setKey(byte[] key) {
		try {
			if (key == null) {
				// Exception is checked, but sneakyThrow lets it escape although setKey declares
				// nothing, so callers receive it unwrapped.
				throw new Exception("Null key");
			}
			if (key.length != 16) {
				throw new Exception("Invalid key length (req. 16 bytes)");
			}

			// convert into int[4] ....
			setKeyImpl(key);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * 
	 * Encrypt byte[]: compute over as many whole units of 8 bytes as
	 * possible, then copy the remainder.
	 * 
	 * @param data
	 *            input chunk to be encrypted
	 * 
	 * @return cipher text
	 * 
	 */
	public static final byte[] encrypt(byte[] data) {

		int i = 0;
		// The output always has the input's length, and empty input gives an empty array.
		byte dst[] = new byte[data.length];

		// compute in units of 8 bytes
		while ((i + 8) <= data.length) {

			// process one 8 byte block
			processBlock(data, dst, i, false);
			i += 8;
		}
		// copy remaining bytes
		System.arraycopy(data, i, dst, i, data.length -i);
		// Example: 13 bytes give one processed block, and bytes 8 to 12 are copied unchanged.
		return dst;
	}

	/**
	 * Decrypt byte[]: compute over as many whole units of 8 bytes as
	 * possible, then copy the remainder.
	 * 
	 * @param data
	 *            input chunk to be decrypted
	 * 
	 * @return plain text
	 * 
	 */
	public static final byte[] decrypt(byte[] data) {
		int i = 0;
		byte dst[] = new byte[data.length];

		// compute in units of 8 bytes
		while ((i + 8) <= data.length) {
			
			// process one 8 byte block
			processBlock(data, dst, i, true);
			i += 8;
		}
		// copy remaining bytes
		System.arraycopy(data, i, dst, i, data.length -i);
		return dst;
	}

	// encrypt or decrypt 64 bits using 32 rounds
	private static final void processBlock(byte[] src, byte[] dst, int offset,
			boolean decrypting) {

		int v0, v1;

		int i = offset;
		// Little-endian packing; the top byte needs no mask because the shift drops its
		// sign-extended bits.
		v0 = (src[i++] & 0xff) | ((src[i++] & 0xff) << 8)
				| ((src[i++] & 0xff) << 16) | (src[i++] << 24);
		v1 = (src[i++] & 0xff) | ((src[i++] & 0xff) << 8)
				| ((src[i++] & 0xff) << 16) | (src[i] << 24);

		// number of rounds
		final int n = 32;

		if (decrypting == false) {

			int y = v0, z = v1, sum = 0, delta = 0x9e3779b9;

			// basic cycle start
			for (int rounds = n; rounds-- > 0;) {
				sum += delta;
				y += (((z << 4) + key0) ^ z) + (sum ^ (z >>> 5)) + key1;
				z += (((y << 4) + key2) ^ y) + (sum ^ (y >>> 5)) + key3;
			}

			// end cycle

			v0 = y;
			v1 = z;

		} else {

			// 0xC6EF3720 is 32 times delta truncated to 32 bits, the value sum holds when the
			// encrypt loop ends.
			int y = v0, z = v1, sum = 0xC6EF3720, delta = 0x9e3779b9;

			// basic cycle start

			for (int rounds = n; rounds-- > 0;) {
				// This undoes an encrypt round in reverse order: z before y, then sum steps back.
				z -= (((y << 4) + key2) ^ y) + (sum ^ (y >>> 5)) + key3;
				y -= (((z << 4) + key0) ^ z) + (sum ^ (z >>> 5)) + key1;
				sum -= delta;
			}

			// end cycle

			v0 = y;
			v1 = z;
		}
		dst[offset++] = (byte) v0;
		dst[offset++] = (byte) (v0 >>> 8);
		dst[offset++] = (byte) (v0 >>> 16);
		dst[offset++] = (byte) (v0 >> 24);
		dst[offset++] = (byte) v1;
		dst[offset++] = (byte) (v1 >>> 8);
		dst[offset++] = (byte) (v1 >>> 16);
		dst[offset] = (byte) (v1 >> 24);
	}

	// initialise key words from 16 byte key
	private static final void setKeyImpl(byte[] key) {

		// Little-endian: key bytes 01 02 03 04 give key0 = 0x04030201.
		key0 = (key[0] & 0xff) | ((key[1] & 0xff) << 8) | ((key[2] & 0xff) << 16)
				| ((key[3] & 0xff) << 24);
		key1 = (key[4] & 0xff) | ((key[5] & 0xff) << 8) | ((key[6] & 0xff) << 16)
				| ((key[7] & 0xff) << 24);
		key2 = (key[8] & 0xff) | ((key[9] & 0xff) << 8) | ((key[10] & 0xff) << 16)
				| ((key[11] & 0xff) << 24);
		key3 = (key[12] & 0xff) | ((key[13] & 0xff) << 8)
				| ((key[14] & 0xff) << 16) | ((key[15] & 0xff) << 24);
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
