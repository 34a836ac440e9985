package app.filter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts only files whose names start with the prefix.
 */
public final class PrefixFileFilter implements FilenameFilter {

    public final String prefix;

    /**
     * @param prefix only files whose names start with it are accepted
     */
    public PrefixFileFilter(final String prefix) {
        this.prefix = prefix;
    }

    @Override
    public final boolean accept(final File dir, final String name) {
        // Matching is case-sensitive and covers only the name, not dir; an empty prefix accepts
        // every name.
        return name.startsWith(prefix);
    }
}
