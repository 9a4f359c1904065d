/*
 * Marks an action method for SLogProcessor; type and tag are required, and the parameter and
 * result flags default to off.
 */
package io.v.nutz.web.commons.slog.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>每次调用记一行应用日志，按需带上参数与返回值</p>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface SLog {
    String type();

    String tag();

    /**
     * Left empty, the log line has two spaces between the tag and the path.
     */
    String msg() default "";

    boolean param() default false;

    boolean result() default false;
}
