/*
 * Covers schema import on one persister shared by all tests: a full import of a class hierarchy,
 * validating again after an element class is deleted, and importing from a jar. It also covers
 * evolving a class with refactorEvent, deleting extents and classes, and refused imports. Classes
 * made at run time are compiled into temporary folders by compile and reached through a jar or
 * through a class loader set on the persister. Every test that changes the loader resets it to
 * null at the end, so later tests get the default.
 */
package com.selberix.xep;

import static org.junit.Assert.*;

import demo.Car;
import demo.Team;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * importSchema and importSchemaFull from class names and from a jar, deleteExtent,
 * deleteClass and refactorEvent, with the errors import checks.
 */
public class ImportTest {

    static EventPersister persister;

    @BeforeClass
    public static void connect() {
        persister = PersisterFactory.createPersister();
        persister.connect("IMPORT", "", "");
    }

    @AfterClass
    public static void close() {
        persister.close();
    }

    /** Compiles one source file into a new folder and returns the folder. */
    static File compile(String className, String source, long modified) throws Exception {
        File dir = Files.createTempDirectory("classes").toFile();
        File file = new File(dir, className.substring(className.lastIndexOf('.') + 1) + ".java");
        Files.write(file.toPath(), source.getBytes());
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), file.getPath()));
        // The class file path follows the package folders, for example evolve/Item.class.
        new File(dir, className.replace('.', '/') + ".class").setLastModified(modified);
        return dir;
    }

    @Test
    public void importsAHierarchyInFullMode() {
        // importSchemaFull returns the classes it imported, with Vehicle and Owner listed before
        // Car.
        String[] imported = persister.importSchemaFull("demo.Car");
        assertEquals(Arrays.asList("demo.Vehicle", "demo.Owner", "demo.Car"), Arrays.asList(imported));
        Event event = persister.getEvent("demo.Car");
        Car car = new Car();
        car.plate = "AB-123";
        car.wheels = 4;
        car.model = "Estate";
        car.owner = new demo.Owner();
        car.owner.name = "Kim";
        car.owner.city = "Oslo";
        event.store(car);
        Car back = (Car) event.getObject(new Object[] { "AB-123" });
        assertEquals("AB-123", back.plate);
        assertEquals(4, back.wheels);
        assertEquals("Estate", back.model);
        assertEquals("Oslo", back.owner.city);
        // The owner stored with the car is also readable as an Owner event by its own key.
        assertEquals("Oslo", ((demo.Owner) persister.getEvent("demo.Owner").getObject(new Object[] { "Kim" })).city);
        car.model = "Coupe";
        car.wheels = 3;
        event.updateObject(new Object[] { "AB-123" }, car);
        back = (Car) event.getObject(new Object[] { "AB-123" });
        assertEquals("Coupe", back.model);
        assertEquals(3, back.wheels);
        // A second full import of the same class returns an empty array.
        assertEquals(0, persister.importSchemaFull("demo.Car").length);
        Car unowned = new Car();
        unowned.plate = "CD-456";
        event.store(unowned);
        // A car stored without an owner reads back with a null owner.
        assertNull(((Car) event.getObject(new Object[] { "CD-456" })).owner);
    }

    @Test
    public void validatesAgainAClassThatFailedValidation() {
        persister.importSchema("demo.Team");
        // With the element class deleted from the server, getEvent on Team is refused. Importing
        // the nested class by its binary name lets Team validate again.
        persister.deleteClass("demo.TeamMember");
        try {
            persister.getEvent("demo.Team");
            fail("an element class that the server does not hold");
        } catch (XEPException ex) {
        }
        persister.importSchema("demo.Team$Member");
        Event event = persister.getEvent("demo.Team");
        Team team = new Team();
        team.members.add(new Team.Member("Ann"));
        assertEquals("Ann", ((Team) event.getObject(event.store(team))).members.get(0).name);
    }

    @Test
    public void importsTheClassesOfAJar() throws Exception {
        File dir = compile("jarred.Note", "package jarred; public class Note { public String text; }", 1000000L);
        File jar = new File(dir, "notes.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("jarred/Note.class"));
            out.write(Files.readAllBytes(new File(dir, "jarred/Note.class").toPath()));
        }
        // Given a jar path, importSchema imports the classes in the jar and returns their names.
        // event.clazz is the loaded class, so fields are reached by reflection.
        assertEquals(Arrays.asList("jarred.Note"), Arrays.asList(persister.importSchema(jar.getPath())));
        Event event = persister.getEvent("jarred.Note");
        Object note = event.clazz.getDeclaredConstructor().newInstance();
        event.clazz.getField("text").set(note, "from a jar");
        long id = event.store(note);
        assertEquals("from a jar", event.clazz.getField("text").get(event.getObject(id)));
        // Reset so that later tests use the default class loader.
        persister.setClassLoader(null);
    }

    @Test
    public void deletesExtentsAndClassesAndRefactors() throws Exception {
        String v1 = "package evolve; public class Item { public String first_name; }";
        String v2 = "package evolve; public class Item { public String first_name; public int count; }";
        // Version one is loaded through its own URLClassLoader, and its class file gets an earlier
        // time than version two.
        persister.setClassLoader(new URLClassLoader(new URL[] { compile("evolve.Item", v1, 1000000L).toURI().toURL() }));
        persister.importSchema("evolve.Item");
        Event event = persister.getEvent("evolve.Item");
        Object item = event.clazz.getDeclaredConstructor().newInstance();
        event.clazz.getField("first_name").set(item, "first");
        long id = event.store(item);

        persister.setClassLoader(new URLClassLoader(new URL[] { compile("evolve.Item", v2, 2000000L).toURI().toURL() }));
        // After refactorEvent, the old row reads back with first_name kept and the new int field
        // at 0.
        persister.refactorEvent("evolve.Item");
        Event refactored = persister.getEvent("evolve.Item");
        Object old = refactored.getObject(id);
        assertEquals("first", refactored.clazz.getField("first_name").get(old));
        assertEquals(0, refactored.clazz.getField("count").get(old));
        Object item2 = refactored.clazz.getDeclaredConstructor().newInstance();
        refactored.clazz.getField("first_name").set(item2, "second");
        refactored.clazz.getField("count").set(item2, 5);
        Object back = refactored.getObject(refactored.store(item2));
        assertEquals(5, refactored.clazz.getField("count").get(back));
        // deleteExtent removes the stored rows but keeps the class, so refactored is still used
        // afterwards.
        persister.deleteExtent("evolve.Item");
        assertNull(refactored.getObject(id));

        persister.deleteClass("evolve.Item");
        // After deleteClass, this server routine is expected to answer "false" for the class and
        // the argument "0".
        assertEquals("false", persister.callFunction("CompareTimestamp", "%apiXEP", "evolve.Item", "0"));
        persister.setClassLoader(null);
    }

    @Test
    public void refusesWhatCannotBeImported() {
        // importSchema must refuse each of these names; the first is an interface.
        for (String name : new String[] { "java.lang.Runnable", "demo.Invalid$TwoIds", "demo.Invalid$BadIndex" }) {
            try {
                persister.importSchema(name);
                fail(name);
            } catch (XEPException ex) {
            }
        }
        try {
            // demo.Invalid itself was never imported, so getEvent refuses it.
            persister.getEvent("demo.Invalid");
            fail("a class that was never imported");
        } catch (XEPException ex) {
        }
    }
}
