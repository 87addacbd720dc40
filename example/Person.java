/**
 * A plain Java object that the example persists.
 */
public class Person {
    /**
     * The fields are public because Example reads name and age directly after getObject and the
     * query.
     */
    public String name;
    public int age;

    public Person() {
    }

    public Person(String name, int age) {
        this.name = name;
        this.age = age;
    }
}
