/*
 * Immutable description of one downloadable tool asset. The constructor requires an id, release
 * version, URI and archive type. It lowercases the checksum, replaces a missing executable prefix
 * with an empty string, and replaces a missing source name with the URI host. It rejects a
 * checksum that is not exactly 64 hex digits and a non-positive byte limit.
 */
package dev.velrivo.client.media.bootstrap;

import java.net.URI;
import java.util.Locale;
import java.util.Objects;

/**
 * Immutable description of an exact upstream asset and its release identity.
 */
public record ToolArtifact(
        ToolId id,
        String releaseVersion,
        URI downloadUri,
        String sha256,
        long declaredSize,
        long maximumBytes,
        ArchiveType archiveType,
        String archiveExecutablePrefix,
        String sourceName) {
    /**
     * A null sha256 fails with a NullPointerException from toLowerCase rather than from
     * requireNonNull. declaredSize is stored with no range check.
     */
    public ToolArtifact(
            ToolId id,
            String releaseVersion,
            URI downloadUri,
            String sha256,
            long declaredSize,
            long maximumBytes,
            ArchiveType archiveType,
            String archiveExecutablePrefix,
            String sourceName) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(releaseVersion, "releaseVersion");
        Objects.requireNonNull(downloadUri, "downloadUri");
        Objects.requireNonNull(archiveType, "archiveType");
        // Lowercasing first means an uppercase digest such as "AB12…" passes the lowercase-only
        // pattern below.
        sha256 = sha256.toLowerCase(Locale.ROOT);
        archiveExecutablePrefix = archiveExecutablePrefix == null ? "" : archiveExecutablePrefix;
        // For a URI with no host component, getHost returns null, so sourceName can remain null.
        sourceName = sourceName == null ? downloadUri.getHost() : sourceName;
        if (!sha256.matches("[0-9a-f]{64}") || maximumBytes <= 0) {
            throw new IllegalArgumentException("Artifact requires a valid SHA-256 and size limit");
        }
        this.id = id;
        this.releaseVersion = releaseVersion;
        this.downloadUri = downloadUri;
        this.sha256 = sha256;
        this.declaredSize = declaredSize;
        this.maximumBytes = maximumBytes;
        this.archiveType = archiveType;
        this.archiveExecutablePrefix = archiveExecutablePrefix;
        this.sourceName = sourceName;
    }
}
