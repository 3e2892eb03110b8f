package com.teldafen.mobile.spdt.annotation

import kotlin.reflect.KClass

/**
 * Keeps a class only in the builds of the flavors it names; the others drop it. A flavor is a
 * class com.teldafen.mobile.spdt.annotation.<Flavor> that the app declares.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class SpdtActual(vararg val value: KClass<*>)
