package com.atlassian.fisheye.quicknav;

/**
 * Makes a new object on each call.
 */
interface Factory<T>
{
	T newObject();
}
