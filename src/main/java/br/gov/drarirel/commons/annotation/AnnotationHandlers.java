package br.gov.drarirel.commons.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lista, na classe de um ProcessAnnotationHandler, as anotações que ele trata.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AnnotationHandlers {
    public AnnotationHandler[] handlers();
}
