package com.dorlatro.jmx.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.management.DescriptorKey;

/**
* The metadata value indicating whether a managed resource is read/write and/or has an impact on
* server operations.
* 
* @see javax.management.MBeanOperationInfo
*/
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({
        // Methods only. The string is copied into the "impact" descriptor field as given, not as
        // an MBeanOperationInfo constant.
        ElementType.METHOD
        })
public @interface DescriptorImpact {

    /**
     * @return The impact of the annotated managed resource.
     */
    @DescriptorKey("impact")
    String value();

}
