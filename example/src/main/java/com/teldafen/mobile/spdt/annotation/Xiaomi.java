/*
 * An empty flavor class that SpdtActual(Xiaomi.class) names to mark Xiaomi-only classes.
 */
package com.teldafen.mobile.spdt.annotation;

public class Xiaomi {
}
