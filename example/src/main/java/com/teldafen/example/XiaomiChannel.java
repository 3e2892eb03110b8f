/*
 * An empty class marked SpdtActual(Xiaomi), kept only when building the Xiaomi flavor.
 */
package com.teldafen.example;

import com.teldafen.mobile.spdt.annotation.Xiaomi;
import com.teldafen.mobile.spdt.annotation.SpdtActual;

@SpdtActual(Xiaomi.class)
public class XiaomiChannel {
}
