/*
 * Runs Perforce command-line commands through one P4Exec, which logs in during construction, and
 * turns their output into changelists, jobs, labels, branch specs, file listings and streamed file
 * content. Most methods build a token list with P4CliUtils.tokenizeCommand, add a depot path such
 * as base path + "/..." with a revision range, and pass an anonymous processor that receives one
 * property map per output group. A non-null status string returned by the executor means failure;
 * most methods turn it into a P4ClientException, while some only log it or fall back to smaller
 * requests. A full changelist load fills one sorted map keyed by changelist id in stages:
 * describe, then filelog per file revision, then fixes, then removal of bad paths. The optional
 * RepositoryStatus is shared state: when it reports a stop request, the batch loops return early
 * and leave the map partly filled.
 */
package com.evbevex.fisheye.perforce.client;

import com.atlassian.fisheye.RuntimeWrappedException;
import com.atlassian.utils.process.ProcessMonitor;
import com.atlassian.utils.process.Watchdog;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.perforce.P4BranchSpec;
import com.evbevex.fisheye.perforce.P4RepositoryInfo;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.activity.ActivityLogMonitor;
import com.evbevex.fisheye.util.Throttle;

import it.unimi.dsi.fastutil.longs.Long2ObjectAVLTreeMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectSortedMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* Perforce Client - wraps all access to the repository
*/
public class P4Client {

    /**
     * Used when the repository info gives zero or a negative filelog limit. A batch is sent only
     * once the count exceeds this value, so a full default batch holds 50001 file specs.
     */
    private static final int DEFAULT_MAX_FILELOGS = 50000;
    /**
     * Both print limits are fixed to these defaults in the constructor. maxPrint sizes the batches
     * in streamMultipleContent, and maxPrintBytes is only exposed through its getter.
     */
    private static final int DEFAULT_MAX_PRINT = 100;
    private static final int DEFAULT_MAX_PRINT_BYTES = 1000000;

    /**
     * Matches an annotate line of the form "changelist: text". For example, "1234: int x;" gives
     * group 1 "1234" and group 2 "int x;". Lines that do not match are passed on as continuations.
     */
    private static final Pattern CSID_PATTERN = Pattern.compile("([0-9]+): (.*)");

    private final P4RepositoryInfo repoInfo;
    /**
     * May be null. In that case no activity monitor is attached and stop requests are never
     * checked.
     */
    private RepositoryStatus status;

    private final P4Exec exec;

    private final int maxFilelogs;
    private final int maxPrint;
    /**
     * Joins file specs into the newline-separated argument text that "-x -" commands read from
     * standard input, one argument per line.
     */
    private final String separator = System.getProperty("line.separator");
    private final int maxPrintBytes;

    public P4Client(final P4RepositoryInfo repoInfo, Throttle throttle, RepositoryStatus status) throws P4ClientException {

        this.repoInfo = repoInfo;
        this.status = status;
        ProcessMonitor activityMonitor = null;
        // The activity monitor records process activity into the status's recent-activity list.
        // Without a status, P4Exec receives a null monitor.
        if (status != null) {
            activityMonitor = new ActivityLogMonitor(status.getRecentActivities(), null);
        }
        exec = new P4Exec(repoInfo, throttle, activityMonitor);
        // The login runs once, here, before any other command is issued through this client.
        exec.login();

        // A non-positive configured value falls back to the default. For example, 0 gives 50000.
        if (repoInfo.getMaxFilelogs() > 0) {
            maxFilelogs = repoInfo.getMaxFilelogs();
        } else {
            maxFilelogs = DEFAULT_MAX_FILELOGS;
        }

        maxPrint = DEFAULT_MAX_PRINT;
        maxPrintBytes = DEFAULT_MAX_PRINT_BYTES;
    }

    /**
     * Runs "info" without a group key and merges every property map into one result. If a key
     * appears in more than one group, the last value wins. A non-null exit status throws.
     */
    public Map<String,String> info() throws P4ClientException {
        final Map<String, String> result = new HashMap<String,String>(10);
        final String exitStatus = exec.executeZTagCommand(P4CliUtils.tokenizeCommand("info"), null, new P4ZTagProcessor() {
            public void processGroup(Map<String, String> infoProps) {
                result.putAll(infoProps);
            }
        });
        if (exitStatus != null) {
            throw new P4ClientException("Unable to get repository info: "+exitStatus);
        }
        return result;
    }

    public int getMaxPrint() {
        return maxPrint;
    }

    /**
     * @return The latest revision of the entire repository
     * @throws com.evbevex.fisheye.perforce.client.P4ClientException
     */
    public long getLatestRevision() throws P4ClientException {

        // "-m 1 -s submitted" asks for only the newest submitted change. The base path plus "/..."
        // limits the query to this repository's depot subtree.
        final List<String> command = P4CliUtils.tokenizeCommand("changes -m 1 -s submitted");
        // If not p4-root ensure we only get changes in this dir
        command.add( repoInfo.getBasePath()+'/'+"..." );

        // A one-element array lets the anonymous processor store its result, because captured
        // locals must be final.
        final Long[] result = new Long[1];
        final String exitStatus = exec.executeZTagCommand(command, null, new P4ZTagProcessor() {
            public void processGroup(Map<String, String> props) {
                result[0] = Long.valueOf(props.get("change"));
            }
        });

        // A non-zero exit status is only logged. The method throws only when no change number was
        // parsed at all.
        if (exitStatus != null) {
            Logs.APP_LOG.warn("Non-zero exit status determining latest revision: "+exitStatus);
        }

        if (result[0] == null) {
            throw new P4ClientException("Unable to determine latest revision. No revision information was returned - check path exists, permissions and output encoding");
        }
        return result[0];
    }

