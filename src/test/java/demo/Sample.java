package demo;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/** A class with a property of each type that XDO reads and writes. */
public class Sample {
    public int count;
    public long total;
    public double ratio;
    /**
     * The boxed types can hold null, which the primitives above cannot.
     */
    public Integer maybeCount;
    public Long maybeTotal;
    public Double maybeRatio;
    public BigDecimal price;
    public String label;
    public Date day;
    public Time clock;
    public Timestamp stamp;
}
