// Stand-in for the vendor's licence library (com.atlassian.extras): the product a licence is for.
package com.atlassian.extras.api;

public interface Product
{
    String getName();
}
