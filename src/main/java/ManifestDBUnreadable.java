/**
 * Adds no members; it is a ManifestDB under a distinct type.
 */
class ManifestDBUnreadable extends ManifestDB {
}
