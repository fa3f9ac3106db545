/*
 * Accepts a path only when none of the excluded subdirectories given at construction is a prefix
 * of it. Each accept call scans the excluded list for the first entry the path has as a prefix and
 * accepts only when none is found.
 */
package com.evbevex.fisheye;

import com.atlassian.fugue.Iterables;
import com.evbevex.fisheye.util.StringUtil;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;

import javax.annotation.Nullable;

public class ExcludeSubdirPathAcceptor implements PathAcceptor {
    private final ImmutableCollection<Path> excludedSubdirs;

    public ExcludeSubdirPathAcceptor(String... excludedSubdirs) {
        Preconditions.checkNotNull(excludedSubdirs);

        // Converted to Path once and copied into an immutable list; a null or empty entry fails
        // construction with IllegalStateException.
        this.excludedSubdirs = ImmutableList.copyOf(Collections2.transform(Arrays.asList(excludedSubdirs), new Function<String, Path>() {
            @Override
            public Path apply(@Nullable String path) {
                Preconditions.checkState(!StringUtil.nullOrEmpty(path));
                return new Path(path);
            }
        }));
    }

    @Override
    public boolean accept(final Path path) {
        if (null == path) {
            throw new IllegalArgumentException("Null path");
        }

        // findFirst yields an empty option when no excluded entry matches, which is the accept
        // case; with no excluded entries every non-null path is accepted.
        return Iterables.findFirst(excludedSubdirs, new Predicate<Path>() {
            @Override
            public boolean apply(@Nullable Path excludedSubdir) {
                return path.hasPrefix(excludedSubdir);
            }
        }).isEmpty();
    }

}
