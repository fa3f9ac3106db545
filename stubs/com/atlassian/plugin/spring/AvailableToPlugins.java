// Stand-in for the vendor's plugin framework (com.atlassian.plugin.spring): marks a Spring bean
// that the host offers to plugins, optionally under the given interfaces.
package com.atlassian.plugin.spring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AvailableToPlugins
{
    Class<?>[] value() default {};
}
