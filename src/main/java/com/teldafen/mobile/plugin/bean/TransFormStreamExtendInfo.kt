/*
 * Holds a QualifiedContent together with a name and optional input and output files.
 */
package com.teldafen.mobile.plugin.bean

import com.android.build.api.transform.QualifiedContent
import java.io.File

class TransFormStreamExtendInfo(
    var qualifiedContent: QualifiedContent,
    var name: String,
    // 输入文件
    var inputFile: File?,
    //输出文件
    var outFile: File?)
