/*
 * Gives the serializer one event class with scalars, boxed and SQL date types, an enum, an
 * embedded Address, arrays of up to five dimensions, collections and two @Serialized fields.
 */
package demo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.selberix.xep.annotations.Serialized;

/** An event without ID keys, with every kind of field the serializer writes. */
public class Person {
    public enum Kind { STAFF, GUEST }

    public String name;
    public int age;
    public double height;
    public Long visits;
    public boolean active;
    public BigDecimal balance;
    public Timestamp joined;
    public java.sql.Date born;
    public Kind kind;
    public Address home;
    public int[] scores;
    public String[][] grid;
    /**
     * The collections start empty rather than null on a new Person.
     */
    public List<String> tags = new ArrayList<String>();
    public Set<Integer> lucky = new HashSet<Integer>();
    public Map<String, Address> places = new HashMap<String, Address>();
    @Serialized public java.util.UUID token;
    @Serialized public List<String> notes = new ArrayList<String>();
    public int[][][][][] deep;
}
