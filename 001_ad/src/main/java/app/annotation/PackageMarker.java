/*
 * Element-free marker that may annotate only package declarations and stays readable through
 * reflection at runtime.
 */
package app.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PACKAGE)
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface PackageMarker {}
