/*
 * Runtime-kept marker for methods to run after objects of persistedClass are updated.
 */
package br.gov.drarirel.commons.server.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface OnAfterUpdate {
    public Class persistedClass();
}
