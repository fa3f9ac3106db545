package com.evbevex.fisheye.util;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Component;

/**
 * Gives the services marked {@link WithDisposer} their behaviour: each call on the bean runs as a
 * unit of work with its own thread {@link Disposer}.
 */
@Component
public class WithDisposerBeanPostProcessor implements BeanPostProcessor
{
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException
    {
        return bean;
    }

    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException
    {
        // the class of the bean itself, also when the profiling proxy (profilingContext.xml) wraps it
        if (!AopUtils.getTargetClass(bean).isAnnotationPresent(WithDisposer.class))
        {
            return bean;
        }
        ProxyFactory factory = new ProxyFactory(bean);
        factory.addAdvice(new MethodInterceptor()
        {
            public Object invoke(MethodInvocation invocation) throws Throwable
            {
                Disposer.pushThreadInstance();
                try
                {
                    return invocation.proceed();
                }
                finally
                {
                    Disposer.popThreadInstance();
                }
            }
        });
        return factory.getProxy(bean.getClass().getClassLoader());
    }
}
