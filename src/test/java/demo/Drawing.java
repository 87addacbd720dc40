package demo;

import java.util.ArrayList;
import java.util.List;

/** An event with interface-typed fields, stored through an InterfaceResolver. */
public class Drawing {
    /**
     * The declared type is the interface, not Circle.
     */
    public Shape shape;
    public List<Shape> shapes = new ArrayList<Shape>();
}
