package app.annotation;

import qualifiers.ParentQualifiers;
import qualifiers.QualifierMarker;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime-visible qualifier on type uses and type parameters; ParentQualifiers names
 * TypeAnnotationContainer.
 */
@ParentQualifiers(TypeAnnotationContainer.class)
@QualifierMarker
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface RepeatableTypeAnnotation {}
