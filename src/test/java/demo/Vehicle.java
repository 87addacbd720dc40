package demo;

import com.selberix.xep.annotations.Id;

/** The base of a class hierarchy imported in full mode. */
public class Vehicle {
    /**
     * Car inherits this ID key field.
     */
    @Id(generated = false)
    public String plate;
    public int wheels;
}
