package demo;

import com.selberix.xep.annotations.Id;

/** An object that Car refers to: in full mode it is stored as a record of its own. */
public class Owner {
    /**
     * An Owner record is keyed by this field.
     */
    @Id(generated = false)
    public String name;
    public String city;
}
