/*
 * Marks a public method Binder calls when a listed activity view gains or loses focus.
 */
package com.renrenix.binder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BindOnFocus {
    /**
     * Methods with parameters receive the view and hasFocus.
     */
    int[] value();
}
