/*
 * Builds and runs the wiki renderer for Crucible text. Construction wires a V2 renderer, a
 * sub-renderer pointing back to it, and a facade holding the configuration and the
 * embedded-resource renderer. It also installs a link renderer that wraps popup-capable links in a
 * span, and the ordered list of renderer components, including a macro manager with html removed
 * and two macros added. Render calls pass through the facade, producing XHTML or plain text. When
 * the caller gives no context, a fresh one is filled with the site URL, context path and image
 * path. The link resolver and the Crucible text component share one linker service.
 */
package com.atlassian.crucible.wikirenderer;

import com.atlassian.crucible.wikirenderer.macro.ChangesetLinkMacro;
import com.atlassian.crucible.wikirenderer.macro.PreserveOldFormatMacro;
import com.atlassian.fisheye.plugin.web.helpers.WikiRenderer;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.atlassian.renderer.DefaultIconManager;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.RendererConfiguration;
import com.atlassian.renderer.embedded.DefaultEmbeddedResourceRenderer;
import com.atlassian.renderer.links.Link;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.V2LinkRenderer;
import com.atlassian.renderer.v2.V2Renderer;
import com.atlassian.renderer.v2.V2RendererFacade;
import com.atlassian.renderer.v2.V2SubRenderer;
import com.atlassian.renderer.v2.components.BackslashEscapeRendererComponent;
import com.atlassian.renderer.v2.components.EmbeddedRendererComponent;
import com.atlassian.renderer.v2.components.HtmlEntityRendererComponent;
import com.atlassian.renderer.v2.components.HtmlEscapeRendererComponent;
import com.atlassian.renderer.v2.components.HtmlEscaper;
import com.atlassian.renderer.v2.components.LinkRendererComponent;
import com.atlassian.renderer.v2.components.MacroRendererComponent;
import com.atlassian.renderer.v2.components.RendererComponent;
import com.atlassian.renderer.v2.components.TokenRendererComponent;
import com.atlassian.renderer.v2.components.block.BlockRenderer;
import com.atlassian.renderer.v2.components.block.BlockRendererComponent;
import com.atlassian.renderer.v2.components.block.BlockquoteBlockRenderer;
import com.atlassian.renderer.v2.components.block.HeadingBlockRenderer;
import com.atlassian.renderer.v2.components.block.HorizontalRuleBlockRenderer;
import com.atlassian.renderer.v2.components.list.ListBlockRenderer;
import com.atlassian.renderer.v2.components.phrase.DashRendererComponent;
import com.atlassian.renderer.v2.components.phrase.EmoticonRendererComponent;
import com.atlassian.renderer.v2.components.phrase.ForceNewLineRendererComponent;
import com.atlassian.renderer.v2.components.phrase.NewLineRendererComponent;
import com.atlassian.renderer.v2.components.phrase.PhraseRendererComponent;
import com.atlassian.renderer.v2.components.table.TableBlockRenderer;
import com.atlassian.renderer.v2.macro.DefaultMacroManager;
import com.evbevex.fisheye.FisheyeVersionInfo;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.syntax.LinkerFactory;
import com.evbevex.fisheye.syntax.LinkerService;
import com.evbevex.fisheye.user.UserManager;

import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Renders wiki text.
 *
 */
@Component("crucibleWikiRenderer")
@AvailableToPlugins(WikiRenderer.class)
public class CrucibleWikiRenderer implements WikiRenderer
{
    private final V2RendererFacade renderer;
    private final RootConfig rootConfig;
    /**
     * Shared by the link resolver and the Crucible renderer component created during construction.
     */
    private LinkerService linkerService;
    private final UserManager userManager;

    @Autowired
    public CrucibleWikiRenderer(RootConfig rootConfig, LinkerService linkerService, UserManager userManager)
    {
        // The injected constructor supplies the Crucible renderer configuration; the other
        // constructor lets a different configuration be passed in.
        this(new CrucibleWikiRendererConfiguration(), rootConfig, linkerService, userManager);
    }

