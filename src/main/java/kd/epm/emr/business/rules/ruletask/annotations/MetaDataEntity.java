/*
 * Runtime-retained annotation for types, read through reflection, carrying a required value and an
 * optional entryNumber that defaults to empty.
 */
package kd.epm.emr.business.rules.ruletask.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MetaDataEntity {

    String value();

    String entryNumber() default "";
}
