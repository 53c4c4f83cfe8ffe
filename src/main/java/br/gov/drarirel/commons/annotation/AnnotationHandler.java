package br.gov.drarirel.commons.annotation;

/**
 * Uma anotação tratada por um ProcessAnnotationHandler.
 */
public @interface AnnotationHandler {
    public Class annotation();
}