    public CrucibleWikiRenderer(RendererConfiguration config, final RootConfig rootConfig, final LinkerService linkerService, UserManager userManager)
    {
        this.rootConfig = rootConfig;
        this.linkerService = linkerService;
        this.userManager = userManager;
        // The facade is built last because component setup reads rootConfig, linkerService and
        // userManager, which must already be assigned.
        renderer = createV2RendererFacade(config);
    }

    public String render(final CharSequence wikiText)
    {
        // Each call gets a new context, so changes made during one render do not carry over to the
        // next.
        return render(wikiText, makeRenderContext());
    }

    public String render(final CharSequence wikiText, final RenderContext renderContext)
    {
        // The caller's context is used as given; setupRenderContextProperties is not applied here.
        return renderer.convertWikiToXHtml(renderContext, wikiText.toString());
    }

    public String renderPlain(final CharSequence wikiText)
    {
        return renderPlain(wikiText, makeRenderContext());
    }

    public String renderPlain(final CharSequence wikiText, final RenderContext renderContext)
    {
        // Same pipeline as render but producing plain text instead of XHTML.
        return renderer.convertWikiToText(renderContext, wikiText.toString());
    }

    /**
     * Sets up the following renderContext properties - baseUrl, siteRoot, imagePath - and pushes a suppressing render mode.
     * @param renderContext the RenderContext to enhance.
     * @return the given RenderContext.
     */
    public <T extends RenderContext> T setupRenderContextProperties(final T renderContext)
    {
        String siteURL = rootConfig.getSiteURL();
        String webContext = rootConfig.getContextPath();
        renderContext.setBaseUrl(siteURL);
        renderContext.setSiteRoot(webContext);
        // The image path joins the site URL, the build stamp and a fixed suffix; site URL S and
        // stamp B give S/static/B/2static/images/wiki.
        renderContext.setImagePath(siteURL + "/static/" + FisheyeVersionInfo.BUILD_STAMP + "/2static/images/wiki");
        renderContext.pushRenderMode(RenderMode.suppress(2048L));
        return renderContext;
    }

    private RenderContext makeRenderContext()
    {
        // create and initialise our own copy of the context so that the render can modify it anyway it likes.
        return setupRenderContextProperties(new RenderContext());
    }

    private V2RendererFacade createV2RendererFacade(RendererConfiguration config)
    {
        // The main renderer, sub-renderer and icon manager are created once and shared by the
        // facade, link renderer and components.
        V2Renderer renderer = new V2Renderer();
        V2SubRenderer subRenderer = new V2SubRenderer();
        DefaultIconManager defaultIconManager = new DefaultIconManager();

        final V2RendererFacade rendererFacade = new V2RendererFacade();

        // The sub-renderer points back to the main renderer, so macros, blocks and links render
        // nested content with the same component list.
        subRenderer.setRenderer(renderer);

        rendererFacade.setRendererConfiguration(config);
        rendererFacade.setRenderer(renderer);
        rendererFacade.setDefaultEmbeddedRenderer(new DefaultEmbeddedResourceRenderer());
        // Wrap links that have a popup span class in a span carrying that class.
        rendererFacade.setDefaultLinkRenderer(new V2LinkRenderer(subRenderer, defaultIconManager, config)
        {
            public String renderLink(final Link link, final RenderContext renderContext)
            {
                // Only CrucibleWikiLink carries the linker region that decides the span class; all
                // other links get the default rendering.
                if (link instanceof CrucibleWikiLink)
                {
                    CrucibleWikiLink cruLink = (CrucibleWikiLink) link;
                    String spanClass = LinkerFactory.getPopupLinkSpanClass(cruLink.getUrlRegion());
                    if (spanClass != null)
                    {
                        StringBuilder b = new StringBuilder();
                        // Output has the form <span class="X">rendered link</span>; without a span
                        // class the link is rendered unwrapped below.
                        b.append("<span class=")
                                .append("\"")
                                .append(spanClass).append("\">")
                                .append(super.renderLink(link, renderContext))
                                .append("</span>");
                        return b.toString();
                    }
                }
                return super.renderLink(link, renderContext);
            }
        });

        // Components are set on the renderer after the facade holds it, so the facade renders with
        // them.
        setupComponents(renderer, subRenderer, defaultIconManager);

        return rendererFacade;
    }

