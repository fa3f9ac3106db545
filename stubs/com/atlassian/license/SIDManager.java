// Stand-in for the vendor's licence library (com.atlassian.license): creates the server id that
// identifies one installation.
package com.atlassian.license;

public interface SIDManager
{
    String generateSID();
}
