// Stand-in for the vendor's licence library (com.atlassian.extras): the organisation a licence was
// issued to.
package com.atlassian.extras.api;

public interface Organisation
{
    String getName();
}
