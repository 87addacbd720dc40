package com.selberix.xep.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotation that contains a list of all @Index
 * This annotation is used by XEP as a way to deal with multiplicity of @Index
 */

@Target(value = {ElementType.TYPE})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Indices
{

    // Every @Index declared on the type, each given as one entry of this array.
    Index[] value();
}
