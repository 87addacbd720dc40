package demo;

/** An interface that fields and list elements are declared with; Circle implements it. */
public interface Shape {
    /** The implementation that an InterfaceResolver gives for Shape. */
    public static class Circle implements Shape {
        /**
         * Nested in the interface, so its binary name is demo.Shape$Circle.
         */
        public int radius;
    }
}
