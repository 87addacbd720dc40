package demo;

import com.selberix.xep.annotations.Id;
import com.selberix.xep.annotations.Index;
import com.selberix.xep.annotations.IndexType;

/** Classes that importSchema refuses. */
public class Invalid {
    /** Two @Id fields. */
    public static class TwoIds {
        @Id(generated = false) public String first;
        @Id(generated = false) public String second;
    }

    /** An index whose name holds an underscore. */
    @Index(name = "by_name", fields = { "name" }, type = IndexType.simple)
    public static class BadIndex {
        // The field itself is fine; the underscore in the index name is refused.
        public String name;
    }
}
