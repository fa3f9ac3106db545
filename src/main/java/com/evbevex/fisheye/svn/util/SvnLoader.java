package com.evbevex.fisheye.svn.util;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FishEyeClassLoader;
import com.evbevex.fisheye.FishEyeCtl;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config1.SvnConfigType;
import com.evbevex.fisheye.logging.Logs;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.tigris.subversion.javahl.SVNClient;

/**
 * Handle JavaHL loading and initialisation
 */
public class SvnLoader {
	/**
	 * Set only after onLoaded succeeds, so a failed load is retried on the next checkLoaded call.
	 */
	private static boolean loaded = false;
	private static final String JAVAHL_INTERFACE = "org/tigris/subversion/javahl/SVNClientInterface.class";

	/**
	 * Loads and initialises JavaHL once. It throws ConfigException when the library or its classes
	 * cannot be loaded.
	 */
	public static void checkLoaded() throws ConfigException {
		if (loaded)
			return;
		onLoaded();
		loaded = true;
	}

	/**
	 * Where the client library was loaded from, for the server settings pages.
	 */
	public static SvnLoaderConfiguration getConfiguration() {
		return new SvnLoaderConfiguration(getResourceSource(SvnLoader.class.getClassLoader(), JAVAHL_INTERFACE),
				System.getProperty("subversion.native.library"), loaded);
	}

	private static void onLoaded() throws ConfigException {
		try {
            Logs.addSvnKitHandler();
			// These properties are set before SVNClient is first touched below. file.encoding and
			// the memory threshold keep any value already set by the user.
			System.setProperty("svnkit.symlinks", "false");
			if (System.getProperty("file.encoding") == null) System.setProperty("file.encoding", "UTF-8");
			System.setProperty("svnkit.http.methods", "Digest,Basic,Negotiate,NTLM");
			if (System.getProperty("q.sequence.memory-threshold") == null)
				System.setProperty("q.sequence.memory-threshold", "64M");
			//Initialise the JNI library by calling its most basic function
			String version = SVNClient.version();
			Logs.APP_LOG.debug("Loaded svn-javahl, version: " + version);
			Logs.APP_LOG.debug("javaHL loaded from " + getResourceSource(SVNClient.class));

			dumpSvnLoader();
		} catch (Throwable e) {
			Logs.CONSOLE.warn("Could not load svn-javahl", e);
			throw new ConfigException("Could not load svn-javahl: " + e.getClass().getName() + "-" + e.getMessage(), e);
		}
	}

	/**
	 * Debug aid that logs the URLs the SVNClient class loader searches, joined with ':'.
	 */
	private static void dumpSvnLoader() {
		ClassLoader loader = SVNClient.class.getClassLoader();
		if (loader instanceof URLClassLoader) {
			URLClassLoader urlLoader = (URLClassLoader) loader;
			URL[] urls = urlLoader.getURLs();
			StringBuilder loaderPath = new StringBuilder();
			for (URL url : urls) loaderPath.append(url.toString()).append(':');
			Logs.APP_LOG.debug("SVN Loader Path is " + loaderPath.toString());
		} else {
			Logs.APP_LOG.debug("SVN Loader is not a URLClassLoader, it is a " + loader.getClass().getName());
		}
	}

	/**
	 * Determine where the indicated class has been loaded from. If the class does not exist on the classpath, or it is
	 * loaded from the defined ClassLoader parent(s), (particularly when they are properties) then this method will
	 * return null;
	 *
	 * @param clazz the class we want to find the location of
	 * @return a String for the location, or null if inaccessible
	 * @see #getResourceSource(ClassLoader,String)
	 */
	private static String getResourceSource(Class clazz) {
		String resource = clazz.getName().replace('.', '/') + ".class";
		return getResourceSource(clazz.getClassLoader(), resource);
	}

	/**
	 * This gives a reasonable estimate of the location of the specified resource.
	 * <ul>
	 * <li>If the resource comes from a jar then the string returned is to the jar
	 * <li>Resources that are loaded from the file system (classes, properties etc) then a relative directory or file
	 * name will returned
	 * </ul>
	 * This is an estimate, because any class loader that does not actually load object from the classloader may
	 * generate inaccurate results.
	 *
	 * @param loader the ClassLoader.
	 * @return a String representing the location, or null if inaccessible
	 */
	private static String getResourceSource(ClassLoader loader, String resource) {
		// A null loader means the bootstrap loader, so the lookup falls back to the system class
		// loader.
		URL url;
		if (loader == null) { //Check any parent classloader
			url = ClassLoader.getSystemResource(resource);
		} else {
			url = loader.getResource(resource);
		}

		if (url != null) {
			String u = url.toString();
			// Drops "jar:" and everything from '!': "jar:file:/lib/x.jar!/a/B.class" gives
			// "file:/lib/x.jar".
			if (u.startsWith("jar:file:")) { //strip leading jar: prefix
				int pling = u.indexOf("!");
				return u.substring(4, pling);
			} else if (u.startsWith("file:")) { //this is most probably a classes directory
				int tail = u.indexOf(resource);
				return u.substring(0, tail);
			}
		}

		return null;
	}

