/*
 * Returns null as the content type for every item, whatever its value.
 */
package ru.jalrimex.app.ui.settings

object NullContentType : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
