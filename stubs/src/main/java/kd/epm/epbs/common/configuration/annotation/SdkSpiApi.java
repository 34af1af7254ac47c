// Stand-in for the host platform: marks a class as the implementation of the named SPI.
package kd.epm.epbs.common.configuration.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SdkSpiApi {
    String name();
}
