package navigation

/**
 * Where the post-visitor screen sends the user on return from the web screen.
 */
enum class Destination {
    /**
     * These are the two outcomes; there is no default destination.
     */
    Quit, VisitorExperience
}
