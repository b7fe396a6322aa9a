/*
 * The database server kinds. An MXBean attribute carries each kind as its constant name.
 */
package com.dorlatro.api.rmm.jmx;

public enum DbServerType {

   H2,
   MARIADB

}
