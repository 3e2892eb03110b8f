/*
 * Builds one resource directory from a common tree and a flavor tree. mergeResources clears the
 * output and copies every file outside the values folders; flavor copies are written after common
 * ones, so the flavor wins on equal paths. It then handles values files. Strings, dimens and
 * colors files present on both sides go through mergeXml, which reads each side with parseXml,
 * lets flavor entries override or extend common ones and writes the list with saveXml. Any other
 * values file on both sides is taken from the flavor, and a values file on one side only is
 * copied.
 */
package com.teldafen.mobile.plugin.util

import org.apache.commons.io.FileUtils
import org.apache.commons.io.filefilter.TrueFileFilter
import org.w3c.dom.Element
import java.io.File
import java.io.StringWriter
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

class ResMerge {

    // raw: value holds the whole element as XML and is written unchanged
    data class XmlNode(val tag: String, val name: String, var value: String, val raw: Boolean = false)

    // 解析指定 tag 的节点，按 name 属性保存内容；其余节点（如 plurals、string-array）按 tag/name 整体保存
    fun parseXml(file: File, tag: String): Map<String, XmlNode> {
        //创建工厂实例
        val documentBuilderFactory = DocumentBuilderFactory.newInstance()
        // 禁止加载外部实体
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        documentBuilderFactory.isXIncludeAware = false
        /**
         * The setFeature calls above run outside the try, so a parser that does not support one of
         * them fails with its own exception rather than the IllegalStateException below.
         */
        val builder = documentBuilderFactory.newDocumentBuilder()
        /**
         * Keys are the name attribute for elements of the given tag and "tag/name" for other
         * top-level elements. The map keeps insertion order, which saveXml later follows.
         */
        val result = mutableMapOf<String, XmlNode>()
        try {
            val doc = builder.parse(file)
            // getElementsByTagName matches the tag at any depth, not only among the root's direct
            // children.
            val nodes = doc.getElementsByTagName(tag)
            for (i in 0.until(nodes.length)) {
                val node = nodes.item(i)
                val attributes = node.attributes
                // All elements without a name attribute share one key, and a later element with
                // the same name replaces an earlier one.
                var nameValue = ""
                attributes?.let {
                    for (j in 0.until(it.length)) {
                        val attribute = it.item(j)
                        if (attribute.nodeName == "name") {
                            nameValue = attribute.nodeValue
                        }
                    }
                }
                // textContent joins the text of all descendants, so markup nested inside the
                // element is not kept in the value.
                val textContent = node.textContent

                result[nameValue] = XmlNode(tag, nameValue, textContent)
            }

            val children = doc.documentElement.childNodes
            val transformer = TransformerFactory.newInstance().newTransformer()
            // Omitting the declaration lets the serialized fragment be written inside the
            // resources element by saveXml.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes")
            for (i in 0.until(children.length)) {
                // Only element children count; text, whitespace and comment nodes fail the cast
                // and are skipped.
                val node = children.item(i) as? Element ?: continue
                // Elements of the parsed tag were already stored above, so only other kinds, such
                // as plurals, are kept whole here.
                if (node.tagName == tag) continue
                val xml = StringWriter()
                transformer.transform(DOMSource(node), StreamResult(xml))
                // For example, <plurals name="days"> gets the key plurals/days; with no name
                // attribute the key ends in the slash.
                val key = "${node.tagName}/${node.getAttribute("name")}"
                result[key] = XmlNode(node.tagName, key, xml.toString(), true)
            }

        } catch (e: Exception) {
            // Any parse or serialize failure is wrapped with the file path, so the caller can see
            // which resource file failed.
            throw IllegalStateException("Spdt Merge# cannot parse ${file.path}", e)
        }
        return result
    }

