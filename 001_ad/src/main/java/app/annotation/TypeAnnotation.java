package app.annotation;

import qualifiers.QualifierHierarchy;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime-visible on type uses and type parameters; QualifierHierarchy names
 * TypeAnnotationContainer.
 */
@QualifierHierarchy(TypeAnnotationContainer.class)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface TypeAnnotation {}
