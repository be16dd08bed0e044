package sheet

import android.util.Xml
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser

/**
 * The frames of a texture atlas, read from a Starling/Sparrow TextureAtlas XML file: one
 * SubTexture element a frame, its values given as the attributes name, x, y, width, height and,
 * optionally, pivotX and pivotY.
 */
class AtlasData private constructor(private val entries: List<Entry>) {
    class Entry(private val attributes: Map<String, String>) {
        /**
         * A frame without a name gets an empty name; every other missing attribute is null.
         */
        fun name(): String = attributes["name"] ?: ""
        fun x(): String? = attributes["x"]
        fun y(): String? = attributes["y"]
        fun width(): String? = attributes["width"]
        fun height(): String? = attributes["height"]
        fun pivotX(): String? = attributes["pivotX"]
        fun pivotY(): String? = attributes["pivotY"]
    }

    fun getEntryCount(): Int = entries.size

    fun getEntry(i: Int): Entry = entries[i]

    companion object {
        @JvmStatic
        fun parse(xml: String): AtlasData {
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(xml))
            val entries = ArrayList<Entry>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "SubTexture") {
                    val attributes = HashMap<String, String>()
                    // A repeated attribute name keeps its last value.
                    for (i in 0 until parser.attributeCount) attributes[parser.getAttributeName(i)] = parser.getAttributeValue(i)
                    entries.add(Entry(attributes))
                }
            }
            // An XML with no SubTexture gives an empty atlas, not an error.
            return AtlasData(entries)
        }
    }
}
