// Stand-in for the vendor's password library (com.atlassian.security.password): encodes and checks
// password hashes.
package com.atlassian.security.password;

public interface PasswordEncoder {

    /**
     * @return a salted hash of the password
     */
    String encodePassword(String rawPassword);

    /**
     * @return true if the password matches the hash made by {@link #encodePassword(String)}
     */
    boolean isValidPassword(String rawPassword, String encodedPassword);

    /**
     * @return true if the hash is in a form this encoder can check
     */
    boolean canDecodePassword(String encodedPassword);
}
