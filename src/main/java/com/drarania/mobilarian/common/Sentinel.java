/*
 * Declares a public class whose only member is an empty constructor.
 */
package com.drarania.mobilarian.common;

public class Sentinel {

    public Sentinel() {
    }
}
