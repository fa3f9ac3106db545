/*
 * Represents one JIRA issue backed by a SOAP RemoteIssue. Type, status, resolution, project id and
 * users are resolved through the owning JiraServerImpl when the object is built, and again by
 * copyFieldsFrom after a workflow transition. Reads come either from those resolved fields or
 * straight from the held RemoteIssue. Deleting, logging work, transitioning and listing
 * transitions each run as a JiraSoapOperation through invoke, which gets a new invoker from the
 * factory on every call. Subtask creation instead posts the JIRA web form through JiraCommsHelper,
 * scrapes the new key from the returned HTML and then loads that issue.
 */
package com.atlassian.fisheye.jira;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.fisheye.jira.soap.JiraSoapInvokerFactory;
import com.atlassian.fisheye.jira.soap.JiraSoapOperation;
import com.atlassian.fisheye.jira.soap.axis.JiraSoapService;
import com.atlassian.fisheye.jira.soap.axis.RemoteCustomFieldValue;
import com.atlassian.fisheye.jira.soap.axis.RemoteField;
import com.atlassian.fisheye.jira.soap.axis.RemoteFieldValue;
import com.atlassian.fisheye.jira.soap.axis.RemoteIssue;
import com.atlassian.fisheye.jira.soap.axis.RemoteNamedObject;
import com.atlassian.fisheye.jira.soap.axis.RemoteWorklog;
import com.evbevex.fisheye.util.MultiMap;
import com.evbevex.fisheye.util.StringUtil;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

class JiraIssueImpl implements JiraIssue
{

    private static final Logger log = Logger.getLogger(JiraIssueImpl.class);

    /**
     * Keys into the result map that createSubtask passes to postToJIRA: KEY and KEY_4_1 hold two
     * alternative patterns for the new issue key in the response page, and ERROR holds a pattern
     * for the form's error message.
     */
    private static final String ERROR = "error";
    private static final String KEY = "key";
    private static final String KEY_4_1 = "key-4.1";
    /**
     * Parameter names of the JIRA subtask creation web form posted by createSubtask.
     */
    private static final String P_AFFECTS_VERSION = "versions";
    private static final String P_FIX_VERSION = "fixVersions";
    private static final String P_ASSIGNEE = "assignee";
    private static final String P_PROJECT_ID = "pid";
    private static final String P_ISSUE_TYPE = "issuetype";
    private static final String P_PARENT_ISSUE_ID = "parentIssueId";
    private static final String P_SUMMARY = "summary";
    private static final String P_DESCRIPTION = "description";
    private static final String P_REPORTER = "reporter";

    /**
     * Source for the key, summary, project, description and dates; the other fields are resolved
     * copies, and copyFieldsFrom replaces all of them together.
     */
    private RemoteIssue remoteIssue;
    private long id;
    private long projectId;
    private JiraField type;
    private JiraField resolution;
    private JiraField status;
    private List<JiraVersion> affectsVersions;
    private List<JiraVersion> fixVersions;
    private JiraUser assignee;
    private JiraUser reporter;
    private boolean isSubtask;

    private JiraServerImpl jiraServer;
    private JiraSoapInvokerFactory invokerFactory;


    JiraIssueImpl(JiraSoapInvokerFactory invokerFactory, JiraServerImpl jiraServer, RemoteIssue remoteIssue)
            throws IOException, RemoteJiraException, CredentialsRequiredException, NotPermittedException
    {
        this.invokerFactory = invokerFactory;
        this.jiraServer = jiraServer;
        copyFieldsFrom(remoteIssue);
    }

