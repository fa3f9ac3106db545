// Stand-in for the vendor's older event library (com.atlassian.event): the listener type that
// plugin listener modules provide.
package com.atlassian.event;

public interface EventListener
{
}
