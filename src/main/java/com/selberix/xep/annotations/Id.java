package com.selberix.xep.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Identifies a field as a Key field.
 * This annotation should be contained in a field declaration once per object only.
 * If generated is set to false, a key IS NOT auto generated and its value is taken from the field annotated with @Id.
 */
@Target(value={ElementType.FIELD})
@Retention(value=RetentionPolicy.RUNTIME)
public @interface Id {

    // When true, the field is recorded as the generated key field; when false, it becomes the
    // object's only id key.
    boolean generated() default true;

}
