package host;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The station config (stubs/data/config/<value>.json) the stand-in backend serves to a test's app. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface Station {
    // The config file's name without .json, e.g. "full".
    String value();
}
