/*
 * Checks two utilities on their own. XMLClassGenerator builds a class definition through calls on
 * a handle and renders it with saveAsString. ImportClassLoader opens a jar that the test builds
 * from freshly compiled sources. The XML test pins exact element and attribute text, so a change
 * to ordering or attribute spelling in the generator shows up here. The jar test needs the system
 * Java compiler, so it runs only on a JDK.
 */
package com.selberix.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;

import org.junit.Test;

public class UtilTest {

    @Test
    public void writesTheClassDefinitionAsXml() {
        XMLClassGenerator generator = new XMLClassGenerator();
        // Every later generator call takes this handle as its first argument, and saveAsString
        // renders whatever has been added to it.
        Object classDef = generator.createEmptyClass("demo.Person");
        generator.addSuper(classDef, "%Library.Persistent");
        generator.setSqlTableName(classDef, "Person");
        generator.createParameter(classDef, "IMPORTFLAGS", "1");
        generator.defineIsFinal(classDef, true);
        generator.createProperty(classDef, "name", "%Library.String");
        generator.createIdKey(classDef, "ByName", "name");
        generator.createIndex(classDef, "ByAge", "age", "bitmap");
        String text = generator.saveAsString(classDef);
        // Passing the text as the assertion message prints the whole XML when a check misses. The
        // Super element must follow the Class opening tag directly.
        assertTrue(text, text.startsWith("<Class name=\"demo.Person\"><Super>%Library.Persistent</Super>"));
        assertTrue(text, text.contains("<SqlTableName>Person</SqlTableName>"));
        assertTrue(text, text.contains("<Parameter name=\"IMPORTFLAGS\" value=\"1\"/>"));
        assertTrue(text, text.contains("<Final>1</Final>"));
        assertTrue(text, text.contains("<Property name=\"name\" type=\"%Library.String\"/>"));
        // An ID key and an ordinary index render with the same attributes. Only idkey (1 here, 0
        // below) and type tell them apart.
        assertTrue(text, text.contains("idkey=\"1\" name=\"ByName\" properties=\"name\" type=\"idkey\""));
        assertTrue(text, text.contains("idkey=\"0\" name=\"ByAge\" properties=\"age\" type=\"bitmap\""));
    }

    @Test
    public void loadsEveryClassOfAJar() throws Exception {
        File dir = Files.createTempDirectory("jar").toFile();
        File source = new File(dir, "Point.java");
        Files.write(source.toPath(), "package demo; public class Point { int x; public static class Inner {} }".getBytes());
        // The compiler returns 0 on success. It writes demo/Point.class and demo/Point$Inner.class
        // under dir, the two entries that the jar copies in.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), source.getPath()));
        File jar = new File(dir, "points.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (String name : new String[] { "demo/Point.class", "demo/Point$Inner.class" }) {
                out.putNextEntry(new JarEntry(name));
                out.write(Files.readAllBytes(new File(dir, name).toPath()));
            }
        }
        ImportClassLoader loader = ImportClassLoader.newInstance(jar.getPath());
        String[] names = loader.getAllClassNames();
        // The expected order matches the order in which the entries were written, and the nested
        // class keeps its binary name with the dollar sign.
        assertArrayEquals(new String[] { "demo.Point", "demo.Point$Inner" }, names);
        // The class reports this loader as its own, so this loader defined it rather than a parent
        // loader.
        assertSame(loader, loader.loadClass("demo.Point").getClassLoader());
        try {
            // A path with no file behind it must raise IOException from the factory instead of
            // returning a loader.
            ImportClassLoader.newInstance(new File(dir, "none.jar").getPath());
            fail();
        } catch (java.io.IOException ex) {
        }
    }
}
