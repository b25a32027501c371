/*
 * Marks a public method Binder calls when this activity's DrawerLayout opens.
 */
package com.renrenix.binder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BindOnDrawerOpened {

    /**
     * A view that is missing or not a DrawerLayout is logged and skipped.
     */
    int value();
}
