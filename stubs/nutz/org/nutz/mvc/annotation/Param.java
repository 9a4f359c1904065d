/*
 * STAND-IN: replaces the served org.nutz:nutz annotation of this name, which has no `required`
 * member in any served version, while the controllers write @Param(value = .., required = ..).
 * It keeps the members the served Nutz reads (value, dfmt, df, locale, array_auto_split, with
 * their defaults) and adds `required`, which only documents the caller's intent: Nutz binds a
 * missing parameter as null (or the primitive's default) either way.
 */
package org.nutz.mvc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Documented
public @interface Param {

    String value();

    String dfmt() default "";

    String df() default "//NOT EXIST IN//";

    String locale() default "";

    boolean array_auto_split() default true;

    boolean required() default false;
}
