/*
 * Turns the target of a wiki link into a renderer Link. Link bodies starting with a tilde are
 * looked up as user names. Any other body is passed to the linker, scoped to the default
 * repository and project key of the review when the render context carries one. A private visitor
 * then walks the regions the linker produced and keeps the largest region carrying an href, which
 * becomes a CrucibleWikiLink. Anything without such a region becomes an unresolved link. The bulk
 * link-extraction methods of the interface are not supported and throw.
 */
package com.atlassian.crucible.wikirenderer;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.User;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.links.GenericLinkParser;
import com.atlassian.renderer.links.Link;
import com.atlassian.renderer.links.LinkResolver;
import com.atlassian.renderer.links.UnresolvedLink;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceFactory;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.syntax.LinkerService;
import com.evbevex.fisheye.syntax.Region;
import com.evbevex.fisheye.syntax.RegionList;
import com.evbevex.fisheye.syntax.RegionListVisitor;
import com.evbevex.fisheye.user.UserManager;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Resolves links in crucible wiki text to user links, linker-found links or
 * unresolved links.
 *
 */
public class CrucibleLinkResolver implements LinkResolver
{
    private final LinkerService linkerService;
    private final UserManager userManager;

    public CrucibleLinkResolver(final LinkerService linkerService, final UserManager userManager)
    {
        this.linkerService = linkerService;
        this.userManager = userManager;
    }

    public Link createLink(final RenderContext context, final String linkText)
    {
        // The parser separates any alias from the link body; only the body is tested and linked,
        // while the original text is kept for unresolved results.
        final GenericLinkParser linkParser = new GenericLinkParser(linkText);
        final String linkString = linkParser.getNotLinkBody();

        Review review = null;
        // Only a Crucible render context can carry a review; for other contexts the review stays
        // null and linking runs with no repository or project.
        if (context instanceof CrucibleRenderContext)
        {
            CrucibleRenderContext cruContext = (CrucibleRenderContext) context;
            review = cruContext.getParam(CrucibleRenderContext.Params.Review, Review.class);

        }
        // The test uses the link text after any alias, and the whole remainder becomes the user name, so
        // "~jsmith" looks up "jsmith". User links return before the linker runs, with or without a
        // review.
        if (linkString.startsWith("~"))
        {
            // User link.
            User u = userManager.getUser(linkString.substring(1));
            if (u != null)
            {
                return new FishEyeUserLink(context, linkParser, u);
            }
            else
            {
                // An unknown user name yields an unresolved link carrying the full original link
                // text.
                return new UnresolvedLink(linkText);
            }
        }

        Source source = null;
        String crucibleProjectKey = null;
        // The source and project key are set only when the review's project has a non-empty
        // default repository name; otherwise both stay null for the linker.
        if (review != null)
        {
            String repositoryName = review.getProject().getDefaultRepositoryName();
            if (StringUtils.isNotEmpty(repositoryName))
            {
                // Both components are fetched from the Spring context on each call, since neither
                // is injected into this class.
                SourceFactory sourceFactory = SpringContext.getComponent(SourceFactory.class, "sourceFactory");
                EffectiveUserProvider effectiveUserProvider = SpringContext.getComponent(EffectiveUserProvider.class, "effectiveUserProvider");
                // The source is obtained for the current effective principal.
                source = sourceFactory.getSource(repositoryName, effectiveUserProvider.getEffectivePrincipal());
                crucibleProjectKey = review.getProject().getProjKey();
            }
        }

        RegionList regionList = new RegionList();
        // One region covers the whole body and is flagged with findlinks so the linker scans all
        // of it; a 12-character body gets the region 0 to 12.
        regionList.add(new Region(0, linkString.length(), Collections.singletonMap("findlinks", "true")));
        // The linker adds its found link regions to the region list, which the visitor then walks.
        getLinkerService().getLinker(source, crucibleProjectKey).insertLinks(linkString, regionList);

        LinkExtractingRegionListVisitor linkExtractingRegionListVisitor = new LinkExtractingRegionListVisitor(linkParser);
        try
        {
            regionList.visitRegions(linkExtractingRegionListVisitor);
        }
        catch (IOException e)
        {
            Logs.APP_LOG.error("Error visiting regions", e);
            // If visiting the regions fails, the link text is returned unresolved instead of
            // propagating the error.
            return new UnresolvedLink(linkText);
        }
        Link link = linkExtractingRegionListVisitor.createLink();
        return link;
    }

    /**
     * Remembers a single region with an href across the whole visit; start, regionEnd and end do
     * nothing.
     */
    private static class LinkExtractingRegionListVisitor implements RegionListVisitor
    {
        private final GenericLinkParser linkParser;
        private Region regionOfInterest;

        public LinkExtractingRegionListVisitor(final GenericLinkParser linkParser)
        {
            this.linkParser = linkParser;
        }

        public void start() throws IOException
        {
        }

        /**
         * Regions without an href are ignored; the first href region is kept and each later one is
         * compared against it.
         */
        public void regionStart(final Region region) throws IOException
        {
            if (region.getPropertyValue("href") != null)
            {
                if (regionOfInterest == null)
                {
                    regionOfInterest = region;
                }
                else
                {
                    regionOfInterest = largerOf(regionOfInterest, region);
                }
            }
        }

        /**
         * If regionA.nests(regionB) is true, A is kept; otherwise the longer region wins, with
         * ties going to A. For example, lengths 8 and 8 keep the earlier region, while 5 and 9
         * keep the 9.
         */
        private Region largerOf(final Region regionA, final Region regionB)
        {
            if (regionA.nests(regionB))
            {
                return regionA;
            }
            return regionA.length() >= regionB.length() ? regionA : regionB;
        }

        public void regionEnd(final Region region) throws IOException
        {
        }

        public void end() throws IOException
        {
        }

        public Link createLink()
        {
            Link link;
            // With no href region found, the original link text is returned unresolved.
            if (regionOfInterest != null && regionOfInterest.getPropertyValue("href") != null)
            {
                link = new CrucibleWikiLink(regionOfInterest, linkParser);
            }
            else
            {
                link = new UnresolvedLink(linkParser.getOriginalLinkText());
            }
            return link;
        }
    }

    public List extractLinkTextList(final String pageContent)
    {
        // Link extraction over whole pages is not offered by this resolver; only createLink is
        // used.
        throw new UnsupportedOperationException("extractLinkTextList should not be used in Crucible wiki rendering");
    }

    public List extractLinks(final RenderContext context, final String text)
    {
        throw new UnsupportedOperationException("extractLinks should not be used in Crucible wiki rendering");
    }

    public String removeLinkBrackets(final String linkText)
    {
        throw new UnsupportedOperationException("removeLinkBrackets should not be used in Crucible wiki rendering");
    }

    private LinkerService getLinkerService()
    {
        return linkerService;
    }
}
