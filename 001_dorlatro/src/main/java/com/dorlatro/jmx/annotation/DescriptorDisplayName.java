package com.dorlatro.jmx.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.management.DescriptorKey;

/**
* The metadata key indicating the UI display name of a particular resource
* within an MBean or Open MBean 
* 
*/
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({
        // Methods only. DescriptorKey copies the value into the "displayName" field of the MBean
        // descriptor during introspection.
        ElementType.METHOD
        })
public @interface DescriptorDisplayName {

    /**
     * @return The display name of the annotated managed resource.
     */
    @DescriptorKey("displayName")
    String value();

}
