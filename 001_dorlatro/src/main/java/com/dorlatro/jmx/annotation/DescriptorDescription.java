package com.dorlatro.jmx.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.management.DescriptorKey;

/**
* The metadata key indicating the description of a managed resource
* (an MBean interface or one of its methods) within an MBean or Open MBean
* 
*/
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({
        ElementType.TYPE,
        ElementType.METHOD
        })
public @interface DescriptorDescription {

    /**
     * @return The description of the annotated managed resource.
     */
    @DescriptorKey("description")
    String value();

}
