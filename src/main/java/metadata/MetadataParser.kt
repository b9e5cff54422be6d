package metadata

object MetadataParser {
    fun matches(a: String, b: String): Boolean = a == b
}
