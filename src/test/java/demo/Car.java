package demo;

/** A subclass of Vehicle. */
public class Car extends Vehicle {
    /**
     * Car's ID key is plate, declared in Vehicle.
     */
    public String model;
    public Owner owner;
}
