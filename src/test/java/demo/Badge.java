package demo;

import com.selberix.xep.annotations.Id;
import com.selberix.xep.annotations.Index;
import com.selberix.xep.annotations.IndexType;

/** An event whose ID key and index fields have names that normalization changes. */
@Index(name = "ByHolder", fields = { "holder_name" }, type = IndexType.simple)
public class Badge {
    @Id(generated = false)
    public String badge_no;
    // Normalization drops the underscore, so queries use holdername.
    public String holder_name;
}
