package com.renrenix.binder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Associa o metodo ao fechamento do drawer, recebe um id da view do tipo DrawerLayout
 * sera usado como  DrawerListener.onDrawerClosed(@NonNull View v)
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BindOnDrawerClosed {

    /**
     * Only bindActivity reads this; a view that is not a DrawerLayout is logged and skipped.
     */
    int value();
}
