/*
 * Builds the argument list for one hg invocation. A static factory picks the subcommand and sets
 * private fields through chained setters, and createCommand turns those fields into arguments in a
 * fixed order. Global options come first: extension config entries, then either "--config
 * ui.verbose=false" or "-v". After them come the subcommand words, a revision selector, ssh,
 * template, branch, patch and annotate flags, positional source/destination or path, and finally
 * the "-m" and "-c" flags. Each call to createCommand builds a new list from the current fields,
 * so toString and a later execution see the same arguments.
 */
package com.atlassian.fisheye.hg.client;

import com.atlassian.fisheye.dvcs.client.DvcsCommandBuilder;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.util.StringUtil;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HgCommandBuilder implements DvcsCommandBuilder
{
    /**
     * Relative location, under the application home, of the directory holding the felog extension
     * script.
     */
    public static final String PYTHON_HG_HGFELOG = "python/hg/hgfelog";
    /**
     * Cached absolute script path, filled on the first getFeLogScriptPath call and shared by all
     * builders.
     */
    private static String feLogScriptPath = null;

    private String startRev;
    private String template;
    private String branch;
    private boolean verbose = false;
    private boolean includeClosedBranches = false;
    /**
     * Extension name mapped to script file. Each entry becomes a "--config extensions.name=file"
     * pair; being a HashMap, several entries have no fixed order.
     */
    private Map<String, String> extensions = new HashMap<>();
    private boolean patch = false;
    private boolean gitPatch = false;
    private String endRev;
    private String rev;
    private String path;
    private boolean listCommitHash;
    private boolean listFileName;
    private boolean listLineNumber;
    private String source;
    private String destination;
    private boolean includeMergeInfo;
    private String spaceEscapedPathToSshWrapper;

    /**
     * Subcommand plus any fixed arguments, copied into the list right after the global options.
     */
    private String[] command;

    /**
     * Protected so callers normally go through the static factories; HgContext also calls it
     * directly for a custom "cat".
     */
    protected HgCommandBuilder(String... command)
    {
        this.command = command;
    }

    private HgCommandBuilder startRev(String startRev)
    {
        this.startRev = startRev;
        return this;
    }

    private HgCommandBuilder template(String template)
    {
        this.template = template;
        return this;
    }

    private HgCommandBuilder branch(String branch)
    {
        this.branch = branch;
        return this;
    }

    private HgCommandBuilder patch(boolean patch)
    {
        this.patch = patch;
        return this;
    }

    private HgCommandBuilder endRev(String endRev)
    {
        this.endRev = endRev;
        return this;
    }

    private HgCommandBuilder rev(String rev)
    {
        this.rev = rev;
        return this;
    }

    /**
     * The only public setter; callers add an ssh wrapper after a factory has built the rest.
     */
    public HgCommandBuilder setSshCommand(String spaceEscapedPathToSsh)
    {
        spaceEscapedPathToSshWrapper = spaceEscapedPathToSsh;
        return this;
    }

    private HgCommandBuilder verbose(boolean verbose)
    {
        this.verbose = verbose;
        return this;
    }

    private HgCommandBuilder gitPatch(boolean gitPatch)
    {
        this.gitPatch = gitPatch;
        return this;
    }

    /**
     * A second call with the same extension name replaces the earlier file.
     */
    private HgCommandBuilder extension(String extension, String file)
    {
        extensions.put(extension, file);
        return this;
    }

    @Override
    public List<String> createCommand()
    {

        // Global options must precede the subcommand for hg to accept them, so they are added
        // before the command array.
        List<String> commandArgs = Lists.newLinkedList();
        for (Map.Entry<String, String> extEntry : extensions.entrySet())
        {
            commandArgs.add("--config");
            commandArgs.add("extensions." + extEntry.getKey() + "=" + extEntry.getValue());
        }

        if (!verbose)
        {
            commandArgs.add("--config");
            commandArgs.add("ui.verbose=false");
        }
        else
        {
            commandArgs.add("-v");
        }

        Collections.addAll(commandArgs, command);
        // An exact rev wins over any range. With only startRev "5" the range is "5:"; with only
        // endRev "9" it is ":9".
        if (rev != null)
        {
            commandArgs.add("-r");
            commandArgs.add(rev);
        }
        else if (startRev != null || endRev != null)
        {
            commandArgs.add("-r");
            StringBuilder sb = new StringBuilder();
            if (startRev != null)
            {
                sb.append(startRev);
            }
            sb.append(":");
            if (endRev != null)
            {
                sb.append(endRev);
            }
            commandArgs.add(sb.toString());
        }

        // A null or empty wrapper adds nothing; otherwise "-e" and the wrapper follow the revision
        // arguments.
        if (!StringUtil.nullOrEmpty(spaceEscapedPathToSshWrapper))
        {
            commandArgs.addAll(getAuthCommand(spaceEscapedPathToSshWrapper));
        }

        if (template != null)
        {
            commandArgs.add("--template");
            commandArgs.add(template);
        }

        if (branch != null)
        {
            commandArgs.add("-b");
            commandArgs.add(branch);
        }

        // gitPatch takes precedence, so "-pg" is emitted and plain "-p" is skipped even when patch
        // is also set.
        if (gitPatch)
        {
            commandArgs.add("-pg");
        }
        else if (patch)
        {
            commandArgs.add("-p");
        }

        if (listCommitHash)
        {
            commandArgs.add("-c");
        }
        if (listFileName)
        {
            commandArgs.add("-f");
        }
        if (listLineNumber)
        {
            commandArgs.add("-l");
        }

        // source wins over path; destination is only emitted after a source. E.g. the test clone
        // yields [--config, ui.verbose=false, clone, --noupdate, -r, 0, url, /abs/dir].
        if (source != null)
        {
            commandArgs.add(source);
            if (destination != null)
            {
                commandArgs.add(destination);
            }
        }
        else if (path != null)
        {
            commandArgs.add(path);
        }
        if (includeMergeInfo)
        {
            commandArgs.add("-m");
        }
        if (includeClosedBranches)
        {
            commandArgs.add("-c");
        }
        return commandArgs;
    }

    @Override
    public String toString()
    {
        // Rebuilds the arguments each time, so the text reflects the builder's state at the moment
        // it is called.
        return createCommand().toString();
    }

    /**
     * Lists from currentIndexed onward, or from revision 0 when null. E.g. "5" gives [--config,
     * ui.verbose=false, log, -r, 5:, --template, ...], one tab-separated rev, node and parents
     * line per changeset.
     */
    public static HgCommandBuilder createListCommitsCommand(String currentIndexed)
    {
        return new HgCommandBuilder("log").startRev(currentIndexed != null ? currentIndexed : "0").template("{rev}\\t{node}\\t{parents}\\n");
    }

    /**
     * Same output format as createListCommitsCommand, restricted by "-b branch"; a null branch
     * fails fast here, not at execution.
     */
    public static HgCommandBuilder createListBranchCommitsCommand(String currentIndexed, String branch)
    {
        if(branch == null)
            throw new NullPointerException("branch cannot be null");
        return new HgCommandBuilder("log").branch(branch).startRev(currentIndexed != null ? currentIndexed : "0").template("{rev}\\t{node}\\t{parents}\\n");
    }

    /**
     * Produces [--config, ui.verbose=false, cat, -r, changeSetId, path].
     */
    public static HgCommandBuilder createContentCommand(String path, String changeSetId)
    {
        HgCommandBuilder builder = new HgCommandBuilder("cat");
        builder.rev(changeSetId).path(path);
        return builder;
    }

    private HgCommandBuilder path(String path)
    {
        this.path = path;
        return this;
    }

    /**
     * Yields [..., annotate, -r, rev, -c, -f, -l, path], so each output line carries hash, file
     * name and line number.
     */
    public static HgCommandBuilder createBlameCommand(RevInfoKey revInfoKey)
    {
        HgCommandBuilder builder = new HgCommandBuilder("annotate");
        builder.path(revInfoKey.getPath().getPath())
                .rev(revInfoKey.getRev())
                .listCommitHash(true)
                .listFileName(true)
                .listLineNumber(true);
        return builder;
    }

    /**
     * "-r tip" with template "{node}" prints only the tip's node id, which HgContext.getTip reads
     * as its first output line.
     */
    public static HgCommandBuilder createLogTipCommand()
    {
        HgCommandBuilder builder = new HgCommandBuilder("log");
        builder.rev("tip");
        builder.template("{node}");
        return builder;
    }

    private HgCommandBuilder listCommitHash(boolean enabled)
    {
        listCommitHash = enabled;
        return this;
    }

    private HgCommandBuilder listFileName(boolean enabled)
    {
        listFileName = enabled;
        return this;
    }

    private HgCommandBuilder listLineNumber(boolean enabled)
    {
        listLineNumber = enabled;
        return this;
    }

    /**
     * builds the ssh command arguments, if an ssh path is given
     */
    private static List<String> getAuthCommand(String spaceEscapedSshPath)
    {
        // Returns an empty list for a null or empty path, so callers can add the result without a
        // check.
        List<String> commands = new ArrayList<String>();
        if (!StringUtil.nullOrEmpty(spaceEscapedSshPath))
        {
            commands.add("-e");
            commands.add(spaceEscapedSshPath);
        }
        return commands;
    }

    /**
     * Full clone with no revision limit; --noupdate keeps the working copy unpopulated.
     */
    public static HgCommandBuilder createCloneCommand(String remoteLocation, String name)
    {
        return createCloneCommandInner(remoteLocation, name);
    }

    /**
     * Clones the given remote repository up to revision 0 into the given directory, without updating the working copy.
     *
     * @param dir the dir into which the repository is cloned
     * @return the HgCommandBuilder
     */
    public static HgCommandBuilder createTestCloneCommand(String remoteLocation, File dir)
    {
        // Limiting to revision "0" keeps the clone small while still checking that the remote can
        // be reached and read.
        return createCloneCommandInner(remoteLocation, dir.getAbsolutePath(), "0");
    }

    private static HgCommandBuilder createCloneCommandInner(String remoteLocation, String destination)
    {
        return createCloneCommandInner(remoteLocation, destination, null);
    }

    private static HgCommandBuilder createCloneCommandInner(String remoteLocation, String destination, String rev)
    {
        // The subcommand and --noupdate travel together as the command array, so they come before
        // "-r" and the positional arguments.
        String[] baseCommand;
        List<String> commands = new ArrayList<String>();
        commands.add("clone");
        commands.add("--noupdate");
        baseCommand = commands.toArray(new String[commands.size()]);

        HgCommandBuilder builder = new HgCommandBuilder(baseCommand);
        builder.source(remoteLocation).destination(destination);
        if(rev != null)
           builder.rev(rev);
        return builder;
    }

    private HgCommandBuilder destination(String destination)
    {
        this.destination = destination;
        return this;
    }

    private HgCommandBuilder source(String source)
    {
        this.source = source;
        return this;
    }

    private HgCommandBuilder includeMergeInfo(boolean enabled)
    {
        includeMergeInfo = enabled;
        return this;
    }

    private HgCommandBuilder includeClosedBranches(boolean includeClosedBranches)
    {
        this.includeClosedBranches = includeClosedBranches;
        return this;
    }

    /**
     * Resolves the script against AppConfig's home on first use, e.g.
     * <home>/python/hg/hgfelog/hgfelog.py, and returns the cached value afterwards.
     */
    protected static String getFeLogScriptPath()
    {
        if (feLogScriptPath == null)
        {
            feLogScriptPath = new File(AppConfig.getAppHome().getAbsolutePath(), PYTHON_HG_HGFELOG + "/hgfelog.py").getAbsolutePath();
        }
        return feLogScriptPath;
    }

    /**
     * Loads the felog extension and yields [--config, extensions.felog=<script>, --config,
     * ui.verbose=false, felog, commit, -p, -m].
     */
    public static HgCommandBuilder createFeLogCommand(String commit)
    {
        return new HgCommandBuilder("felog", commit)
                .extension("felog", getFeLogScriptPath())
                .patch(true)
                .includeMergeInfo(true);
    }

    public static HgCommandBuilder createPullCommand(String remoteLocation)
    {
        return new HgCommandBuilder("pull").source(remoteLocation);
    }

    public static HgCommandBuilder createListTagsCommand()
    {
        return new HgCommandBuilder("tags");
    }

    public static HgCommandBuilder createListFileRevsCommand(String forCommitRev)
    {
        // Uses the same extension script as felog, but verbose, so "-v" replaces the
        // ui.verbose=false config.
        return new HgCommandBuilder("feparents", forCommitRev).verbose(true).extension("felog", getFeLogScriptPath());
    }

    public static HgCommandBuilder createListBranchesCommand()
    {
        // "-c" is appended last, after any other options.
        return new HgCommandBuilder("branches").includeClosedBranches(true);
    }

    public static HgCommandBuilder createInitCommand()
    {
        return new HgCommandBuilder("init");
    }
}