    private void copyFieldsFrom(RemoteIssue remoteIssue)
            throws IOException, RemoteJiraException, CredentialsRequiredException, NotPermittedException
    {
        this.id = ((remoteIssue.getId() == null)? null: Integer.valueOf(Integer.parseInt(remoteIssue.getId()))).intValue();
        // Subtask types are tried first; a type that resolves as one marks the issue as a subtask,
        // and createSubtask then refuses it as a parent.
        JiraField subtaskType = jiraServer.resolveField(JiraField.Type.SUBTASK_TYPE, remoteIssue.getType());
        if (subtaskType != null)
        {
            this.isSubtask = true;
            this.type = subtaskType;
        }
        else
        {
            this.isSubtask = false;
            this.type = jiraServer.resolveField(JiraField.Type.TYPE, remoteIssue.getType());
        }

        this.resolution = jiraServer.resolveField(JiraField.Type.RESOLUTION, remoteIssue.getResolution());
        this.status = jiraServer.resolveField(JiraField.Type.STATUS, remoteIssue.getStatus());
        this.projectId = jiraServer.getProjectId(remoteIssue.getProject());
        // A null assignee or reporter name stays null without a server lookup.
        this.assignee = remoteIssue.getAssignee() == null ? null : jiraServer.getUser(remoteIssue.getAssignee());
        this.reporter = remoteIssue.getReporter() == null ? null : jiraServer.getUser(remoteIssue.getReporter());
        // Lists.transform returns a lazy view, so FROM_REMOTE runs on every element access rather
        // than once here.
        this.affectsVersions = Lists.transform(Arrays.asList(remoteIssue.getAffectsVersions()), JiraVersion.FROM_REMOTE);
        this.fixVersions = Lists.transform(Arrays.asList(remoteIssue.getFixVersions()), JiraVersion.FROM_REMOTE);
        // Assigned last: if a lookup above throws, getters that read remoteIssue still see the
        // previous issue while fields already set hold new values.
        this.remoteIssue = remoteIssue;
    }

    public long getId()
    {
        return id;
    }

    public String getKey()
    {
        return remoteIssue.getKey();
    }

    public JiraField getType()
    {
        return type;
    }

    public JiraField getResolution()
    {
        return resolution;
    }

    public String getSummary()
    {
        return remoteIssue.getSummary();
    }

    public JiraField getStatus()
    {
        return status;
    }

    public String getProject()
    {
        return remoteIssue.getProject();
    }

    public long getProjectId()
    {
        return projectId;
    }

    public JiraUser getAssignee()
    {
        return assignee;
    }

    public JiraUser getReporter()
    {
        return reporter;
    }

    public String getDescription()
    {
        return remoteIssue.getDescription();
    }

    public Date getUpdated()
    {
        // Calendar.getTime gives the remote timestamp as an instant; the calendar's time zone is
        // not carried into the Date.
        return remoteIssue.getUpdated().getTime();
    }

    public Date getCreated()
    {
        return remoteIssue.getCreated().getTime();
    }

    public List<JiraVersion> getAffectsVersions()
    {
        return affectsVersions;
    }

    public List<JiraVersion> getFixVersions()
    {
        return fixVersions;
    }

    public String getDisplayUrl()
    {
        return jiraServer.getUrlForIssue(this.getKey());
    }

    public JiraServer getJiraServer()
    {
        return jiraServer;
    }

    public boolean isSubTask()
    {
        return isSubtask;
    }

    public void delete()
            throws IOException, RemoteJiraException, CredentialsRequiredException, NotPermittedException
    {
        // Deletes the issue on the server by key; no field of this object is changed.
        invoke(new JiraSoapOperation<Void>()
        {
            public Void run(final JiraSoapService jiraSoapService, final String authToken) throws RemoteException
            {
                jiraSoapService.deleteIssue(authToken, getKey());
                return null;
            }
        });
    }

