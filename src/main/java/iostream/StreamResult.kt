/*
 * Enum with the single constant DEFAULT, so every value is DEFAULT.
 */
package iostream

enum class StreamResult {
    DEFAULT,
}
