/*
 * Declares an empty public class with no fields or methods.
 */
package com.drarania.mobilarian.common;

public class Marker {
}