    public JiraIssue createSubtask(final String assignee, final String summary, final String description)
            throws IOException, RemoteJiraException, CredentialsRequiredException, NotPermittedException
    {
        // Both checks run before any network call, so misuse fails without contacting the server.
        if (isSubTask())
        {
            throw new IllegalStateException(String.format("You cannot create subtasks under a subtask (%s is not a top-level issue).", this.getKey()));
        }

        if (jiraServer.getSubtaskConfiguration() == null)
        {
            throw new IllegalStateException("This JIRA server does not have subtask configuration.");
        }

        JiraCommsHelper commsHelper = new JiraCommsHelper(jiraServer);

        // The subtask is created by posting the JIRA web form
        MultiMap<String, String> params = new MultiMap<String, String>();
        // Ids are sent as decimal strings; the subtask type id comes from the server's subtask
        // configuration checked above.
        params.add(P_PROJECT_ID, Long.toString(projectId));
        params.add(P_ISSUE_TYPE, Long.toString(jiraServer.getSubtaskConfiguration().getSubtaskId()));
        params.add(P_PARENT_ISSUE_ID, Long.toString(id));
        params.add(P_SUMMARY, summary);
        params.add(P_DESCRIPTION, description);
        params.add(P_REPORTER, commsHelper.remoteWhoAmI());
        // The subtask inherits every affects and fix version of this issue, as one repeated
        // parameter per version id.
        for (JiraVersion v: this.getAffectsVersions())
        {
            params.add(P_AFFECTS_VERSION, Long.toString(v.getId()));
        }

        for (JiraVersion v : this.getFixVersions())
        {
            params.add(P_FIX_VERSION, Long.toString(v.getId()));
        }

        // An empty or null assignee leaves the parameter out entirely.
        if (!StringUtil.nullOrEmpty(assignee)) params.add(P_ASSIGNEE, assignee);

        Map<String, String> resultValues = new HashMap<String, String>();
        // Two alternative patterns for the created issue's key in the response HTML: one finds it
        // in an issue_key_ element id, the other in the text of a key-val link to /browse/.
        resultValues.put(KEY, "<a[^>]+id=\"issue_key_(.+-[0-9]+)\" href=\"/");
        resultValues.put(KEY_4_1, "<a[^>]+id=\"key-val\"[^>]+href=\".*/browse/.*\">(\\S+-[0-9]+)<\\/a>");
        resultValues.put(ERROR, "<span[^>]+class=\"errMsg\">(.+?)<\\/span>");

        commsHelper.postToJIRA("/secure/CreateSubTaskIssueDetails.jspa", params, resultValues);
        // The entries are read back after the post as captured text. An empty or missing KEY falls
        // back to KEY_4_1, and creation counts as failed only when both are absent, in which case
        // whatever ERROR captured is reported.
        String subTaskIssueKey = StringUtils.defaultIfEmpty(resultValues.get(KEY), resultValues.get(KEY_4_1));
        if (subTaskIssueKey == null)
        {
            throw new RemoteJiraException(String.format("Unknown error creating subtask for issue %s: %s", getKey(), resultValues.get(ERROR)));
        }

        // The subtask is then loaded from the server by its key, so the caller gets a fully
        // resolved issue rather than the posted values.
        return this.getJiraServer().getRequiredIssue(subTaskIssueKey);
    }

    public void logWork(final String timeSpent, final Calendar startDate,
                        final String comment, final boolean updateEstimate, final String newEstimate)
            throws IOException, RemoteJiraException, CredentialsRequiredException, NotPermittedException
    {
        invoke(new JiraSoapOperation<Void>()
        {

            public Void run(final JiraSoapService jiraSoapService, final String authToken) throws RemoteException
            {
                RemoteWorklog worklog = new RemoteWorklog();
                // The worklog author is the server's configured user name, not a value from the
                // caller.
                worklog.setAuthor(jiraServer.getUsername());
                worklog.setTimeSpent(timeSpent);
                worklog.setStartDate(startDate);
                worklog.setComment(comment);
                // Without updateEstimate the remaining estimate is kept; with it and a null
                // newEstimate the server adjusts the estimate; otherwise newEstimate replaces it.
                if (!updateEstimate)
                {
                    jiraSoapService.addWorklogAndRetainRemainingEstimate(authToken, getKey(), worklog);
                }
                else if (newEstimate == null)
                {
                    jiraSoapService.addWorklogAndAutoAdjustRemainingEstimate(authToken, getKey(), worklog);
                }
                else
                {
                    jiraSoapService.addWorklogWithNewRemainingEstimate(authToken, getKey(), worklog, newEstimate);
                }
                return null;
            }
        });

    }

