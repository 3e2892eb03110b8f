/*
 * An empty class marked SpdtActual(Huawei), kept only when building the Huawei flavor.
 */
package com.teldafen.example;

import com.teldafen.mobile.spdt.annotation.Huawei;
import com.teldafen.mobile.spdt.annotation.SpdtActual;

@SpdtActual(Huawei.class)
public class HuaweiChannel {
}
