package br.gov.drarirel.commons.annotation;

import java.lang.reflect.Method;

/**
 * Entrega a um ProcessAnnotationHandler as classes que usam as anotações que ele trata.
 */
public class AnnotationProcessor {
    
    /**
     * Para cada classe e cada anotação listada no @AnnotationHandlers do handler
     * que algum método público da classe tem, chama handler.handle(classe, anotação).
     * @param handler
     * @param classes
     */
    @SuppressWarnings("unchecked")
    public static void process(ProcessAnnotationHandler handler, Class<?>... classes) {
        AnnotationHandler[] anotacoes = handler.getClass().getAnnotation(AnnotationHandlers.class).handlers();
        for (Class<?> klass : classes) {
            for (AnnotationHandler anotacao : anotacoes) {
                for (Method method : klass.getMethods()) {
                    if (method.isAnnotationPresent(anotacao.annotation())) {
                        handler.handle(klass, anotacao.annotation());
                        break;
                    }
                }
            }
        }
    }
}
