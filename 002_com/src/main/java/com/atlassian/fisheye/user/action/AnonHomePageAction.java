/*
 * Serves the home page for visitors who are not signed in. execute sends any signed-in principal
 * to the "loggedIn" result. Otherwise it runs the default action and, when the request asks for
 * RSS or an AJAX activity fragment, builds the activity stream before choosing that result. The
 * stream handler and its search monitor are created on first use and cached on the action. The
 * request must therefore be injected before execute or getActivityHandler runs, and setTimeout
 * only matters if called before the monitor is first built.
 */
package com.atlassian.fisheye.user.action;

import com.atlassian.fecru.user.UserProfileManager;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivityRequestConstants;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.activity.ActivityStreamHandler;
import com.atlassian.fisheye.spi.TxTemplate;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.PreferenceManager;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.webwork.interceptor.ServletResponseAware;
import com.opensymphony.xwork.ActionSupport;

import java.io.IOException;
import java.util.TimeZone;

import javax.annotation.Resource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

public class AnonHomePageAction extends ActionSupport
		implements ServletResponseAware, ServletRequestAware
{
	private HttpServletRequest request;
	private HttpServletResponse response;
	private ActivityStreamHandler activityHandler;
	private ActivitySearchMonitor activitySearchMonitor;
	private long timeout = ActivityRequestConstants.DEFAULT_TIMEOUT_SHORT;
    @Autowired
    protected TxTemplate txTemplate;

    @Resource
    private UserManager userManager;

    @Resource
    private RepositoryManager repositoryManager;

    @Override
	public String execute() throws Exception
	{
		// The check uses the transaction template's effective principal, so any non-anonymous
		// principal skips all stream work.
		if ( !Principal.Anonymous.isAnon(txTemplate.getEffectivePrincipal()))
		{
			return "loggedIn";
		}
		String result = super.execute();
		// RSS is checked first, so if both RSS and activityAjax are "true" only "success-rss" is
		// returned. The handler is built here, with its return value discarded, so the stream has
		// been run before the view renders.
		if ("success".equals(result) && "true".equals(getRequest().getParameter("RSS"))) {
			getActivityHandler();
			return "success-rss";
		}
		if ("success".equals(result) && "true".equals(getRequest().getParameter("activityAjax"))) {
			getActivityHandler();
			return "activity-ajax";
		}
		return result;
	}

	public void setServletResponse(HttpServletResponse response)
	{
		this.response = response;
	}

	public void setServletRequest(HttpServletRequest request)
	{
		this.request = request;
	}

	public HttpServletRequest getRequest()
	{
		return request;
	}

	public HttpServletResponse getResponse()
	{
		return response;
	}

	/**
	 * Builds the stream on the first call and returns the same handler afterwards, so the stream
	 * query runs at most once per action instance.
	 */
	public ActivityStreamHandler getActivityHandler() throws IOException, ServletException
	{
		if (activityHandler == null)
		{
			activityHandler = computeActivityStream();
		}
		return activityHandler;
	}

	private ActivityStreamHandler computeActivityStream() throws IOException, ServletException
	{
		ActivityStreamHandler handler = new ActivityStreamHandler(userManager,
                repositoryManager,
                null,
                null,
                null,
				false,
				false,
				getActivitySearchMonitor());

		// An explicit view parameter wins; without one the saved activityStreamView preference is
		// used.
		final String view = getRequest().getParameter("view");
		final String actualView = view == null ? PreferenceManager.getPreference(request, "activityStreamView") : view;
		// Runs as the anonymous principal with the default profile's page size, whoever the caller
		// is.
		handler.handleActivityStream(getRequest(), getResponse(), getActivityItemSearchParam(actualView),
                Principal.Anonymous.ANON,
                UserProfileManager.DEFAULT_PROFILE.getChangesetsPerPage(),
                actualView,
                false);
		return handler;
	}


	/**
	 * Page size comes from the default profile and the timezone from the global config, not from
	 * any user.
	 */
	protected ActivityItemSearchParams getActivityItemSearchParam(String view) {
		final TimeZone timezone = AppConfig.getsConfig().getTimezone();
		return ActivityStreamHandler.constructSearchParams(getRequest(),
				UserProfileManager.DEFAULT_PROFILE.getChangesetsPerPage(),
                timezone,
                view);
	}

	public ActivitySearchMonitor getActivitySearchMonitor() {
		if (activitySearchMonitor == null)
		{
			activitySearchMonitor = new ActivitySearchMonitor(timeout);
		}
		return activitySearchMonitor;
	}

	/**
	 * Only affects a monitor not yet created; once getActivitySearchMonitor has run, the cached
	 * monitor keeps the timeout it was built with.
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
}
