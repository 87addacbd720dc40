package demo;

import com.selberix.xep.annotations.Id;
import com.selberix.xep.annotations.Index;
import com.selberix.xep.annotations.IndexType;

/** An event whose ID the server generates, with an index. */
@Index(name = "ByTitle", fields = { "title" }, type = IndexType.simple)
public class Ticket {
    // Long, not long, so an unstored ticket's id can stay null.
    @Id
    public Long id;
    public String title;
}
