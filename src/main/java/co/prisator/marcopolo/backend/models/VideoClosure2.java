package co.prisator.marcopolo.backend.models;

import java.io.File;
import java.io.FilenameFilter;

final class VideoClosure2 implements FilenameFilter {
    final String prefix;

    VideoClosure2(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public final boolean accept(File dir, String name) {
        return name.startsWith(prefix);
    }
}