	private static void testSvnLibrary() {
		String specifiedLibraryName = System.getProperty("subversion.native.library");
		if (specifiedLibraryName != null) try {
			System.load(specifiedLibraryName);
			Logs.APP_LOG.debug("SVN Library loaded successfully from " + specifiedLibraryName);
			return;
		}
		catch (UnsatisfiedLinkError ex) {
			Logs.APP_LOG.debug("Unable to load specified library: "+specifiedLibraryName, ex);
		}

		try {
			System.loadLibrary("svnjavahl-1");
			Logs.APP_LOG.debug("SVN Library loaded successfully from svnjavahl-1");
		} catch (UnsatisfiedLinkError ex) {
			Logs.APP_LOG.debug("Unable to load library as svnjavahl-1", ex);
			try {
				System.loadLibrary("libsvnjavahl-1");
				Logs.APP_LOG.debug("SVN Library loaded successfully from libsvnjavahl-1");
			} catch (UnsatisfiedLinkError e) {
				Logs.APP_LOG.debug("Unable to load library as libsvnjavahl-1", ex);
				System.loadLibrary("svnjavahl");
				Logs.APP_LOG.debug("SVN Library loaded successfully from svnjavahl");
			}
		}
	}

	/**
	 * Precedence: JavaHL already on the classpath wins over a configured jar. A configured jar or
	 * native library disables the bundled lib/svn fallback. A null cfg goes straight to the
	 * fallback.
	 */
	public static void setup(SvnConfigType cfg) {
		boolean useInbuiltJar = true;

		boolean javaHLAvailable = getResourceSource(SvnLoader.class.getClassLoader(), JAVAHL_INTERFACE) != null;


		if (cfg != null) {
			if (cfg.isSetJar()) {
				if (javaHLAvailable)
					Logs.APP_LOG.info("Ignoring svn configuration for JavaHL jar location as JavaHL found in classpath");
				else {
					setupJar(cfg.getJar());
				}
				useInbuiltJar = false;
			}
			if (cfg.isSetJnilib()) {
				useInbuiltJar = false;
				Logs.APP_LOG.debug("Setting Subversion library location to " + cfg.getJnilib());
				// Stored as a system property so the native library path is available to later
				// library loading.
				System.setProperty("subversion.native.library", cfg.getJnilib());
			}
		}

		if (useInbuiltJar) {
            if (javaHLAvailable) {
                Logs.APP_LOG.info("JavaHL found in classpath");
            } else {
                Logs.APP_LOG.info("Loading included SvnKit from lib/svn");
                setupJarsFromDir(new File(AppConfig.getAppHome(), "lib/svn"));
            }
        }

	}

	/**
	 * Failures here are logged, not thrown, so setup continues and the problem surfaces later in
	 * checkLoaded.
	 */
	private static void setupJarsFromDir(File dir) {
		if (!dir.isDirectory()) {
			Logs.APP_LOG.error("could not find SVN lib directory " + dir);
			return;
		}

		FishEyeClassLoader fcl = FishEyeCtl.CLASSLOADER;
		if (fcl == null) {
			Logs.APP_LOG.error("Internal FishEye problem: could not load svn jar because we couldn't find our" +
					" classloader.");
			return;
		}

        try {
		    fcl.addJarsFromDir(dir);
		    Logs.APP_LOG.info("Loaded svn jar from directory " + dir);
        } catch (MalformedURLException e) {
            Logs.APP_LOG.error("problem loading jar", e);
        }
	}

	/**
	 * Like setupJarsFromDir: a missing file or class loader is logged and ignored.
	 */
	private static void setupJar(String jar) {
		File jarfile = new File(jar);
		if (!jarfile.isFile()) {
			Logs.APP_LOG.error("SVN jar does not exist: " + jarfile);
			return;
		}

		FishEyeClassLoader fcl = FishEyeCtl.CLASSLOADER;
		if (fcl == null) {
			Logs.APP_LOG.error("Internal FishEye problem: could not load svn jar because we couldn't find our" +
					" classloader.");
			return;
		}

        try {
		    fcl.addJar(jarfile);
		    Logs.APP_LOG.info("Loaded svn jar from " + jarfile);
        } catch (MalformedURLException e) {
            Logs.APP_LOG.error("problem loading jar",e);
        }
	}
}
