package com.atlassian.fisheye.spi.admin.data;

import java.util.Arrays;

/**
 * The update options repositories use unless they have their own: one for CVS, one for every
 * other type.
 */
public class DefaultUpdateOptions extends UpdateOptions {
    private final CvsUpdateOptions cvsUpdateOptions;
    private final PolledUpdateOptions polledUpdateOptions;

    public DefaultUpdateOptions(CvsUpdateOptions cvsUpdateOptions, PolledUpdateOptions polledUpdateOptions) {
        this.cvsUpdateOptions = cvsUpdateOptions;
        this.polledUpdateOptions = polledUpdateOptions;
    }

    public CvsUpdateOptions getCvsUpdateOptions() {
        return cvsUpdateOptions;
    }

    public PolledUpdateOptions getPolledUpdateOptions() {
        return polledUpdateOptions;
    }

    /**
     * @return the options a repository of the given type uses by default
     */
    public UpdateOptions forRepoType(RepositoryData.Type type) {
        return type == RepositoryData.Type.CVS ? cvsUpdateOptions : polledUpdateOptions;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DefaultUpdateOptions && Arrays.equals(values(), ((DefaultUpdateOptions) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    private Object[] values() {
        return new Object[] {cvsUpdateOptions, polledUpdateOptions};
    }
}
