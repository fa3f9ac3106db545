// Stand-in for the vendor's licence library (com.atlassian.extras): the kinds of licence the code
// tells apart (those it names).
package com.atlassian.extras.api;

public enum LicenseType
{
    COMMUNITY,
    OPEN_SOURCE
}
