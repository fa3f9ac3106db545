/*
 * Gathers activity items from every enabled ExternalActivityItemProvider plugin module and offers
 * them as a single ActivityItemProvider. The search parameters are copied once into an
 * ExternalActivityItemSearchParams value object that all providers share. The providers are then
 * queried one after another, and each item they return is wrapped in an
 * ExternalActivityItemAdapter. Failures reported for each application link are merged into one
 * map, which is returned with the items. The earlier and later activity checks give each provider
 * an external item that carries only the given item's date. The three conversions are stateless
 * single-instance enums.
 */
package com.atlassian.fisheye.activity.external;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.fisheye.activity.ActivityItem;
import com.atlassian.fisheye.activity.ActivityItemList;
import com.atlassian.fisheye.activity.ActivityItemProvider;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.activity.ExternalActivityItem;
import com.atlassian.fisheye.activity.ExternalActivityItemProvider;
import com.atlassian.fisheye.activity.ExternalActivityItemSearchParams;
import com.atlassian.fisheye.activity.annotation.ActivityProvider;
import com.atlassian.fisheye.search.SearchSortOrder;
import com.atlassian.plugin.PluginAccessor;
import com.evbevex.crucible.model.Principal;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ActivityProvider
@Component ("aggregatingExternalActivityItemProvider")
public class AggregatingExternalActivityItemProvider implements ActivityItemProvider
{
    // Providers are looked up again on every call to lookupProviders rather than cached, so each
    // search sees the modules enabled at that moment.
    private final PluginAccessor pluginAccessor;

