/*
 * Marks a class at runtime; having no members, only its presence carries meaning.
 */
package com.renrenix.binder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BindBackButton {
}
