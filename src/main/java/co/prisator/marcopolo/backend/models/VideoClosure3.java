package co.prisator.marcopolo.backend.models;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;

final class VideoClosure3 implements FilenameFilter {
    final HashSet filenameSet;

    VideoClosure3(HashSet filenameSet) {
        this.filenameSet = filenameSet;
    }

    @Override
    public final boolean accept(File dir, String name) {
        return name.endsWith(".mp4") && !filenameSet.contains(name);
    }
}
