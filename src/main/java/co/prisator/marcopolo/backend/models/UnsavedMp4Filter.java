/*
 * Filename filter that accepts names ending in ".mp4", case-sensitive, that are not in the given
 * set. The set is held by reference, so later changes to it affect filtering.
 */
package co.prisator.marcopolo.backend.models;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;

final class UnsavedMp4Filter implements FilenameFilter {
    final HashSet filenameSet;

    UnsavedMp4Filter(HashSet filenameSet) {
        this.filenameSet = filenameSet;
    }

    @Override
    public final boolean accept(File dir, String name) {
        return name.endsWith(".mp4") && !filenameSet.contains(name);
    }
}
