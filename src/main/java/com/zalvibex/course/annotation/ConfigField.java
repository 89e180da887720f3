/*
 * Annotation kept at runtime for methods and fields, carrying a config name and a default value
 * that are both empty unless given.
 */
package com.zalvibex.course.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( { ElementType.METHOD, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigField {
	String name() default "";
	String defaultValue() default "";
}