    private void setupComponents(final V2Renderer renderer,
                                 final V2SubRenderer subRenderer,
                                 final DefaultIconManager defaultIconManager)
    {
        // One instance is used both in the component list and by the preserve-old macro.
        CrucibleRendererComponent crucibleRendererComponent = new CrucibleRendererComponent(linkerService);
        DefaultMacroManager defaultMacroManager = new DefaultMacroManager(subRenderer);

        // Unregister the HTML macro. This macro should not be used in Crucible.
        defaultMacroManager.unregisterMacro("html");

        // Register the changeset and preserve-old macros.
        defaultMacroManager.registerMacro("cs", new ChangesetLinkMacro(rootConfig.isFishEye()));
        // The macro receives the same component that handles Crucible text in the main pipeline.
        defaultMacroManager.registerMacro("preserve-old", new PreserveOldFormatMacro(crucibleRendererComponent));

        // Order is significant: macros and blocks come first, links are resolved before HTML
        // escaping, phrase formatting follows, and the token component comes last.
        ArrayList<RendererComponent> components = new ArrayList<RendererComponent>();
        components.add(new MacroRendererComponent(defaultMacroManager, subRenderer));
        components.add(new BlockRendererComponent(subRenderer, createBlockRenderers()));
        // The link resolver shares the linker service with the Crucible component and looks up
        // user links through the user manager.
        components.add(new LinkRendererComponent(new CrucibleLinkResolver(linkerService, userManager)));
        components.add(new QuoteEscapingHtmlEscapeRendererComponent());
        components.add(new BackslashEscapeRendererComponent());
        components.add(new HtmlEntityRendererComponent());
        components.add(new DashRendererComponent());
        components.add(new EmbeddedRendererComponent());
        components.add(crucibleRendererComponent);
        components.add(new EmoticonRendererComponent(defaultIconManager));
        components.add(PhraseRendererComponent.getDefaultRenderer("strong"));
        components.add(PhraseRendererComponent.getDefaultRenderer("superscript"));
        components.add(PhraseRendererComponent.getDefaultRenderer("subscript"));
        components.add(PhraseRendererComponent.getDefaultRenderer("emphasis"));
        components.add(PhraseRendererComponent.getDefaultRenderer("deleted"));
        components.add(PhraseRendererComponent.getDefaultRenderer("citation"));
        components.add(PhraseRendererComponent.getDefaultRenderer("inserted"));
        components.add(PhraseRendererComponent.getDefaultRenderer("monospaced"));
        components.add(new ForceNewLineRendererComponent());
        components.add(new NewLineRendererComponent());
        components.add(new TokenRendererComponent(subRenderer));
        renderer.setComponents(components);
    }

    /**
     * Block-level syntax handled here: headings, block quotes, horizontal rules, lists and tables.
     */
    private ArrayList<BlockRenderer> createBlockRenderers()
    {
        ArrayList<BlockRenderer> blockRenderers = new ArrayList<BlockRenderer>();
        blockRenderers.add(new HeadingBlockRenderer());
        blockRenderers.add(new BlockquoteBlockRenderer());
        blockRenderers.add(new HorizontalRuleBlockRenderer());
        blockRenderers.add(new ListBlockRenderer());
        blockRenderers.add(new TableBlockRenderer());
        return blockRenderers;
    }

    /**
     * Version of HtmlEscapeRendererComponent that passes the check for preserving entities to HtmlEscaper.
     */
    private static class QuoteEscapingHtmlEscapeRendererComponent extends HtmlEscapeRendererComponent
    {
        public String render(final String wiki, final RenderContext context)
        {
            // Escapes through escapeAll, passing along whether the current render mode keeps HTML
            // entities.
            return HtmlEscaper.escapeAll(wiki, context.getRenderMode().preserveEntities());
        }
    }
}
