/**
 * Subtype of ManifestDBLocked that adds no members; only its type sets it apart.
 */
class ManifestDBEncryptionError extends ManifestDBLocked {
}
