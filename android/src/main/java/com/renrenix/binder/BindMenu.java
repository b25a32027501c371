/*
 * Marks a public method that Binder.bindMenu adds as a menu item, invoked without arguments.
 */
package com.renrenix.binder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BindMenu {

    int id();

    String label();

    /**
     * Passed as the group to Menu.add, with order 0.
     */
    int group();

}
