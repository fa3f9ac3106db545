package com.atlassian.fecru.util;

import com.evbevex.fisheye.logging.Logs;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.Factory;
import net.sf.cglib.proxy.NoOp;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Reflection helpers: finding classes on the class path, resolving generic type arguments, and
 * building proxies of concrete classes.
 */
public class ClassUtils {

    private ClassUtils() {
    }

    /**
     * Finds the concrete classes in the package (and its sub-packages) whose simple name ends with
     * nameSuffix and that implement or extend required. Classes that cannot be loaded are skipped.
     */
    @SuppressWarnings("unchecked")
    public static <T> Set<Class<T>> getImplementations(ClassLoader classLoader, String packageName, String nameSuffix, Class<T> required) {
        Set<Class<T>> result = new HashSet<Class<T>>();
        String packagePath = packageName.replace('.', '/') + "/";
        Resource[] resources;
        try {
            resources = new PathMatchingResourcePatternResolver(classLoader)
                    .getResources("classpath*:" + packagePath + "**/*" + nameSuffix + ".class");
        } catch (IOException e) {
            Logs.APP_LOG.warn("Could not search " + packageName + " for classes", e);
            return result;
        }
        for (Resource resource : resources) {
            String className;
            try {
                String url = resource.getURL().toString();
                className = url.substring(url.lastIndexOf(packagePath), url.length() - ".class".length()).replace('/', '.');
            } catch (IOException e) {
                continue;
            }
            try {
                Class<?> c = Class.forName(className, false, classLoader);
                if (required.isAssignableFrom(c) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
                    result.add((Class<T>) c);
                }
            } catch (Throwable e) {
                Logs.APP_LOG.debug("Could not load " + className, e);
            }
        }
        return result;
    }

    /**
     * Gives the classes bound to baseClass's type parameters by childClass, in declaration order.
     * A parameter left open (still a type variable) gives null.
     */
    public static <T> List<Class<?>> getTypeArguments(Class<T> baseClass, Class<? extends T> childClass) {
        Map<TypeVariable<?>, Type> resolved = new HashMap<TypeVariable<?>, Type>();
        Type type = childClass;
        // walk up from the child, recording each binding, until the base class is reached
        while (!baseClass.equals(getClass(type))) {
            Class<?> raw = getClass(type);
            if (type instanceof ParameterizedType) {
                ParameterizedType pt = (ParameterizedType) type;
                TypeVariable<?>[] params = raw.getTypeParameters();
                Type[] args = pt.getActualTypeArguments();
                for (int i = 0; i < params.length; i++) {
                    resolved.put(params[i], args[i]);
                }
            }
            type = raw.getGenericSuperclass();
        }

        Type[] args = type instanceof ParameterizedType
                ? ((ParameterizedType) type).getActualTypeArguments()
                : baseClass.getTypeParameters();
        List<Class<?>> result = new ArrayList<Class<?>>();
        for (Type arg : args) {
            while (resolved.containsKey(arg)) {
                arg = resolved.get(arg);
            }
            result.add(getClass(arg));
        }
        return result;
    }

    private static Class<?> getClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        } else if (type instanceof ParameterizedType) {
            return getClass(((ParameterizedType) type).getRawType());
        }
        return null;
    }

    /**
     * Every interface c implements, directly, through its superclasses or through other
     * interfaces, each once.
     */
    public static List<Class> getAllInterfaces(Class c) {
        Set<Class> interfaces = new LinkedHashSet<Class>();
        for (Class k = c; k != null; k = k.getSuperclass()) {
            addInterfaces(k, interfaces);
        }
        return new ArrayList<Class>(interfaces);
    }

    private static void addInterfaces(Class c, Set<Class> interfaces) {
        for (Class i : c.getInterfaces()) {
            if (interfaces.add(i)) {
                addInterfaces(i, interfaces);
            }
        }
    }

    /**
     * A factory of proxies of clazz. Its instances take two callbacks: the first gets every call
     * except finalize, which goes to the second (normally NoOp). The proxies are made without
     * running a constructor of clazz, so clazz needs no no-arg constructor; their own fields stay
     * unset and every call has to be answered by the callback.
     */
    public static Factory createEnhancer(Class<?> clazz, Callback callback) {
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(clazz);
        enhancer.setClassLoader(clazz.getClassLoader());
        enhancer.setCallbackTypes(new Class[]{callback.getClass(), NoOp.class});
        enhancer.setCallbackFilter(new CallbackFilter() {
            public int accept(Method method) {
                return "finalize".equals(method.getName()) && method.getParameterTypes().length == 0 ? 1 : 0;
            }
        });
        return new ProxyFactory(enhancer.createClass(), new Callback[]{callback, NoOp.INSTANCE});
    }

    private static class ProxyFactory implements Factory {
        private final Class<?> proxyClass;
        private final Constructor<?> allocator;
        private Callback[] callbacks;

        ProxyFactory(Class<?> proxyClass, Callback[] callbacks) {
            this.proxyClass = proxyClass;
            this.allocator = allocatorFor(proxyClass);
            this.callbacks = callbacks;
        }

        /**
         * A constructor that allocates an instance of proxyClass but only runs Object's
         * constructor (the one serialization uses).
         */
        private static Constructor<?> allocatorFor(Class<?> proxyClass) {
            try {
                Class<?> reflectionFactoryClass = Class.forName("sun.reflect.ReflectionFactory");
                Object reflectionFactory = reflectionFactoryClass.getMethod("getReflectionFactory").invoke(null);
                Constructor<?> constructor = (Constructor<?>) reflectionFactoryClass
                        .getMethod("newConstructorForSerialization", Class.class, Constructor.class)
                        .invoke(reflectionFactory, proxyClass, Object.class.getDeclaredConstructor());
                constructor.setAccessible(true);
                return constructor;
            } catch (Exception e) {
                throw new IllegalStateException("Cannot make proxies of " + proxyClass.getSuperclass().getName(), e);
            }
        }

        public Object newInstance(Callback callback) {
            return newInstance(new Callback[]{callback, NoOp.INSTANCE});
        }

        public Object newInstance(Callback[] callbacks) {
            try {
                Factory proxy = (Factory) allocator.newInstance();
                proxy.setCallbacks(callbacks);
                return proxy;
            } catch (Exception e) {
                throw new IllegalStateException("Cannot make a proxy of " + proxyClass.getSuperclass().getName(), e);
            }
        }

        public Object newInstance(Class[] types, Object[] args, Callback[] callbacks) {
            return newInstance(callbacks);
        }

        public Callback getCallback(int index) {
            return callbacks[index];
        }

        public void setCallback(int index, Callback callback) {
            callbacks[index] = callback;
        }

        public void setCallbacks(Callback[] callbacks) {
            this.callbacks = callbacks;
        }

        public Callback[] getCallbacks() {
            return callbacks;
        }
    }
}
