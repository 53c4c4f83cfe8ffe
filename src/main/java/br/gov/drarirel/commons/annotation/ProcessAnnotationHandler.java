package br.gov.drarirel.commons.annotation;

/**
 * Trata as anotações listadas em @AnnotationHandlers na sua classe.
 */
public interface ProcessAnnotationHandler {
    
    /**
     * @param klass classe que tem métodos com a anotação
     * @param annotationClass anotação encontrada
     */
    public void handle(Class klass, Class annotationClass);
}
