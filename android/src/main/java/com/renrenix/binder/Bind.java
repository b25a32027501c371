package com.renrenix.binder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Realiza bind entre uma classe ou campo e do id em XML
 * o .value() recupera o id
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface Bind {

    // On a class, the layout id; on a field, a view id.
    int value();
}
