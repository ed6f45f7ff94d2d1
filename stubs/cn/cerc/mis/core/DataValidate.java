// Stand-in for the framework's service input check (cn.cerc.mis.core.DataValidate): the head field value()
// must have a value, else the call fails with String.format(message, name).
package cn.cerc.mis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(DataValidates.class)
public @interface DataValidate {
    /** Field of the head of dataIn */
    String value();

    /** Caption of the field, put into the message */
    String name() default "";

    String message() default "%s 不允许为空";
}
