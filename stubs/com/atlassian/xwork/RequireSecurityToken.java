// Stand-in for the vendor's XWork extensions (com.atlassian.xwork): marks whether an action method
// requires the form's security (XSRF) token.
package com.atlassian.xwork;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequireSecurityToken
{
    boolean value();
}
