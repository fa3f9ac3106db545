// Stand-in for the vendor's licence library (com.atlassian.license): generates a random server id of
// four groups of four letters and digits, e.g. "B7QX-2M4K-ZP9D-L3HW".
package com.atlassian.license;

import java.security.SecureRandom;

public class DefaultSIDManager implements SIDManager
{
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public String generateSID()
    {
        StringBuilder sid = new StringBuilder(19);
        for (int i = 0; i < 16; i++)
        {
            if (i > 0 && i % 4 == 0)
            {
                sid.append('-');
            }
            sid.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sid.toString();
    }
}
