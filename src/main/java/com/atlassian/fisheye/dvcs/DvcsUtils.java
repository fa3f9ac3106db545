/*
 * Compares and shortens commit hashes; two hashes of at least seven characters are equal when the
 * shorter is a prefix of the longer, while shorter ones must match exactly.
 */
package com.atlassian.fisheye.dvcs;

public class DvcsUtils {

	private static final int MIN_HASH_LENGTH = 7;

	public static String truncateHash(String hash) {
		return hash.substring(0, MIN_HASH_LENGTH);
	}

	public static boolean hashEquals(String hash1, String hash2) {
		if (hash1 == null) {
			return hash2 == null;
		} else if (hash2 == null) {
			return false;
		} else if (hash1.length() >= MIN_HASH_LENGTH && hash2.length() >= MIN_HASH_LENGTH) {
			if (hash1.length() <= hash2.length()) {
				return hash2.startsWith(hash1);
			} else {
				return hash1.startsWith(hash2);
			}
		} else {
			return hash1.equals(hash2);
		}
	}
}
