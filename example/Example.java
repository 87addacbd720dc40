import com.selberix.globals.Connection;
import com.selberix.globals.ConnectionContext;
import com.selberix.globals.NodeReference;
import com.selberix.xdo.DatabaseConnection;
import com.selberix.xdo.DatabaseConnectionFactory;
import com.selberix.xdo.DynamicObject;
import com.selberix.xep.Event;
import com.selberix.xep.EventPersister;
import com.selberix.xep.EventQuery;
import com.selberix.xep.PersisterFactory;

/**
 * Uses the library as a program would: globals nodes, persisted objects and a query through XEP,
 * and one of those objects opened through XDO.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Globals: set a few nodes and walk them in collation order.
        Connection connection = ConnectionContext.getConnection();
        connection.connect("USER", "", "");
        NodeReference fruit = connection.createNodeReference("fruit");
        fruit.set(3, "pear");
        fruit.set(12, "apple");
        fruit.set(7, "fig");
        // An empty last subscript makes nextSubscript start before the first subscript. It returns
        // an empty string after the last one, which ends the loop.
        fruit.appendSubscript("");
        // Numeric subscripts collate by value, so this prints 3, 7 and 12 in that order, not the
        // order they were set.
        for (String name = fruit.nextSubscript(); name.length() > 0; name = fruit.nextSubscript()) {
            // The walk steps on from the current last subscript, so the found name must be written
            // back at position 1 before reading and asking for the next.
            fruit.setSubscript(1, name);
            System.out.println("^fruit(\"" + name + "\") = " + fruit.getInt());
        }

        // XEP: persist plain Java objects, read one back and query with a parameter.
        EventPersister persister = PersisterFactory.createPersister();
        persister.connect("USER", "", "");
        persister.importSchema("Person");
        Event event = persister.getEvent("Person");
        long[] ids = event.store(new Object[] { new Person("Ada", 36), new Person("Alan", 41), new Person("Grace", 85) });
        Person first = (Person) event.getObject(ids[0]);
        System.out.println("Person " + ids[0] + ": " + first.name + ", " + first.age);
        // The one ? is parameter 1, as setParameter below shows.
        EventQuery<Person> query = event.createQuery("SELECT * FROM Person WHERE age > ?");
        query.setParameter(1, 40);
        query.execute();
        // getNext returns null after the last row, which ends the loop.
        for (Person person = query.getNext(null); person != null; person = query.getNext(null))
            System.out.println("Older than 40: " + person.name);
        query.close();

        // XDO: open one of the persisted objects as a dynamic object.
        DatabaseConnection xdo = DatabaseConnectionFactory.createJNIDatabaseConnection();
        xdo.connect("USER", "", "");
        DynamicObject grace = xdo.openId("Person", Long.toString(ids[2]));
        System.out.println("Dynamic object " + grace.getId() + ": " + grace.getString("name") + ", " + grace.getInt("age"));
        // The dynamic object is cleaned up before its connection is disconnected.
        grace.cleanup();
        xdo.disconnect();

        persister.close();
        connection.close();
    }
}