    /**
     * Returns the changelists from startRevision to endRevision, keyed by id in ascending order.
     * When fullInfo is false, every value is null and only the ids are known.
     */
    public Long2ObjectSortedMap<P4ChangeList> getChangeLists(long startRevision, long blockSize, long latestRevision, final boolean fullInfo, final boolean storeDiffs, DiffTextCache diffTextCache) throws P4ClientException {

        long endRevision;
        // For example, start 100, blockSize 50 and latest 120 give an end of 149, which is capped
        // to 120. A blockSize of zero or less means everything up to latestRevision.
        if (blockSize > 0) {
            endRevision = startRevision + blockSize - 1;
            if (endRevision > latestRevision) endRevision = latestRevision;
        } else endRevision = latestRevision;


        final List<String> command;
        if (fullInfo) {
            // "-l" requests the full description text of each change, which is stored as the
            // changelist comment.
            command = P4CliUtils.tokenizeCommand("changes -l");
        } else {
            command = P4CliUtils.tokenizeCommand("changes");
        }
        // The range spec takes the form base + "/...@start,end", for example
        // "//depot/proj/...@100,120".
        command.add(repoInfo.getBasePath()+'/'+"..."+"@"+startRevision+","+endRevision);

        final Long2ObjectSortedMap<P4ChangeList> changeLists = new Long2ObjectAVLTreeMap<P4ChangeList>();

        // This local status shadows the RepositoryStatus field. Output is split into groups on the
        // "change" tag, and each group becomes one map entry.
        final String status = exec.executeZTagCommand(command, "change", new P4ZTagProcessor() {
            public void processGroup(Map<String, String> props) {
                long changeListId = Long.parseLong(props.get("change"));
                if (fullInfo) {
                    P4ChangeList changeList = new P4ChangeList(changeListId);
                    changeList.setUser(props.get("user"));
                    changeList.setClient(props.get("client"));
                    changeList.addComment(props.get("desc"));
                    // The tagged "time" value is in seconds, so it is scaled to milliseconds. For
                    // example, 1000000000 becomes 1000000000000.
                    changeList.setDate( 1000 * Long.parseLong(props.get("time")) );

                    Logs.APP_LOG.debug("[" + repoInfo.getRepositoryDescriptor() + "] Adding changelist " + changeListId);
                    changeLists.put(changeListId, changeList);
                } else {
                    changeLists.put(changeListId, null);
                }
            }
        });
        if (status != null) {
            throw new P4ClientException(status);
        }

        // addFileInfo only queries paths already recorded on each changelist, so it runs after the
        // describe step, which works on the same map. The describe step may also remove
        // changelists it cannot read at all.
        if (fullInfo) {
            addChangesInformation(changeLists, storeDiffs, diffTextCache);
            addChangeFileInfo(changeLists, false);
        }

        return changeLists;
    }

    /**
     * "change -o" prints the spec form, whose keys are capitalised (User, Client, Description,
     * Date), unlike the lowercase keys of "changes". The date is a text date parsed by P4CliUtils.
     * Only fix information is added; no describe or filelog step runs.
     */
    public P4ChangeList getChangeList(long changeListId) throws P4ClientException {

        StringBuilder commandStr = new StringBuilder("change ");
        commandStr.append("-o ");
        commandStr.append(changeListId);
        List<String> command = P4CliUtils.tokenizeCommand(commandStr.toString());

        final P4ChangeList changeList = new P4ChangeList(changeListId);

        String status = exec.executeZTagCommand(command, null, new P4ZTagProcessor() {
            public void processGroup(Map<String, String> props) {
                changeList.setUser(props.get("User"));
                changeList.setClient(props.get("Client"));
                changeList.addComment(props.get("Description"));
                changeList.setDate(P4CliUtils.parseP4DateString(props.get("Date")).getTime());
            }
        });

        if (status != null) {
            throw new P4ClientException(status);
        }

        // addFixes works on a map, so the single changelist is wrapped in a one-entry map. The
        // fixes range then becomes "@id,id".
        Long2ObjectSortedMap<P4ChangeList> map = new Long2ObjectAVLTreeMap<P4ChangeList>();
        map.put(changeList.getId(), changeList);
        addFixes(map);

        return changeList;
    }


    /**
     * Mutates changeLists in place in three stages: filelog details for each path, fix records,
     * and then each changelist dropping its bad paths. importMode is passed through to the filelog
     * parsing.
     */
    public void addChangeFileInfo(Long2ObjectSortedMap<P4ChangeList> changeLists, boolean importMode) throws P4ClientException {
        addFileInfo(changeLists, importMode);
        addFixes(changeLists);
        removeBadPaths(changeLists);
    }

    private void addFixes(final Long2ObjectSortedMap<P4ChangeList> changeLists) throws P4ClientException {
        if (changeLists.isEmpty()) {
            return;
        }
        // On a stop request, the fix lookup is skipped without an error, so the changelists keep
        // no fixes.
        if (this.status != null && this.status.isStopRequested()) {
            // Do nothing
            return;
        }
        Logs.APP_LOG.debug("[" + repoInfo.getRepositoryDescriptor() + "] Adding fix information");

        final long firstChangeList = changeLists.firstLongKey();
        final long lastChangeList = changeLists.lastLongKey();

        final List<String> command = P4CliUtils.tokenizeCommand("fixes");
        command.add(repoInfo.getBasePath()+'/'+"..."+"@"+firstChangeList+","+lastChangeList);

        final String status = exec.executeZTagCommand(command, "Job", new P4ZTagProcessor() {
            public void processGroup(Map<String, String> props) {
                String jobName = props.get("Job");
                long changeId = Long.parseLong(props.get("Change"));
                long fixDate = Long.parseLong(props.get("Date"));
                String user = props.get("User");

                P4Fix fix = new P4Fix(jobName, changeId, fixDate, user);

                P4ChangeList change = changeLists.get(changeId);
                if (change != null) change.addFix(fix);
            }
        });
        if (status != null) {
            throw new P4ClientException(status);
        }
    }