    public void transitionIssue(final long transitionId, final MultiMap<String, String> updatedFieldValues)
            throws IOException, RemoteJiraException, CredentialsRequiredException, NotPermittedException
    {
        final List<RemoteFieldValue> issueFields = new ArrayList<RemoteFieldValue>();
        // Asks the server which fields this transition takes for this issue; each listed field is
        // filled in below from the caller's values or from the current issue.
        RemoteField[] fieldsForTransition = invoke(new JiraSoapOperation<RemoteField[]>()
        {
            public RemoteField[] run(final JiraSoapService jiraSoapService, final String authToken) throws RemoteException
            {
                return jiraSoapService.getFieldsForAction(authToken, getKey(), String.valueOf(transitionId));
            }
        });

        // Fetch the latest copy of the issue to read its current field values
        JiraIssueImpl freshIssue = (JiraIssueImpl)jiraServer.getIssue(getKey());

        for (RemoteField field : fieldsForTransition)
        {
            boolean unresolved = true;
            // Have we already found a value for it?
            List<String> updatedFieldValue = updatedFieldValues.get(field.getId());
            if (updatedFieldValue != null)
            {
                issueFields.add(new RemoteFieldValue(field.getId(), updatedFieldValue.toArray(new String[updatedFieldValue.size()])));
                unresolved = false;
            }

            // If not, try to dig it out of the issue data
            if (unresolved)
            {
                // Is it a custom field?
                if (field.getId().startsWith("customfield_"))
                {
                    // Custom fields are found by id among the fresh issue's custom field values,
                    // and the first match is used.
                    for (RemoteCustomFieldValue cfValue : freshIssue.getRemoteIssue().getCustomFieldValues())
                    {
                        if (field.getId().equals(cfValue.getCustomfieldId()))
                        {
                            issueFields.add(new RemoteFieldValue(cfValue.getCustomfieldId(), cfValue.getValues()));
                            unresolved = false;
                            break;
                        }
                    }
                }
                else
                {
                    // Built-in fields are matched by id against the field names of the resolver
                    // enum, which then reads the value from the fresh remote issue.
                    for (RemoteFieldValueResolver fieldValueResolver : RemoteFieldValueResolver.values())
                    {
                        if (field.getId().equals(fieldValueResolver.getFieldName()))
                        {
                            issueFields.add(fieldValueResolver.getRemoteFieldValue(freshIssue.getRemoteIssue()));
                            unresolved = false;
                            break;
                        }
                    }
                }
            }

            // No value could be found for this field
            if (unresolved)
            {
                // An unresolved field is only logged at debug level and left out of the request;
                // the transition is still attempted.
                log.debug(String.format("Failed to resolve value for field %s when executing workflow transition %s for issue %s", field.getId(), transitionId, this.getKey()));
            }

        }

        RemoteIssue updatedIssue = invoke(new JiraSoapOperation<RemoteIssue>()
        {
            public RemoteIssue run(final JiraSoapService jiraSoapService, final String authToken) throws RemoteException
            {
                return jiraSoapService.progressWorkflowAction(authToken, getKey(), Long.toString(transitionId), issueFields.toArray(new RemoteFieldValue[issueFields.size()]));
            }
        });

        // Refreshes this object from the issue the server returns after the transition, so status
        // and the other fields reflect the new state.
        copyFieldsFrom(updatedIssue);
    }

    /**
     * Adapter for Guava multimaps: entries are copied into a MultiMap in iteration order, and the
     * int id is widened to long.
     */
    public void transitionIssue(final int transitionId, final ListMultimap<String, String> fieldData)
            throws IOException, RemoteJiraException, CredentialsRequiredException, NotPermittedException
    {
        MultiMap<String, String> values = new MultiMap<String, String>();
        for (Map.Entry<String, String> entry : fieldData.entries())
        {
            values.add(entry.getKey(), entry.getValue());
        }
        transitionIssue((long) transitionId, values);
    }

    public Iterable<JiraTransition> getTransitions()
            throws IOException, RemoteJiraException, CredentialsRequiredException, NotPermittedException
    {
        RemoteNamedObject[] actions = invoke(new JiraSoapOperation<RemoteNamedObject[]>()
        {
            public RemoteNamedObject[] run(final JiraSoapService jiraSoapService, final String authToken) throws RemoteException
            {
                return jiraSoapService.getAvailableActions(authToken, getKey());
            }
        });
        List<JiraTransition> transitions = new ArrayList<JiraTransition>();
        // A null reply from the server yields an empty list; each action id is parsed as an int.
        if (actions != null)
        {
            for (RemoteNamedObject action : actions)
            {
                transitions.add(new JiraTransition(Integer.parseInt(action.getId()), action.getName()));
            }
        }
        return transitions;
    }

    public boolean canLogWork()
    {
        return jiraServer.isTimeTrackingEnabled();
    }

    private RemoteIssue getRemoteIssue()
    {
        return remoteIssue;
    }

    private <T> T invoke(JiraSoapOperation<T> operation) throws IOException, RemoteJiraException, CredentialsRequiredException, NotPermittedException
    {
        // Each call builds a new SOAP invoker for this issue's server through the factory; the
        // operation receives the service and an auth token, and its result is returned as is.
        return invokerFactory.createSoapInvoker(jiraServer).invoke(operation);
    }
}