    /**
     * unionRes is deleted and recreated first, so nothing from an earlier run remains in it.
     */
    fun mergeResources(unionRes: File, flavorRes: File,commonRes: File) {
        if(unionRes.exists()){
            unionRes.deleteRecursively()
        }
        unionRes.mkdirs()
        // 1. 遍历公共资源文件夹,找到 需要合并的absoletePath
        val files = FileUtils.listFiles(commonRes,TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE)
        val commonValuesFiles = mutableMapOf<String,File>()
        files.forEach { sourceFile ->
            val subPath = sourceFile.absolutePath.substringAfterLast(commonRes.absolutePath)
            if(subPath.startsWith("/values")){
                commonValuesFiles.put(subPath,sourceFile)
            }else{
                // 直接复制文件
                FileUtils.copyFile(sourceFile,File(unionRes,subPath))
            }

        }

        // 2. 遍历 flavor 资源文件夹，values 文件留待合并，其余文件直接复制
        val flavorFiles = FileUtils.listFiles(flavorRes,TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE)
        val flavorValuesFiles = mutableMapOf<String,File>()
        flavorFiles.forEach { sourceFile ->
            val subPath = sourceFile.absolutePath.substringAfterLast(flavorRes.absolutePath)
            if(subPath.startsWith("/values")){
                flavorValuesFiles.put(subPath,sourceFile)
            }else{
                // 直接复制文件
                FileUtils.copyFile(sourceFile,File(unionRes,subPath))
            }
        }

        // 3. 遍历宿主文件，个性化文件合并、共性化文件直接复制
        commonValuesFiles.forEach { (path, common) ->
            val flavorFile = flavorValuesFiles.get(path)
            if(flavorFile == null){
                FileUtils.copyFile(common,File(unionRes,path))
            }else{
                // Only the file name picks the tag: /values-en/strings.xml merges string entries,
                // while a name such as styles.xml yields no tag.
                val res = when(path.substringAfterLast("/")){
                    "strings.xml"->{"string"}
                    "dimens.xml"->{"dimen"}
                    "colors.xml"->{"color"}
                    else -> {""}
                }
                if(res.isNotBlank()){
                    println("Spdt Merge# merge ${flavorFile.path} to ${common.path}")
                    mergeXml(common,flavorFile,File(unionRes,path),res)
                }else{
                    println("Spdt Merge# does not support merge ${flavorFile.path} to ${common.path}, and feature branch files are ultimately used")
                    FileUtils.copyFile(flavorFile,File(unionRes,path))
                }
            }
        }
        // 4. 只有 flavor 才有的 values 文件直接复制
        flavorValuesFiles.filterKeys { !commonValuesFiles.containsKey(it) }.forEach { (path, flavorFile) ->
            FileUtils.copyFile(flavorFile,File(unionRes,path))
        }
    }

    /**
     * @param commonRes 公共节点文件
     * @param flavorRes 个性化节点文件
     */
    private fun mergeXml(commonRes: File,flavorRes: File,unionRes: File,tag: String){
        val commonNodes = parseXml(commonRes, tag)
        val flavorNodes = parseXml(flavorRes, tag)

        val needAddNode = mutableListOf<XmlNode>()
        // A flavor entry whose key is missing from common is collected to be appended; a matching
        // one overwrites the common value in place through the var field. Example: common a=1,b=2
        // and flavor b=3,c=4 give a=1, b=3, c=4 in that order.
        flavorNodes.forEach { (flavorNodeName, flavorNode) ->
            val commonNode = commonNodes.get(flavorNodeName)
            if (commonNode == null) {
                needAddNode.add(flavorNode)
            } else {
                if (commonNode.value != flavorNode.value) {
                    // 需要替换的节点
                    commonNode.value = flavorNode.value
                }
            }
        }
        // Common order is kept, so the common tag elements come first, then the common raw
        // elements, then the flavor-only nodes in flavor order.
        val result = commonNodes.values.toMutableList()
        result.addAll(needAddNode)
        saveXml(result,unionRes)
    }


    /**
     * Only tag, name and text are written, so other attributes are dropped; a raw node is written
     * whole. On error the trace is printed and a partly written file may remain.
     */
    fun saveXml(datas: List<XmlNode>, distFile: File) {
        try {
            if (!distFile.parentFile.exists()) {
                distFile.parentFile.mkdirs()
            }
            // use closes the writer even when writing fails.
            distFile.bufferedWriter().use {
                it.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
                it.write("<resources>\n")
                // Raw nodes are already serialized XML and are written without escaping; other
                // nodes have their name and value escaped.
                datas.forEach { node ->
                    if (node.raw) it.write("    ${node.value}\n") else it.write("    <${node.tag} name=\"${escapeXml(node.name)}\">${escapeXml(node.value)}</${node.tag}>\n")
                }
                it.write("</resources>")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 转义 XML 特殊字符，保证输出文件合法
    private fun escapeXml(text: String): String {
        // & must be replaced first, or the & of the entities added below would be escaped again.
        // For example, a<b becomes a&lt;b.
        return text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
    }

}