    /**
     * A value starting with '-' would otherwise be read as an option, so it is wrapped in a
     * backslash-escaped quote on each side. Null and empty values, and values not starting with
     * '-', are returned unchanged.
     */
    private static String quoteIfNeeded(String s) {
        if (s != null && s.length() > 0 && s.charAt(0) == '-') {
            final StringBuilder b = new StringBuilder();
            return b.append("\\\"").append(s).append("\\\"").toString();
        } else {
            return s;
        }
    }

    /**
     * Parses "job -o" output field by field. Job and Description go to dedicated setters, and
     * every other field is stored under its own name on the job.
     */
    public P4Job getJob(String jobName) throws P4ClientException {

        List<String> command = P4CliUtils.tokenizeCommand("job -o "+ quoteIfNeeded(jobName));

        final P4Job job = new P4Job();

        String status = exec.executeFieldCommand(command, false, new P4FieldProcessor() {
            public void processField(String fieldName, String fieldValue) {

                if (fieldName.equals("Job")) {
                    job.setName(fieldValue);
                } else if (fieldName.equals("Description")) {
                    job.setDescription(fieldValue);
                } else {
                    job.setField(fieldName, fieldValue);
                }
            }
        });

        if (status != null) {
            throw new P4ClientException(status);
        }

        return job;
    }

    /**
     * Delegates to each changelist. Every value is dereferenced, so the map must hold real
     * changelists rather than the null placeholders of a listing without full info.
     */
    private void removeBadPaths(Map<Long, P4ChangeList> changeLists) {

        for (P4ChangeList changeList : changeLists.values()) {
            changeList.removeBadPaths();
        }
    }

    /**
     * Collects "path#rev" for every change path in every changelist and sends the specs to filelog
     * in batches. An empty map returns before anything is logged or run.
     */
    private void addFileInfo(final Long2ObjectSortedMap<P4ChangeList> changeLists, final boolean importMode) throws P4ClientException {

        if (changeLists.isEmpty()) {
            return;
        }
        Logs.APP_LOG.debug("[" + repoInfo.getRepositoryDescriptor() + "] Adding file information");

        int numPaths = 0;
        final List<String> fileList = new ArrayList<String>();
        boolean hasFiles = false;
        for (P4ChangeList changeList : changeLists.values()) {
            for (P4ChangePath changePath : changeList.getChangePaths()) {
                // A stop request returns at once. Specs collected since the last flush are never
                // sent.
                if (status != null && status.isStopRequested()) {
                    // Do nothing
                    return;
                }
                // For example, a path recorded at revision 3 becomes "//depot/proj/a.c#3".
                fileList.add(changePath.getPath()+"#"+changePath.getFileRev());
                numPaths++;
                hasFiles = true;
                // The batch is flushed once the count exceeds maxFilelogs, so each full batch
                // holds maxFilelogs + 1 specs.
                if (numPaths > maxFilelogs) {
                    execFilelog(changeLists, fileList, importMode);
                    // The list is cleared only after execFilelog returns, because the sublists
                    // used there are views of this same list.
                    fileList.clear();
                    numPaths = 0;
                }
            }
        }

        if (numPaths != 0) {
            execFilelog(changeLists, fileList, importMode);
        }

        // hasFiles is needed because numPaths is reset to zero after each flush and so cannot show
        // whether any path was seen.
        if (!hasFiles) {
            Logs.APP_LOG.warn("No change paths were found in the change lists : "+changeLists);
        }

    }

    /**
     * Sends newline-separated specs through "-x -" to "fstat -Ol" and splits the output on
     * depotFile. Each file is matched to a changelist by its headChange. A path missing from that
     * changelist is added only if repoInfo.isPathInRepo accepts it at that change.
     */
    private void execFstat(final Long2ObjectSortedMap<P4ChangeList> changeLists, StringBuilder fstatFiles) throws P4ClientException {

        String status = exec.executeWithInput(
                P4CliUtils.tokenizeCommand("-x - fstat -Ol"),
                fstatFiles.toString(),
                "depotFile",
                new P4ZTagProcessor() {
                    public void processGroup(Map<String, String> pathProps) throws P4ClientException {
                        String path = pathProps.get("depotFile");
                        // Groups whose head change is not a key in the map are ignored.
                        long csid = Long.parseLong(pathProps.get("headChange"));

                        P4ChangeList changeList = changeLists.get(csid);
                        if (changeList != null) {
                            P4ChangePath p4Path = changeList.getChangePath(path);
                            if (p4Path == null) {
                                int rev = Integer.parseInt(pathProps.get("headRev"));
                                P4FileSpec fileSpec = new P4FileSpec(path, rev);

                                if (repoInfo.isPathInRepo(fileSpec.getPath(), csid)) {
                                    p4Path = new P4ChangePath(fileSpec);
                                    changeList.addChangePath(p4Path);
                                }
                            }
                            if (p4Path != null) {
                                if (!pathProps.containsKey("headType")) {
                                    Logs.APP_LOG.warn("[" + repoInfo.getRepositoryDescriptor() + "] Unable to determine file's type from fstat property map: " + pathProps);
                                }
                                p4Path.setFileType(pathProps.get("headType"));
                                p4Path.setAction(pathProps.get("headAction"));
                                // fileSize is read only when present in the group, so files
                                // without it keep their previous size.
                                if (pathProps.containsKey("fileSize")) {
                                    p4Path.setFileSize(Long.parseLong(pathProps.get("fileSize")));
                                }
                            }
                        }
                    }
                });
        if (status != null) {
            throw new P4ClientException(status);
        }
    }

