package demo;

/** An object embedded in Person. */
public class Address {
    public String city;
    public int zip;

    /**
     * Without this constructor, only the two-argument one would exist.
     */
    public Address() {
    }

    public Address(String city, int zip) {
        this.city = city;
        this.zip = zip;
    }
}
