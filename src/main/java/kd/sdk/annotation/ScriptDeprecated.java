package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type that scripts should no longer use.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface ScriptDeprecated {
}
