/*
 * Turns the plugin web fragments registered at a named location into data that a page can render:
 * web items become WebItemData, web panels become HTML strings, panel descriptors go through a
 * caller-supplied mapper, and sections become WebSectionData. Each public method asks the
 * "helperFactory" Spring bean for a DefaultHelper scoped to the request, repository, changeset,
 * revision, project, review, comment, item or participant. It then hands that helper to one of the
 * private workers. Each worker puts the helper under the "helper" key in a fresh context map, asks
 * the "webInterfaceManager" bean which fragments are displayable with that context, and converts
 * them in the order the manager returns. Both beans are looked up again on every call.
 */
package com.evbevex.fisheye.web.webfragments;

import com.atlassian.fisheye.plugin.web.helpers.DefaultHelper;
import com.atlassian.fisheye.plugin.web.helpers.DefaultHelperFactory;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebPanelModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebSectionModuleDescriptor;
import com.atlassian.plugin.web.model.WebPanel;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class WebFragmentDataFactory {
  public static List<WebItemData> getWebItems(HttpServletRequest req, String location) {
    return getWebItems(req, location, getHelperFactory().forRequest(req));
  }

  public static List<WebItemData> getWebItemsForRepo(HttpServletRequest req, String location, String repo) {
    // A null or empty repo returns an empty list before the helper factory is touched, so no bean
    // lookup happens and no exception can come from it.
    return StringUtils.isNotEmpty(repo)? getWebItems(req, location, getHelperFactory().forRepo(req, repo)): Collections.<WebItemData>emptyList();
  }

  public static List<WebItemData> getWebItemsForChangeset(HttpServletRequest req, String location, String repo, String revision) {
    return getWebItems(req, location, getHelperFactory().forChangeset(req, repo, revision));
  }

  public static List<WebItemData> getWebItemsForRevision(HttpServletRequest req, String location, String repo, String revision, String path, String revPath) {
    return getWebItems(req, location, getHelperFactory().forRevision(req, repo, revision, path, revPath));
  }
  
  public static List<WebItemData> getWebItemsForProject(HttpServletRequest req, String location, String projectKey) {
    return getWebItems(req, location, getHelperFactory().forProject(req, projectKey));
  }

  public static List<WebItemData> getWebItemsForReview(HttpServletRequest req, String location, String reviewKey) {
    return getWebItems(req, location, getHelperFactory().forReview(req, reviewKey));
  }
  
  public static List<WebItemData> getWebItemsForReviewComment(HttpServletRequest req, String location, String reviewKey, String commentID) {
    return getWebItems(req, location, getHelperFactory().forReviewComment(req, reviewKey, commentID));
  }

  public static List<String> getWebPanelsForReviewComment(HttpServletRequest req, HttpServletResponse res, String location, String reviewKey, String commentID) {
    return getWebPanels(req, res, location, getHelperFactory().forReviewComment(req, reviewKey, commentID));
  }

  public static List<WebItemData> getWebItemsForReviewItemComment(HttpServletRequest req, String location, String reviewKey, String itemID, String commentID) {
    return getWebItems(req, location, getHelperFactory().forReviewItemComment(req, reviewKey, itemID, commentID));
  }

  public static List<WebItemData> getWebItemsForReviewItem(HttpServletRequest req, String location, String reviewKey, String itemID) {
    return getWebItems(req, location, getHelperFactory().forReviewItem(req, reviewKey, itemID));
  }

  public static List<WebItemData> getWebItemsForReviewParticipant(HttpServletRequest req, String location, String reviewKey, String userName) {
    return getWebItems(req, location, getHelperFactory().forReviewParticipant(req, reviewKey, userName));
  }

  /**
   * The same context map is used to decide which items are displayable and to render each link,
   * label, tooltip and icon URL, so conditions and rendering see the same helper.
   */
  private static List<WebItemData> getWebItems(HttpServletRequest req, String location, DefaultHelper helper) {
    List<WebItemData> items = new ArrayList<WebItemData>();
    Map<String, Object> context = new HashMap<String, Object>();
    context.put("helper", helper);
    for (WebItemModuleDescriptor wimd : getWebInterfaceManager().getDisplayableItems(location, context)) {
      // Link, tooltip and icon are optional: a missing one gives a null URL or tooltip and an icon
      // size of 0 by 0. The web label is read without a null check.
      items.add(
          new WebItemData(
              wimd.getLink() == null ? null : wimd.getLink().getDisplayableUrl(req, context),
              wimd.getCompleteKey(),
              wimd.getWebLabel().getDisplayableLabel(req, context),
              wimd.getTooltip() == null ? null : wimd.getTooltip().getDisplayableLabel(req, context),
              wimd.getIcon() == null ? null : wimd.getIcon().getUrl().getDisplayableUrl(req, context),
              wimd.getIcon() == null ? 0 : wimd.getIcon().getWidth(),
              wimd.getIcon() == null ? 0 : wimd.getIcon().getHeight(),
              wimd.getStyleClass()
          )
      );
    }
    return items;
  }

  public static List<String> getWebPanels(HttpServletRequest req, HttpServletResponse res, String location) {
    return getWebPanels(req, res, location, getHelperFactory().forRequest(req));
  }

  public static List<String> getWebPanelsForRepo(HttpServletRequest req, HttpServletResponse res, String location, String repoName) {
    // As for items, a null or empty repository name yields an empty list without any bean lookup.
    return StringUtils.isNotEmpty(repoName)? getWebPanels(req, res, location, getHelperFactory().forRepo(req, repoName)): Collections.<String>emptyList();
  }

  public static List<String> getWebPanelsForChangeset(HttpServletRequest req, HttpServletResponse res, String location, String repoName, String revision) {
    return getWebPanels(req, res, location, getHelperFactory().forChangeset(req, repoName, revision));
  }

  public static List<String> getWebPanelsForReview(HttpServletRequest req, HttpServletResponse res, String location, String reviewKey) {
    return getWebPanels(req, res, location, getHelperFactory().forReview(req, reviewKey));
  }

  /**
   * Besides the helper, the context carries the request and response so that panels can use them
   * while producing their HTML.
   */
  private static List<String> getWebPanels(HttpServletRequest req, HttpServletResponse res, String location, final DefaultHelper helper) {
    List<String> items = new ArrayList<String>();
    Map<String, Object> context = new HashMap<String, Object>();
    context.put("helper", helper);
    context.put("request", req);
    context.put("response", res);
    for (WebPanel wp : getWebInterfaceManager().getDisplayableWebPanels(location, context)) {
      try {
        // A panel that throws is logged as a warning and left out, so the result can hold fewer
        // strings than there are displayable panels. The rest keep their order.
        items.add(wp.getHtml(context));
      }
      catch (Exception t) {
        Logs.APP_LOG.warn("Error getting html for web panel: " + wp + " at location: " + location, t);
      }
    }
    return items;
  }

  /**
   * Unlike the repo variants for items and panels, this one does not check repoName before
   * building the helper.
   */
  public static <T> List<T> mapWebPanelDescriptorsForRepo(HttpServletRequest req, String repoName, String location, ContextFunction<WebPanelModuleDescriptor, T> mapper) {
    return mapWebPanelDescriptorsWithHelper(req, location, mapper, getHelperFactory().forRepo(req, repoName));
  }

  public static <T> List<T> mapWebPanelDescriptors(HttpServletRequest req, String location, ContextFunction<WebPanelModuleDescriptor, T> mapper) {
    return mapWebPanelDescriptorsWithHelper(req, location, mapper, getHelperFactory().forRequest(req));
  }

  /**
   * The context holds the helper and the request, but no response.
   */
  private  static <T> List<T> mapWebPanelDescriptorsWithHelper(HttpServletRequest req, String location, ContextFunction<WebPanelModuleDescriptor, T> mapper, final DefaultHelper helper) {
    List<T> items = new ArrayList<T>();
    Map<String, Object> context = new HashMap<String, Object>();
    context.put("helper", helper);
    context.put("request", req);
    for (WebPanelModuleDescriptor wp : getWebInterfaceManager().getDisplayableWebPanelDescriptors(location, context)) {
      try {
        // When apply throws, the error is logged and mapper.error supplies a value in its place,
        // so the result has one entry per displayable descriptor. An exception thrown by error
        // itself is not caught and ends the call.
        items.add(mapper.apply(wp, context));
      }
      catch (Exception t) {
        Logs.APP_LOG.error("Error mapping web panel: " + wp + " at location: " + location, t);
        items.add(mapper.error(wp, t));
      }
    }
    return items;
  }

  /**
   * Callback for mapWebPanelDescriptors: apply receives each descriptor together with the shared
   * context, and error receives the descriptor and the exception apply threw, returning the value
   * stored in its place.
   */
  public interface ContextFunction<A, B> {
    B apply(A item, Map<String, Object> context);
    B error(A item, Exception ex);
  }


  /**
   * No empty check is made on repo here before the helper is created.
   */
  public static List<WebSectionData> getWebSectionsForRepo(HttpServletRequest req, String location, String repo) {
    return getWebSections(req, location, getHelperFactory().forRepo(req, repo));
  }
  
  public static List<WebSectionData> getWebSections(HttpServletRequest req, String location) {
    return getWebSections(req, location, getHelperFactory().forRequest(req));
  }

  private static List<WebSectionData> getWebSections(HttpServletRequest req, String location, DefaultHelper helper) {
    List<WebSectionData> sections = new ArrayList<WebSectionData>();
    Map<String, Object> context = new HashMap<String, Object>();
    context.put("helper", helper);
    // Displayable sections are chosen using a new empty map, so section conditions do not see the
    // helper. The context with the helper is used only when rendering each label.
    for (WebSectionModuleDescriptor wsmd : getWebInterfaceManager().getDisplayableSections(location, new HashMap())) {
      sections.add(new WebSectionData(
          wsmd.getName(),
          wsmd.getCompleteKey(),
          wsmd.getLocation(),
          wsmd.getWebLabel().getDisplayableLabel(req, context)
      ));
    }
    return sections;
  }

  private static WebInterfaceManager getWebInterfaceManager() {
    // Looked up on every call rather than cached. A missing bean raises a RuntimeException instead
    // of returning null.
    WebInterfaceManager webInterfaceManager = (WebInterfaceManager) SpringContext.getComponent("webInterfaceManager");
    if (webInterfaceManager == null) {
      throw new RuntimeException("Couldn't find Spring Bean named 'webInterfaceManager");
    }
    return webInterfaceManager;
  }

  private static DefaultHelperFactory getHelperFactory() {
    // Same lookup pattern as the web interface manager: fetched per call, with a RuntimeException
    // when the bean is absent.
    DefaultHelperFactory helperFactory = (DefaultHelperFactory) SpringContext.getComponent("helperFactory");
    if (helperFactory == null) {
      throw new RuntimeException("Couldn't find Spring Bean named 'helperFactory");
    }
    return helperFactory;
  }

}
