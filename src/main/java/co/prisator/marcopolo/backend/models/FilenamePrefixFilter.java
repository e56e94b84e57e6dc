/*
 * Filename filter that accepts names beginning with the given prefix (case-sensitive), ignoring
 * the directory; an empty prefix accepts every name.
 */
package co.prisator.marcopolo.backend.models;

import java.io.File;
import java.io.FilenameFilter;

final class FilenamePrefixFilter implements FilenameFilter {
    final String prefix;

    FilenamePrefixFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public final boolean accept(File dir, String name) {
        return name.startsWith(prefix);
    }
}
