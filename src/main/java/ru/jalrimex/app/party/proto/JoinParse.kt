package ru.jalrimex.app.party.proto

/** Result of parsing a join link. */
sealed interface JoinParse {
    /**
     * Only Ok carries data; the two failures are singletons.
     */
    data class Ok(val info: JoinInfo) : JoinParse
    data object BadFormat : JoinParse
    data object BadVersion : JoinParse
}