    /**
     * When the filelog for a batch fails, the list is split in half recursively until a single
     * failing spec is found; that spec is logged and skipped. For example, 8 specs with one bad: 8
     * splits into 4+4, the failing 4 into 2+2, the failing 2 into 1+1, and only that one spec is
     * lost. Recursion depth grows with log2 of the batch size.
     */
    private void execFilelog(final Long2ObjectSortedMap<P4ChangeList> changeLists, List<String> fileList, final boolean importMode) throws P4ClientException {
        String status = fetchFileLog(changeLists, fileList, importMode);
        if (status != null) {
            int size = fileList.size();
            if (size > 1) {
                int midPoint = (size / 2);
                execFilelog(changeLists, fileList.subList(0, midPoint), importMode);
                execFilelog(changeLists, fileList.subList(midPoint, size), importMode);
            } else if (size == 1) {
                Logs.APP_LOG.warn("Unable to get file log for " + fileList.get(0));
            }
        }
    }

    /**
     * Returns the status instead of throwing, so execFilelog can split a failed batch. The "-m 1"
     * limit and the specs are written one per line as standard input for "-x -".
     */
    private String fetchFileLog(final Long2ObjectSortedMap<P4ChangeList> changeLists, List<String> fileList, final boolean importMode) throws P4ClientException {
        StringBuilder filelogArgs = new StringBuilder();

        filelogArgs.append("-m 1").append(separator);
        for (String fileSpec : fileList) {
            filelogArgs.append(fileSpec).append(separator);
        }
        
        String status = exec.executeWithInput(
                P4CliUtils.tokenizeCommand("-x - filelog"),
                filelogArgs.toString(),
                "depotFile",
                new P4ZTagProcessor() {
                    public void processGroup(Map<String, String> pathProps) {
                        String path = pathProps.get("depotFile");
                        // Tagged filelog output numbers each revision's fields with a suffix
                        // (change0, rev0, type0, action0). The loop walks the indices until
                        // changeN is missing.
                        for (int index = 0; pathProps.containsKey("change"+index); index++) {

                            long changeListId;
                            // In import mode, every revision entry is attributed to the lowest id
                            // in the map, whatever change the output reports.
                            if (importMode) {
                                // In import mode the first change's revision should only 1 per filelog command
                                changeListId = changeLists.firstLongKey();
                            } else {
                                changeListId = Long.valueOf(pathProps.get("change"+index));
                            }

                            P4ChangeList changeList = changeLists.get(changeListId);
                            if (changeList != null) {

                                P4ChangePath p4Path = changeList.getChangePath(path);
                                // A revision of a path that is not in the changelist's affected
                                // files is logged and skipped rather than added.
                                if (p4Path == null) {
                                    int rev = Integer.parseInt(pathProps.get("rev"+index));
                                    Logs.APP_LOG.warn("[" + repoInfo.getRepositoryDescriptor() + "] Skipping path " + path + "#" + rev + " from filelog for " + changeListId + " as it is not included in the changelist's affected files list");
                                } else {
                                    // An entry for a different revision is skipped. For example, a
                                    // path recorded at #3 ignores an entry reporting rev 2 and
                                    // moves on to the next index.
                                    if (pathProps.containsKey("rev"+index)) {
                                        int filerev = Integer.valueOf(pathProps.get("rev"+index));
                                        if (p4Path.getFileRev() != filerev) {
                                            continue;
                                        }
                                    }

                                    if (!pathProps.containsKey("type"+index)) {
                                        Logs.APP_LOG.warn("[" + repoInfo.getRepositoryDescriptor() + "] Unable to determine file's type from filelog property map: " + pathProps);
                                    }
                                    p4Path.setFileType(pathProps.get("type"+index));

                                    if (importMode) {
                                        // The action doesn't appear in the filelog's content - it ought to be add
                                        p4Path.setAction("add");
                                    } else {
                                        p4Path.setAction(pathProps.get("action"+index));
                                    }

                                    if (pathProps.containsKey("fileSize"+index)) {
                                        p4Path.setFileSize(Long.parseLong(pathProps.get("fileSize"+index)));
                                    }
                                    
                                    // Integration records use a second index, as in how0,0,
                                    // file0,0, srev0,0 and erev0,0. Only records whose how value
                                    // ends in " from" set source info; any other how value is
                                    // ignored.
                                    for (int subIndex = 0; pathProps.containsKey("how"+index+","+subIndex); subIndex++) {

                                        String key = index+","+subIndex;
                                        String how = pathProps.get("how"+key);
                                        if (how.endsWith(" from")) {
                                            String sourcePath = pathProps.get("file"+key);
                                            String startRev = pathProps.get("srev"+key);
                                            String endRev = pathProps.get("erev"+key);

                                            // Unparsable source revisions are logged at debug
                                            // level, and the path keeps no source info.
                                            try {
                                                P4FileSpec sourceSpec = new P4FileSpec(sourcePath, startRev, endRev);
                                                String integrationAction = P4CliUtils.getWord(how);
                                                p4Path.setSourceInfo(integrationAction, sourceSpec);
                                            } catch (NumberFormatException e) {
                                                Logs.APP_LOG.debug("[" + repoInfo.getRepositoryDescriptor() + "] Unable to parse filespec: " + sourcePath + " " + startRev + ":" + endRev);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
        return status;
    }

    /**
     * Tries a single describe for all ids first. "-dn" (RCS diffs) is used when storeDiffs is set,
     * and "-ds" (summary) otherwise. describeBase is kept so that commands for single ids can be
     * rebuilt from it.
     */
    private void addChangesInformation(Long2ObjectSortedMap<P4ChangeList> changeLists, boolean storeDiffs, DiffTextCache diffTextCache) throws P4ClientException {

        if (changeLists.isEmpty()) {
            return;
        }
        Logs.APP_LOG.debug("[" + repoInfo.getRepositoryDescriptor() + "] Adding change information");

        StringBuilder describeBase = new StringBuilder();

        final DescribeProcessor.DescribeType describeType;
        if (storeDiffs) {
            describeBase.append("describe -dn");
            describeType = DescribeProcessor.DescribeType.RCS;
        } else {
            describeBase.append("describe -ds");
            describeType = DescribeProcessor.DescribeType.SUMMARY;
        }
        // Ids are appended space-separated in ascending key order, for example "describe -ds 100
        // 105 140".
        final StringBuilder describeCommand = new StringBuilder(describeBase);
        for (P4ChangeList changeList : changeLists.values()) {
            describeCommand.append(' ');
            describeCommand.append(changeList.getId());
        }
        final DescribeProcessor processor = new DescribeProcessor(repoInfo, changeLists, describeType, diffTextCache);

        String exitStatus = exec.executeCommand(P4CliUtils.tokenizeCommand(describeCommand.toString()), processor);
        if (exitStatus != null) {
            Logs.APP_LOG.warn("[" + repoInfo.getRepositoryDescriptor() + "] Problem executing " + describeCommand + ": " + exitStatus);
            Logs.APP_LOG.debug("Dropping to individual changelists");
            // The keys are copied because getShortChangeInfo can remove entries from changeLists
            // during this loop. The copy is a HashSet, so retries do not run in id order.
            Set<Long> keys = new HashSet<Long>(changeLists.keySet());
            for (Long csid : keys) {
                if (status != null && status.isStopRequested()) {
                    // Do nothing
                    return;
                }
                // Resetting the length reuses the builder for one id, for example "describe -ds
                // 105". The same processor is reused for every retry.
                describeCommand.setLength(0);
                describeCommand.append(describeBase).append(' ').append(csid);

                exitStatus = exec.executeCommand(P4CliUtils.tokenizeCommand(describeCommand.toString()), processor);
                if (exitStatus != null) {
                    Logs.APP_LOG.warn("[" + repoInfo.getRepositoryDescriptor() + "] Problem executing " + describeCommand + ": " + exitStatus);
                    // If the per-id describe also fails, a describe without diffs is the last
                    // attempt.
                    getShortChangeInfo(changeLists, csid, processor);
                }
            }
        }
    }

    /**
     * "describe -s" omits diffs. If even this fails, the changelist is removed from the map, so
     * the later filelog and fix stages never see it.
     */
    private void getShortChangeInfo(Long2ObjectSortedMap<P4ChangeList> changeLists, long csid, DescribeProcessor processor) throws P4ClientException {
        String command = "describe -s "+csid;
        String status = exec.executeCommand(P4CliUtils.tokenizeCommand(command), processor);
        if (status != null) {
            Logs.APP_LOG.warn("[" + repoInfo.getRepositoryDescriptor() + "] Problem executing "+command+": "+status);
            Logs.APP_LOG.warn("Removing changelist "+csid);
            changeLists.remove(csid);
        }
    }

    /**
     * Prints one revision as "path#rev". "-q" suppresses the per-file header line, so the visitor
     * receives only the file content. A non-null status throws.
     */
    public void streamContent(P4FileSpec fileSpec, String kopt, P4Visitor.ProcessOutputVisitor visitor) throws P4ClientException {
        List<String> command = P4CliUtils.tokenizeCommand("print -q");
        command.add(fileSpec.getPath()+'#'+fileSpec.getFileRev());

        String status = exec.executeAndStream(command, null, visitor);
        if (status != null) {
            throw new P4ClientException(status);
        }
    }

    /**
     * "path@change" selects the file's revision as of that changelist.
     */
    public void streamContent(String path, long changeListId, String kopt, P4Visitor.ProcessOutputVisitor visitor) throws P4ClientException {
        List<String> command = P4CliUtils.tokenizeCommand("print -q");
        command.add(path+'@'+changeListId);

        String status = exec.executeAndStream(command, null, visitor);
        if (status != null) {
            throw new P4ClientException(status);
        }
    }

    /**
     * Opening the file can throw FileNotFoundException before any command runs. The stream is
     * closed in the finally block whether or not printing fails, and the method returns true
     * whenever no exception escapes.
     */
    public boolean exportContent(String path, final File contentFile, long changeListId) throws FileNotFoundException, P4ClientException {

        final FileOutputStream fos = new FileOutputStream(contentFile);
        try {

            final P4Visitor.ProcessOutputVisitor visitor = new P4Visitor.ProcessOutputVisitor() {
                public void visit(Watchdog watchdog, InputStream is, String encoding) throws RuntimeWrappedException {
                    try {
                        IOHelper.copyStream(is, fos);
                    } catch (IOException e) {
                        // IOException is wrapped in RuntimeWrappedException so it can leave visit,
                        // whose signature allows no checked IOException. The input stream is
                        // closed either way.
                        throw new RuntimeWrappedException(e);
                    } finally {
                        IOHelper.close(is);
                    }
                }
            };

            streamContent(path, changeListId, null, visitor);
        } finally {
            IOHelper.close(fos);
        }
        return true;
    }

    /**
     * "annotate -c -q" reports changelist numbers instead of file revisions and suppresses the
     * header, giving lines of the form "csid: text". For unicode files on a non-unicode server,
     * the output mixes ASCII prefixes with UTF-16 text, so a byte-level parser is used instead.
     * fileType must not be null, because equals is called on it.
     */
    public void getBlame(final String fileSpec, String fileType, long changeListId, boolean isUnicodeServer, final AnnotateCallBack callback) throws P4ClientException {

        List<String> command = P4CliUtils.tokenizeCommand("annotate -c -q");
        command.add(fileSpec + '@' + changeListId);

        P4OutputProcessor processor;

        if (!isUnicodeServer && fileType.equals("unicode")) {
            processor = new P4OutputProcessor() {
                public void processOutput(Watchdog watchdog, InputStream is, String encoding) throws IOException, P4ClientException {
                    processMixedBlameStream(watchdog, is, callback);
                }
            };
        } else {
            processor = new P4OutputLineProcessor() {
                public void processLine(String infoLine, int count) {
                    // Blank or whitespace-only lines are dropped before matching.
                    if (infoLine.trim().length() == 0) {
                        return;
                    }
                    Matcher m = CSID_PATTERN.matcher(infoLine);

                    if (m.matches()) {
                        long changeList = Long.parseLong(m.group(1));
                        String text = m.group(2);

                        callback.singleLine(changeList, text);
                    } else {
                        callback.continueLine(infoLine);
                    }
                }
            };
        }

        String status = exec.executeCommand(command, processor);
        if (status != null) {
            throw new P4ClientException(status);
        }

    }

    /**
     * Reads the first ASCII "N: " prefix, then a two-byte BOM that follows it, then alternates
     * prefixes and UTF-16 lines until end of stream. An empty stream fails at the BOM check with
     * an IOException.
     */
    private void processMixedBlameStream(Watchdog watchdog, InputStream is, AnnotateCallBack callback) throws IOException {
        long csid = readAnnotationLineNum(is);

        byte[] bom = new byte[2];
        int numRead = is.read(bom);
        if (numRead != 2) {
            throw new IOException("Stream does not include BOM");
        }

        boolean littleEndian;
        // The bytes FF FE select little-endian and FE FF select big-endian.
        if (bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE) {
            littleEndian = true;
        } else if (bom[0] == (byte) 0xFE && bom[1] == (byte) 0xFF) {
            littleEndian = false;
        } else {
            // No recognised BOM: fall back to big endian
            littleEndian = false;
        }

        int lineNumber = 1;
        String line = readUnicodeLine(is, littleEndian);
        // A trailing carriage return is removed, so "abc\r" becomes "abc".
        if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
            line = line.substring(0, line.length() - 1);
        }

        callback.singleLine(csid, line);

        do {
            // The watchdog is reset once per annotated line read.
            watchdog.resetWatchdog();
            csid = readAnnotationLineNum(is);
            // -1 marks end of stream. In a do-while, continue jumps to the loop test, which then
            // ends the loop.
            if (csid == -1) {
                continue;
            }
            line = readUnicodeLine(is, littleEndian);
            if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
                line = line.substring(0, line.length() - 1);
            }

            lineNumber++;

            callback.singleLine(csid, line);
        } while (csid != -1);
    }

    /**
     * Reads bytes up to ':' as the number text, then requires exactly one space. For example,
     * "1234: " gives 1234. End of stream before a colon returns -1, and text that is not a number
     * makes parseLong throw NumberFormatException.
     */
    private long readAnnotationLineNum(InputStream is) throws IOException {
        StringBuilder numberBuffer = new StringBuilder();
        int c;
        while ((c = is.read()) != -1 && c != ':') {
            numberBuffer.append((char)c);
        }

        if (c == -1) {
            // EOF
            return -1;
        }
        // Read the following space
        c = is.read();
        if (c != ' ') {
            throw new IOException("Unexpected content in P4 annotation output");
        }
        return Long.parseLong(numberBuffer.toString());
    }

    /**
     * Reads two bytes per UTF-16 code unit until a newline unit, which is not included in the
     * result. End of stream returns what was read so far, and a read of a single byte throws.
     */
    private String readUnicodeLine(InputStream is, boolean littleEndian) throws IOException {
        StringBuilder line = new StringBuilder();
        byte[] b = new byte[2];
        int c; // holds a 16 bit char

        int numRead;
        do {
            numRead = is.read(b);
            if (numRead == -1) {
                break;
            }
            if (numRead != 2) {
                throw new IOException("Annotated output is malformed - unable to read Unicode character");
            }

            if (littleEndian) {
                // Masking with 255 undoes sign extension. The byte 0xFE is -2 as an int, and -2 &
                // 255 gives 254. In little-endian order, the bytes 41 00 combine to 0x0041, the
                // letter 'A'.
                c = ( ((b[1]) & BYTE_MASK) << 8 | (b[0]) & BYTE_MASK);
            } else {
                c = ( ((b[0]) & BYTE_MASK) << 8 | (b[1]) & BYTE_MASK);
            }

            if (c != '\n') {
                line.append((char)c);
            }

        } while (c != '\n');

        return line.toString();
    }

    private static final int BYTE_MASK = 255;

    /**
     * Maps each branch name to its "Update" value parsed as a Long. A group that cannot be parsed
     * is logged and skipped, so one bad entry does not fail the whole listing.
     */
    public Map<String, Long> getBranchUpdateTimes() throws P4ClientException {
        final Map<String, Long> branchTimes = new HashMap<String, Long>();
        String status = exec.executeZTagCommand(P4CliUtils.tokenizeCommand("branches"), "branch", new P4ZTagProcessor() {
            public void processGroup(Map<String, String> branchProps) {
                try {
                    branchTimes.put(branchProps.get("branch"), Long.valueOf(branchProps.get("Update")));

                } catch (Exception e) {
                    Logs.APP_LOG.warn("[" + repoInfo.getRepositoryDescriptor()
                            + "] Unable to get branch update time: " + branchProps);
                }
            }
        });
        if (status != null) {
            throw new P4ClientException(status);
        }
        return branchTimes;
    }

    public P4BranchSpec getBranchSpec(String branchName) throws P4ClientException {
        final List<String> command = P4CliUtils.tokenizeCommand("branch -o ");
        // The name is added as its own list element after tokenizing, so it is not split by
        // tokenizeCommand.
        command.add(branchName);

        P4BranchSpec branchSpec = new P4BranchSpec(branchName);
        String status = exec.executeFieldCommand(command, false, new BranchFieldProcessor(branchSpec));

        // Unlike most methods, a failure here returns null instead of throwing.
        if (status != null) {
            Logs.APP_LOG.warn("[" + repoInfo.getRepositoryDescriptor() + "] Failed to read branch spec '" + branchName + "': " + status);
            return null;
        }

        return branchSpec;
    }

    /**
     * Here the name is concatenated before tokenizing, unlike in getBranchSpec. Only a group whose
     * Label equals the name sets the times. On failure an error is logged, and the label is still
     * returned with whatever fields were set.
     */
    public P4Label getLabel(final String name) throws P4ClientException {
        final List<String> command = P4CliUtils.tokenizeCommand("label -o "+name);
        final P4Label label = new P4Label(name);

        String status = exec.executeZTagCommand(command, null, new P4ZTagProcessor() {
            public void processGroup(Map<String, String> labelProps) {
                String labelName = labelProps.get("Label");
                if (labelName != null) {
                    if (labelName.equals(name)) {
                        // The "label -o" form gives text dates parsed by P4CliUtils, whereas the
                        // "labels" listing below gives numeric values parsed with Long.parseLong.
                        label.setUpdateTime(P4CliUtils.parseP4DateToTime(labelProps.get("Update")));
                        label.setAccessTime(P4CliUtils.parseP4DateToTime(labelProps.get("Access")));
                    }
                } else {
                    Logs.APP_LOG.warn("Unable to label information for label " + name + ", props = " + labelProps);
                }
            }
        });

        if (status != null) {
            Logs.APP_LOG.error("[" + repoInfo.getRepositoryDescriptor() + "] Unable to get Perforce label information for " + name + " - command status: " + status);
        }
        return label;
    }

    /**
     * An empty list means the repository root. Otherwise one "labels" query runs per path, so a
     * label matching several paths is visited once for each of them.
     */
    public void visitLabels(List<Path> includedPaths, P4Visitor.LabelVisitor visitor) throws P4ClientException {
        if (includedPaths.isEmpty()) {
            visitPathLabels(visitor, Path.ROOT);
        } else {
            for (Path path : includedPaths) {
                visitPathLabels(visitor, path);
            }
        }
    }

    private void visitPathLabels(final P4Visitor.LabelVisitor visitor, Path path) throws P4ClientException {
        final List<String> command = P4CliUtils.tokenizeCommand("labels");
        String serverPath = repoInfo.getServerPath(path, -1);
        command.add(serverPath+'/'+"...");

        final String status = exec.executeZTagCommand(command, "label", new P4ZTagProcessor() {
            public void processGroup(Map<String, String> labelProps) {
                P4Label label = new P4Label(labelProps.get("label"));

                String updateValue = labelProps.get("Update");
                if (updateValue != null) {
                    label.setUpdateTime(Long.parseLong(updateValue));
                }
                String accessValue = labelProps.get("Access");
                if (accessValue != null) {
                    label.setAccessTime(Long.parseLong(accessValue));
                }

                visitor.visit(label);
            }
        });

        if (status != null) {
            Logs.APP_LOG.error("[" + repoInfo.getRepositoryDescriptor() + "] Unable to get Perforce label information - command status: " + status);
        }
    }

    public void visitLabelFiles(String label, P4Visitor.FileVisitor visitor) throws P4ClientException {
        String pathModifier = "@"+label;

        visitFilesByTree(repoInfo.getBasePath(), visitor, pathModifier);
    }

    public void visitRevisionFiles(String path, long revision, P4Visitor.FileVisitor visitor) throws P4ClientException {
        String pathModifier = "@"+revision;

        visitFilesByTree(path, visitor, pathModifier);
    }

    /**
     * Tries one recursive "files" listing of the whole subtree and skips deleted revisions. On
     * failure it switches to a walk directory by directory. Each subdirectory found there comes
     * back into this method, so only the subtrees that fail are split further.
     */
    private void visitFilesByTree(final String dir, final P4Visitor.FileVisitor visitor, final String pathModifier) throws P4ClientException {
        final List<String> command = P4CliUtils.tokenizeCommand("files");
        command.add(dir+'/'+"..."+pathModifier);

        // try a top-down call to the files command
        String status = exec.executeZTagCommand(command, "depotFile", new P4ZTagProcessor() {
            public void processGroup(Map<String, String> fileInfo) {
                if (!"delete".equals(fileInfo.get("action"))) {

                    P4FileSpec fileSpec = new P4FileSpec(fileInfo.get("depotFile"), Integer.parseInt(fileInfo.get("rev")));
                    visitor.visit(fileSpec);
                }
            }
        });

        // then as/if needed, switch to this method
        if (status != null) {
            Logs.APP_LOG.warn("[" + repoInfo.getRepositoryDescriptor() + "] Unable to load file information for directory " + dir + pathModifier + ", due to status = " + status);
            visitFilesByDirTrees(dir, visitor, pathModifier);
        }
    }

    private void visitFilesByDirTrees(final String dir, final P4Visitor.FileVisitor visitor, final String pathModifier) throws P4ClientException {
        // Files directly in dir are visited first, then each subdirectory that "dirs" reports is
        // handled as its own tree.
        visitFilesinDir(dir, visitor, pathModifier);
        final List<String> command = P4CliUtils.tokenizeCommand("dirs");
        command.add(dir + "/*");
        String status = exec.executeZTagCommand(command, "dir", new P4ZTagProcessor() {
            public void processGroup(Map<String, String> dirInfo) throws P4ClientException {
                visitFilesByTree(dirInfo.get("dir"), visitor, pathModifier);
            }
        });
        if (status != null) {
            Logs.APP_LOG.warn("[" + repoInfo.getRepositoryDescriptor() + "] Unable to list dirs for " + dir + pathModifier + " - skipping this dir" + ", due to status = " + status);
        }

    }


    private void visitFilesinDir(String dir, final P4Visitor.FileVisitor visitor, String pathModifier) throws P4ClientException {
        final List<String> command = P4CliUtils.tokenizeCommand("files");
        command.add(dir + "/*" + pathModifier);

        String status = exec.executeZTagCommand(command, "depotFile", new P4ZTagProcessor() {
            public void processGroup(Map<String, String> fileInfo) {
                if (!"delete".equals(fileInfo.get("action"))) {

                    P4FileSpec fileSpec = new P4FileSpec(fileInfo.get("depotFile"), Integer.parseInt(fileInfo.get("rev")));
                    visitor.visit(fileSpec);
                }
            }
        });

        if (status != null) {
            Logs.APP_LOG.warn("[" + repoInfo.getRepositoryDescriptor() + "] Unable to get list of files in dir " + dir + pathModifier + ", due to status = " + status);
        }
    }

    /**
     * The specs are copied into a set so duplicates are printed once. A batch is flushed at
     * maxPrint + 1 specs, e.g. 101. The first batch that fails throws.
     */
    public void streamMultipleContent(final Set<P4FileSpec> fileSpecs, P4Visitor.ProcessOutputVisitor visitor) throws P4ClientException {

        // The iteration order of the HashSet is not the caller's order, so content arrives in an
        // unspecified order. An empty set runs no command and throws nothing.
        final Set<P4FileSpec> specList = new HashSet<P4FileSpec>(fileSpecs);
        int numPaths = 0;
        StringBuilder printArgs = new StringBuilder();
        String status = null;

        // Specs are joined by their string form with the separator between them, with none
        // trailing, to form the "-x -" input.
        for (P4FileSpec fileSpec : specList) {
            if (printArgs.length() != 0) {
                printArgs.append(separator);
            }
            printArgs.append(fileSpec);
            numPaths++;
            if (numPaths > maxPrint) {
                status = execMultiPrint(printArgs, visitor);
                if (status != null) {
                    throw new P4ClientException(status);
                }
                printArgs.setLength(0);
                numPaths = 0;
            }
        }
        if (numPaths != 0) {
            status = execMultiPrint(printArgs, visitor);
        }
        // This check covers the final partial batch, since full batches already threw inside the
        // loop.
        if (status != null) {
            throw new P4ClientException(status);
        }
    }

    /**
     * An empty builder runs nothing and returns null, which counts as success.
     */
    private String execMultiPrint(StringBuilder printArgs, P4Visitor.ProcessOutputVisitor visitor) throws P4ClientException {

        String exitStatus = null;

        if (printArgs.length() != 0) {
            exitStatus = exec.executeAndStream(
                    P4CliUtils.tokenizeCommand("-x - print"), printArgs.toString(), visitor);
        }

        return exitStatus;
    }

    public int getMaxPrintBytes() {
        return maxPrintBytes;
    }

    /**
     * Delegates to cancel on the single P4Exec that every method of this client uses.
     */
    public void cancel() {
        this.exec.cancel();
    }

    /**
     * Builds "fix -c <change>" followed by each job, with any job starting with '-' quoted. With
     * no jobs, only "fix -c <change>" is sent. Output lines are ignored, and only the exit status
     * is checked.
     */
    public void fix(long changeList, String... jobs) throws P4ClientException {
        StringBuilder commandStr = new StringBuilder("fix ");
        commandStr.append("-c ").append(changeList);
        for (String job:jobs) {
            commandStr .append(" ").append(quoteIfNeeded(job));
        }
        List<String> command = P4CliUtils.tokenizeCommand(commandStr.toString());
        final String status = exec.executeCommand(command, new P4OutputLineProcessor() {
            public void processLine(String infoLine, int counter) throws P4ClientException {
            }
        });
        if (status != null) {
            throw new P4ClientException("Exception applying fixes " + status);
        }
    }

    /**
     * Sends a job spec on standard input to "job -i". The Description value sits on an indented
     * line after the "Description:" key. Output lines are ignored, and a non-null status throws.
     */
    public void createTestJob(String jobName) throws P4ClientException {
        final List<String> command = P4CliUtils.tokenizeCommand("job -i");
        final String input = "Job: " + jobName + "\nStatus: open\nUser: testUser\nDescription:\n Test Job";
        final String status = exec.executeWithInput(command, input, new P4OutputLineProcessor() {
            public void processLine(String infoLine, int counter) throws P4ClientException {
            }
        });
        if (status != null) {
            throw new P4ClientException("Exception creating job " + status);
        }
    }
}
