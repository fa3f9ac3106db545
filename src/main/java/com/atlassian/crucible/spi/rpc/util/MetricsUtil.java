package com.atlassian.crucible.spi.rpc.util;

import com.atlassian.crucible.configuration.metrics.FieldDefinition;
import com.atlassian.crucible.configuration.metrics.MetricsConfig;
import com.atlassian.crucible.spi.data.CustomFieldDefData;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts a metrics configuration to its API form.
 */
public class MetricsUtil {
    private MetricsUtil() {
    }

    /**
     * @return the review fields then the comment fields of the config, in document order
     */
    public static List<CustomFieldDefData> toSPI(MetricsConfig config, int metricsVersion) {
        List<CustomFieldDefData> result = new ArrayList<CustomFieldDefData>();
        for (FieldDefinition fd : config.getReviewFields().values()) {
            result.add(new CustomFieldDefData(fd.getName(), fd.getLabel()));
        }
        for (FieldDefinition fd : config.getCommentFields().values()) {
            result.add(new CustomFieldDefData(fd.getName(), fd.getLabel()));
        }
        return result;
    }
}
