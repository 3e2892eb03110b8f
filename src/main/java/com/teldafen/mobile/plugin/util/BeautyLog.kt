/*
 * Prints start and end banners around a tag and blocks of information, either through a Gradle
 * Logger at error level or directly to standard error.
 */
package com.teldafen.mobile.plugin.util

import org.gradle.api.logging.Logger

/**
 * 美化输出
 */
object BeautyLog {

    /**
     * The start banner ends with >>>> and the end banner begins with <<<<, so calls with true and
     * then false bracket a section; each banner is surrounded by newlines.
     */
    fun log(tag: String, isStart: Boolean, logger: Logger) {
        if (isStart) {
            val msg =
                ("\n=========================================== " + tag
                        + " ======================================== >>>>\n")
            logger.error(msg)
        } else {
            val msg =
                ("\n<<<< ======================================= " + tag
                        + " ===========================================\n")
            logger.error(msg)
        }
    }

    /**
     * Prints the same banners as the Logger overload, but to System.err.
     */
    fun log(tag: String, isStart: Boolean) {
        if (isStart) {
            val msg =
                ("\n=========================================== " + tag
                        + " ======================================== >>>>\n")
            System.err.print(msg)
        } else {
            val msg =
                ("\n<<<< ======================================= " + tag
                        + " ===========================================\n")
            System.err.print(msg)
        }
    }

    /**
     * Writes info between two identical separator lines as three separate error messages.
     */
    fun dog(info: String, logger: Logger) {
        logger.error("\n=================================================================================== >>>>\n")
        logger.error(info)
        logger.error("\n=================================================================================== >>>>\n")
    }

    /**
     * Unlike the Logger overload, prints info alone, with no separators and no added newline.
     */
    fun dog(info: String) {
        System.err.print(info)
    }
}
