/*
 * Builds manifests for a change set and walks the file revisions in it by running a Mercurial
 * command through HgContext and parsing each output line. load wraps the stored change set in a
 * Manifest that calls back into this DAO for its contents. visitRevisions streams the command
 * output, turns each matching line into a path and hash, loads the indexed revision and passes it
 * to the visitor.
 */
package com.atlassian.fisheye.hg.client;

import com.atlassian.fisheye.Visitor;
import com.atlassian.fisheye.db.ManifestDAO;
import com.atlassian.fisheye.dvcs.handler.DvcsProcessException;
import com.atlassian.fisheye.hg.db.HgChangeSet;
import com.atlassian.fisheye.hg.db.HgChangeSetDAO;
import com.atlassian.fisheye.hg.db.HgRevInfo;
import com.atlassian.fisheye.hg.db.HgRevInfoDAO;
import com.atlassian.utils.process.LineOutputHandler;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.Manifest;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation of ManifestDAO for retrieving Manifest from Mercurial repositories using HgClient.
 */
public class HgClientManifestDAO implements ManifestDAO<HgRevInfo>
{
	/**
	 * Expects "<number>:<40-hex hash> <path>"; group 1 is unused, and because matches() must cover
	 * the whole line, the lazy path group still takes the rest, so "3:<hash> a b.txt" gives path
	 * "a b.txt".
	 */
	static final Pattern FEPARENTS_PATTERN = Pattern.compile("(\\d+):([0-9a-fA-F]{40}) (.+?)");

	private HgContext hgContext;
	private HgRevInfoDAO fileRevDAO;
	private HgChangeSetDAO changeSetDAO;

	public HgClientManifestDAO(HgContext context, HgRevInfoDAO fileRevDAO, HgChangeSetDAO csDAO)
	{
		hgContext = context;
		changeSetDAO = csDAO;
		this.fileRevDAO = fileRevDAO;
	}

	public Manifest<HgRevInfo> load(String csid) throws DbException
	{
		HgChangeSet cs = changeSetDAO.load(csid);
		return new Manifest<HgRevInfo>(cs, this);
	}

	public void visitRevisions(final String csid, final Visitor<HgRevInfo> visitor) throws DbException
	{
		try
		{
			hgContext.executeCommand(HgCommandBuilder.createListFileRevsCommand(csid), new LineOutputHandler(hgContext.getScmConfig().getEncoding())
			{
				protected void processLine(int lineNum, String line)
				{
					Matcher matcher = FEPARENTS_PATTERN.matcher(line);
					if (matcher.matches())
					{
						Path path = new Path(matcher.group(3));
						// might be excluded from the index, so make sure we know of this file.
						if (hgContext.isPathInRepo(path))
						{
							// The lookup is keyed by path and the file hash, not by the change set
							// id.
							HgRevInfo fileRev = fileRevDAO.loadLazy(new RevInfoKey(path, matcher.group(2)));
							if (fileRev != null)
							{
								visitor.visit(fileRev);
							}
							else
							{
								Logs.APP_LOG.warn("While resolving manifest " + csid + ".Cannot find file revision in index: path = " + path + ", revision = " + matcher.group(2));
							}
						}
					}
					else
					{
						// A line that does not parse is logged and skipped, and the visit goes on.
						Logs.APP_LOG.warn("Cannot parse output line [" + line + "]");
					}
				}
			});
		}
		catch (DvcsProcessException e)
		{
			// Failures of the command are rethrown as DbException, the only checked exception this
			// method declares.
			throw new DbException(e);
		}
	}
}
