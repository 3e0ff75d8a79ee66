package pl.velmerel.model

/**
 * A document that generators read; its name shows in the build log.
 */
interface Model {
    val name: String
}
