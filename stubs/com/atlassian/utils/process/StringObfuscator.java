// Stand-in for the vendor's process-utilities library (com.atlassian.utils.process): hides secrets
// (passwords in URLs, ...) in command lines and messages before they are shown or logged.
package com.atlassian.utils.process;

public interface StringObfuscator
{
    String obfuscate(String string);
}
