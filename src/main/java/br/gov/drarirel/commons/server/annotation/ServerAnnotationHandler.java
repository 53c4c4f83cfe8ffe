/*
 * Turns annotated methods into persistence event listeners: for the given class it scans each
 * public method, and every one of the nine event annotations on a method registers that method
 * under an event named by a fixed prefix plus the full name of the annotation's persistedClass.
 * PersistenceManagerImpl fires events under the same prefixes with the runtime class name of the
 * element being inserted, updated or removed, so these methods run before, after or on failure of
 * those operations.
 */
package br.gov.drarirel.commons.server.annotation;

import br.gov.drarirel.commons.annotation.AnnotationHandler;
import br.gov.drarirel.commons.annotation.AnnotationHandlers;
import br.gov.drarirel.commons.annotation.ProcessAnnotationHandler;
import br.gov.drarirel.commons.general.event.EventManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Lists the annotation types this handler answers for; each listed kind has a matching branch in
 * handle.
 */
@AnnotationHandlers(
        handlers={
                @AnnotationHandler(annotation=OnAfterInsert.class),
                @AnnotationHandler(annotation=OnAfterRemove.class),
                @AnnotationHandler(annotation=OnAfterUpdate.class),
                @AnnotationHandler(annotation=OnBeforeInsert.class),
                @AnnotationHandler(annotation=OnBeforeRemove.class),
                @AnnotationHandler(annotation=OnBeforeUpdate.class),
                @AnnotationHandler(annotation=OnErrorInsert.class),
                @AnnotationHandler(annotation=OnErrorInsert.class),
                @AnnotationHandler(annotation=OnErrorUpdate.class),
                @AnnotationHandler(annotation=OnErrorRemove.class)
        }
)
public class ServerAnnotationHandler implements ProcessAnnotationHandler {
    public void handle(Class klass, Class annotationClass) {
        // getMethods returns only public methods, inherited ones included, so annotated non-public
        // methods are never registered.
        Method[] methods = klass.getMethods();
        for (Method method : methods) {
            // getAnnotations returns only runtime-retained annotations, which is why every event
            // annotation declares RetentionPolicy.RUNTIME.
            Annotation[] annotations = method.getAnnotations();
            // Every annotation is checked, so a method carrying both OnAfterInsert and
            // OnAfterUpdate is registered for both events; other annotation types match no branch.
            for (int i = 0; i < annotations.length; i++) {
                if (annotations[i] instanceof OnBeforeInsert) {
                    OnBeforeInsert onBeforeInsert = (OnBeforeInsert)annotations[i];
                    // With persistedClass pkg.Foo this registers onBeforeInsert.pkg.Foo, the name
                    // onBeforeInsert fires for an element whose getClass() is exactly Foo; a
                    // subclass element fires its own class name, so it does not reach this
                    // listener.
                    EventManager.addEventListener(
                            "onBeforeInsert." + onBeforeInsert.persistedClass().getName(),
                            klass.getName(),
                            method, true);
                } else
                if (annotations[i] instanceof OnBeforeUpdate) {
                    OnBeforeUpdate onBeforeUpdate = (OnBeforeUpdate)annotations[i];
                    EventManager.addEventListener(
                            "onBeforeUpdate." + onBeforeUpdate.persistedClass().getName(),
                            klass.getName(),
                            method, true);
                } else
                if (annotations[i] instanceof OnBeforeRemove) {
                    OnBeforeRemove onBeforeRemove = (OnBeforeRemove)annotations[i];
                    EventManager.addEventListener(
                            "onBeforeRemove." + onBeforeRemove.persistedClass().getName(),
                            klass.getName(),
                            method, true);
                } else
                if (annotations[i] instanceof OnAfterInsert) {
                    OnAfterInsert onAfterInsert= (OnAfterInsert)annotations[i];
                    // The after-insert prefix matches the one fired by onSuccesfulInsert, which
                    // runs only when the Dao insert returned without throwing.
                    EventManager.addEventListener(
                            "onAfterInsert." + onAfterInsert.persistedClass().getName(),
                            klass.getName(),
                            method, true);
                } else
                if (annotations[i] instanceof OnAfterUpdate) {
                    OnAfterUpdate onAfterUpdate= (OnAfterUpdate)annotations[i];
                    EventManager.addEventListener(
                            "onAfterUpdate." + onAfterUpdate.persistedClass().getName(),
                            klass.getName(),
                            method, true);
                } else
                if (annotations[i] instanceof OnAfterRemove) {
                    OnAfterRemove onAfterRemove= (OnAfterRemove)annotations[i];
                    EventManager.addEventListener(
                            "onAfterRemove." + onAfterRemove.persistedClass().getName(),
                            klass.getName(),
                            method, true);
                } else
                if (annotations[i] instanceof OnErrorInsert) {
                    // Error listeners are fired with two arguments, the element and the caught
                    // exception; for inserts this includes runtime exceptions, which are then
                    // rethrown unchanged.
                    OnErrorInsert onErrorInsert= (OnErrorInsert)annotations[i];
                    EventManager.addEventListener(
                            "onErrorInsert." + onErrorInsert.persistedClass().getName(),
                            klass.getName(),
                            method, true);
                } else
                if (annotations[i] instanceof OnErrorUpdate) {
                    OnErrorUpdate onErrorUpdate= (OnErrorUpdate)annotations[i];
                    EventManager.addEventListener(
                            "onErrorUpdate." + onErrorUpdate.persistedClass().getName(),
                            klass.getName(),
                            method, true);
                } else
                if (annotations[i] instanceof OnErrorRemove) {
                    OnErrorRemove onErrorRemove= (OnErrorRemove)annotations[i];
                    EventManager.addEventListener(
                            "onErrorRemove." + onErrorRemove.persistedClass().getName(),
                            klass.getName(),
                            method, true);
                }
            }
        }
    }
}
