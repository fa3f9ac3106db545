// Stand-in for the vendor's web resource API (com.atlassian.webresource.api.assembler): plain
// stand-in, called members only.
package com.atlassian.webresource.api.assembler;

public interface WebResourceAssemblerFactory
{
}
