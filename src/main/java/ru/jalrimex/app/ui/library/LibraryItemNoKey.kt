/*
 * Function object that ignores its argument and always returns null.
 */
package ru.jalrimex.app.ui.library

object LibraryItemNoKey : (Any?) -> Any? {
        override fun invoke(p1: Any?): Any? = null
    }
