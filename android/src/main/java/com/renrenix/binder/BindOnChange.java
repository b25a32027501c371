/*
 * Marks a public method Binder calls when listed EditText text or Spinner selection changes.
 */
package com.renrenix.binder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BindOnChange {

    /**
     * Each id is looked up separately; missing views are logged and skipped.
     */
    int[] value();
}
