package com.lanretro.eme.jstylet.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates a class that contains wrapper-style callbacks.
 * 
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface JStyletWrapper {

    /**
     * Specify the class that will have a method replaced with a method in this
     * class. Usually this is a superclass, in which case this field is
     * unnecessary (and may be left blank). If this field is blank, the superclass
     * will be used.
     *
     * @return the name of the class to have a method swapped
     */
    String wrappedClass() default "";
}
