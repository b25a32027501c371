package telnovo.db2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * To define the column key
 * Sintaxis: 
 * @PK (columns = {"COL1","COL2"...})
 * public class Class extends Json
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PK {
    /**
     * Key columns in the order getKey() reads them. A single column makes getKey() return its
     * plain value.
     */
    public String[] columns();
    public boolean autoIncrement() default false;
}
