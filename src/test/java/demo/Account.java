package demo;

import com.selberix.xep.annotations.Id;

/** An event with an ID key. */
public class Account {
    /**
     * The caller sets this ID key; it is not generated.
     */
    @Id(generated = false)
    public String number;
    public String owner;
    public double amount;
}
