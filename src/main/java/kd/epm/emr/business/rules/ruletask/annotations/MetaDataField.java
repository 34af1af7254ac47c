/*
 * Runtime-retained annotation for fields, read through reflection; value defaults to empty, while
 * isEntry and isJson stay false unless set.
 */
package kd.epm.emr.business.rules.ruletask.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MetaDataField {

    String value() default "";

    boolean isEntry() default false;

    /**
     * 是否是JSON结构，控制的字段中的内容是JSON
     */
    boolean isJson() default false;
}