    @Autowired
    public AggregatingExternalActivityItemProvider (final PluginAccessor pluginAccessor)
    {
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    public boolean isApplicable(final ActivityItemSearchParams params)
    {
        // External sources are searched only when both flags are true; if either is false, this
        // provider is skipped.
        return params.useExternals() && params.isApplicableForExternals();
    }

    private Iterable<ExternalActivityItemProvider> lookupProviders()
    {
        return pluginAccessor.getEnabledModulesByClass(ExternalActivityItemProvider.class);
    }

    @Override
    public ActivityItemList findActivityItems(final ActivityItemSearchParams params, final Principal user, final ActivitySearchMonitor monitor)
    {
        // The conversion runs once per search, and the resulting value object is shared by every
        // provider call below.
        final ExternalActivityItemSearchParams externalParams = toExternalParams().apply(params);
        final Iterable<ExternalActivityItemProvider> providers = lookupProviders();
        // Collects failures keyed by application link across all providers; a later provider's
        // entry for the same link replaces an earlier one.
        final Map<ApplicationLink, Exception> exceptions = new HashMap<ApplicationLink, Exception>();

        // Iterables.transform and concat are lazy, so the function below runs only while the loop
        // at the end iterates the items. The time check therefore happens between providers during
        // that loop, and exceptions is filled only then, which is why the ActivityItemList is
        // built after the loop.
        final Iterable<ExternalActivityItem> externalItems =
                Iterables.concat(
                        Iterables.transform(providers, new Function<ExternalActivityItemProvider, Iterable<ExternalActivityItem>>()
                        {
                            @Override
                            public Iterable<ExternalActivityItem> apply(final ExternalActivityItemProvider provider)
                            {
                                // Once the monitor's time budget is exceeded, each remaining
                                // provider is skipped with an empty result and the search is
                                // flagged as truncated; a provider that has already started is not
                                // interrupted.
                                if (monitor.isTimeExceeded())
                                {
                                    monitor.setSearchTruncated(true);
                                    return ImmutableList.of();
                                }
                                else
                                {
                                    // Each provider writes into its own fresh map, which is merged
                                    // into the shared one once the provider returns.
                                    Map<ApplicationLink, Exception> newExceptions = new HashMap<ApplicationLink, Exception>();
                                    Iterable<ExternalActivityItem> activityItems = provider.findActivityItems(user, externalParams, newExceptions);
                                    exceptions.putAll(newExceptions);
                                    return activityItems;
                                }
                            }
                        }
                        )
                );
        // Copying into a list forces the lazy chain to run fully, which queries the providers and
        // fills exceptions.
        List<ActivityItem> items = new ArrayList<ActivityItem>();
        for (ActivityItem item : Iterables.transform(externalItems, toActivityItem()))
        {
            items.add(item);
        }
        return new ActivityItemList(items, exceptions);
    }


    @Override
    public boolean hasEarlierActivity(final ActivityItem item, final ActivityItemSearchParams params, final Principal user, final ActivitySearchMonitor monitor)
    {
        final ExternalActivityItemSearchParams externalParams = toExternalParams().apply(params);
        // Iterables.any stops at the first provider that answers true, so later providers are not
        // asked.
        return Iterables.any(lookupProviders(),
            new Predicate<ExternalActivityItemProvider>()
            {
                @Override
                public boolean apply(final ExternalActivityItemProvider provider)
                {
                    // A new date-only external item is built for each provider; its date is read
                    // from the given item each time getDate is called.
                    return provider.hasEarlierActivity(user, toMockExternalActivityItem().apply(item), externalParams);
                }
            });
    }

    @Override
    public boolean hasLaterActivity(final ActivityItem item, final ActivityItemSearchParams params, final Principal user, final ActivitySearchMonitor monitor)
    {
        final ExternalActivityItemSearchParams externalParams = toExternalParams().apply(params);
        return Iterables.any(lookupProviders(),
            new Predicate<ExternalActivityItemProvider>()
            {
                @Override
                public boolean apply(final ExternalActivityItemProvider provider)
                {
                    return provider.hasLaterActivity(user, toMockExternalActivityItem().apply(item), externalParams);
                }
            });
    }

    @Override
    public int getQueryOrder()
    {
        return 5;
    }

    /**
     * Converts the interal activity item search parameters into an implementation that doesn't hold reference to any
     * fisheye or crucible model object, only completely separate value objects.
     */
    private static Function<ActivityItemSearchParams, ExternalActivityItemSearchParams> toExternalParams()
    {
        return toExternalParams.INSTANCE;
    }

    /**
     * Converts an {@link ActivityItem} into a mock external activity item that only carries its date.
     */
    private static Function<ActivityItem, ExternalActivityItem> toMockExternalActivityItem()
    {
        return ToMockExternalActivityItem.INSTANCE;
    }

    private static Function<ExternalActivityItem,ActivityItem> toActivityItem()
    {
        return toActivityItem.INSTANCE;
    }

    // Implements the conversion described on toExternalParams by copying each field through the
    // builder.
    private static enum toExternalParams implements Function<ActivityItemSearchParams,ExternalActivityItemSearchParams>
    {
        INSTANCE;

        @Override
        public ExternalActivityItemSearchParams apply(final ActivityItemSearchParams activityItemSearchParams)
        {
            ExternalActivityItemSearchParamsImpl.Builder builder = new ExternalActivityItemSearchParamsImpl.Builder();
            builder.committers(activityItemSearchParams.getCommitters());
            builder.maxDate(activityItemSearchParams.getMaxDate());
            builder.maxItems(activityItemSearchParams.getMaxItems());
            builder.minDate(activityItemSearchParams.getMinDate());
            builder.projectId(activityItemSearchParams.getProjectId());
            builder.repFilter(activityItemSearchParams.getRepFilter());
            // TOWARDS_FUTURE maps to TOWARDS_FUTURE; any other sort order, including null, maps to
            // TOWARDS_PAST.
            builder.searchDirection(activityItemSearchParams.getSearchDirection() == SearchSortOrder.TOWARDS_FUTURE
                ? ExternalActivityItemSearchParams.SearchDirection.TOWARDS_FUTURE
                : ExternalActivityItemSearchParams.SearchDirection.TOWARDS_PAST);
            builder.tz(activityItemSearchParams.getTz());
            builder.userFilter(activityItemSearchParams.getUserFilter());
            return builder.build();
        }
    }

    private static enum ToMockExternalActivityItem implements Function<ActivityItem,ExternalActivityItem>
    {
        INSTANCE;

        @Override
        public ExternalActivityItem apply(final ActivityItem activityItem)
        {
            return new ExternalActivityItem()
            {
                @Override
                public Date getDate()
                {
                    return activityItem.getDate();
                }

                @Override
                public String getAuthor()
                {
                    return null;
                }

                @Override
                public String getUsername()
                {
                    return null;
                }

                @Override
                public String getTitle()
                {
                    return null;
                }

                @Override
                public String getSummary()
                {
                    return null;
                }

                @Override
                public String getUrl()
                {
                    return null;
                }
            };
        }
    }

    private static enum toActivityItem implements Function<ExternalActivityItem,ActivityItem>
    {
        INSTANCE;

        @Override
        public ActivityItem apply(final ExternalActivityItem externalActivityItem)
        {
            // Adapts the external item back into an ActivityItem so external results can be merged
            // with internal ones.
            return new ExternalActivityItemAdapter(externalActivityItem);
        }
    }
}
