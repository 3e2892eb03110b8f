package com.teldafen.coverage_plugin.bean

import java.io.InputStream
import java.io.OutputStream

/**
 * The streams of one transform entry: its content is read from inputStream and written to
 * outputStream. Whoever opens them closes them.
 */
class TransFormStreamInfo(
    var inputStream: InputStream,
    var outputStream: OutputStream)
