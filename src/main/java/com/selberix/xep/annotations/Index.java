package com.selberix.xep.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation declares an index on one or more fields. <br/>
 * <p><code>Index</code> annotation contains index name and one or more fields to be indexed on.<br/>
<p><code>{@literal @}Index(name="sneakerId", fields={"soldier"})<br/>

<p>It is possible to have combined multiple fields in one index:<br/>

<p><code>{@literal @}Index(name="sneakerId", fields={"soldier", "description"})<br/>

 The type is one of the {@link IndexType} values. Default is "none".
 */
@Target(value={ElementType.TYPE})
@Retention(value=RetentionPolicy.RUNTIME)
public @interface Index {

  String name() default "";

  // The default is a one-element array holding an empty string, not an empty array, so
  // fields().length is 1 when left unset.
  String[] fields() default "";
  
  IndexType type() default IndexType.none;
}
