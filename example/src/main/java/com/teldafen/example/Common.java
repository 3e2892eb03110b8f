/*
 * An empty class with no SpdtActual, so it is kept whichever flavor builds.
 */
package com.teldafen.example;

public class Common {
}
