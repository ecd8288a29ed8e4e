package com.lanretro.eme.jstylet.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a wrapper method for JStylet. The annotated method replaces the target
 * method named by {@link #wrappedMethod()}.
 * <br>
 * Classes with methods carrying this annotation still need to be passed to
 * JStylet, so it is not simply sufficient to declare this annotation.
 * 
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JStyletWrapMethod {

    /**
     * Specify the target method that the annotated method replaces. It is
     * looked up in the wrapped class with the annotated method's parameter
     * types.
     *
     * @return the name of the method to be replaced, not null
     */
    String wrappedMethod();

    /**
     * Specify the fake method that takes part in the swap. It is looked up in
     * the class declaring the annotated method with the same parameter types.
     * The method must be private or static.
     *
     * @return the name of the fake method, not null
     */
    String originalMethod();
}
