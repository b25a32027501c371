/*
 * Marks a public method Binder calls when any listed view is clicked.
 */
package com.renrenix.binder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BindOnClick {
    /**
     * The method receives the clicked view if it declares parameters.
     */
    int[] value();
}
