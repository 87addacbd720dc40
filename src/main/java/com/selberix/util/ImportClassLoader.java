package com.selberix.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Loads the classes of a jar, so that every class in it can be imported by name.
 */
public class ImportClassLoader extends URLClassLoader {

	private final String jarName;

	private ImportClassLoader(String jarName) throws IOException {
		// The parent is the context class loader of the constructing thread, so classes the jar
		// refers to outside itself resolve through it.
		super(new URL[] { new File(jarName).toURI().toURL() }, Thread.currentThread().getContextClassLoader());
		this.jarName = jarName;
	}

	public static ImportClassLoader newInstance(String jarName) throws IOException {
		// Anything that is not an existing regular file, a directory included, throws IOException
		// before a loader is built.
		if (!new File(jarName).isFile())
			throw new IOException("Jar file not found: " + jarName);
		return new ImportClassLoader(jarName);
	}

	/**
	 * The names of the jar's classes, such as "demo.Person" for demo/Person.class, each loaded
	 * through this loader; anonymous and local classes are left out.
	 */
	public String[] getAllClassNames() throws IOException, ClassNotFoundException {
		List<String> names = new ArrayList<String>();
		try (JarFile jar = new JarFile(jarName)) {
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				String entryName = entries.nextElement().getName();
				// module-info.class, at any path such as under META-INF/versions, declares no
				// loadable class and is skipped.
				if (!entryName.endsWith(".class") || entryName.endsWith("module-info.class"))
					continue;
				// Drops ".class" (6 characters) and turns '/' into '.', so
				// "demo/Outer$Inner.class" becomes "demo.Outer$Inner".
				String className = entryName.substring(0, entryName.length() - 6).replace('/', '.');
				// Any class that fails to load ends the whole listing with the exception; no
				// partial list is returned.
				Class<?> loaded = loadClass(className);
				// Member classes such as Outer$Inner are kept. Only anonymous and local classes
				// are dropped.
				if (!loaded.isAnonymousClass() && !loaded.isLocalClass())
					names.add(className);
			}
		}
		return names.toArray(new String[names.size()]);
	}
}
