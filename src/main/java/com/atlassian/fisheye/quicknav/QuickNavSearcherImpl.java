/*
 * Builds the grouped quick-navigation result list for one query. search trims the query and asks
 * each injected QuickNavMatchSource for matches. When the instance is configured as FishEye, it
 * also looks the query up as a changeset id and runs a path search over the cross-repository
 * Lucene index. Every match is filed by addMatches into one map keyed by match type. File and
 * directory matches are then regrouped per repository, sections are sorted by type, a heading is
 * inserted before each section, and a final section carries the cross-repository and full-search
 * links; an empty query returns an empty list without consulting any source.
 */
package com.atlassian.fisheye.quicknav;

import com.atlassian.fisheye.StoppableVisitor;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.fisheye.web.NavBuilder;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.util.FishEyeURLEncoder;
import com.google.common.collect.TreeMultimap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("quickNavSearcher")
public final class QuickNavSearcherImpl implements QuickNavSearcher
{
	/**
	 * Caps how many path matches searchPaths builds. It is checked before each scored document,
	 * and a document with several logical paths adds one match per path, so the total can go
	 * slightly past 20.
	 */
	private static final int MAXIMUM_HITS = 20;

	/**
	 * Orders result sections by the enum order of the type of each section's first element. An
	 * empty set sorts before a non-empty one because the size difference is negative, and two
	 * empty sets compare equal.
	 */
	private static final Comparator<Set<QuickNavMatch>> RESULT_TYPE_COMPARATOR = new Comparator<Set<QuickNavMatch>>()
	{
		@Override
		public int compare(Set<QuickNavMatch> o1, Set<QuickNavMatch> o2)
		{
			if (o1.isEmpty() || o2.isEmpty())
			{
				return o1.size() - o2.size();
			}

			// Only the first element is inspected, so a per-repository section that holds both
			// FILE and DIRECTORY matches sorts by whichever of them comes first in its own
			// ordering.
			QuickNavMatch firstMatch = o1.iterator().next();
			QuickNavMatch secondMatch = o2.iterator().next();

			return firstMatch.getType().compareTo(secondMatch.getType());
		}
	};

	private final RootConfig rootConfig;
	private final Collection<QuickNavMatchSource> sources;
	private final CrossRepLuceneIndex crossRepLuceneIndex;
	private final UserManager userManager;
	private final TxTemplate txTemplate;
	private final RepositoryManager repositoryManager;

	@Autowired
	public QuickNavSearcherImpl(RootConfig rootConfig,
								Collection<QuickNavMatchSource> sources,
								CrossRepLuceneIndex crossRepLuceneIndex,
								UserManager userManager,
								TxTemplate txTemplate,
								RepositoryManager repositoryManager)
	{
		this.rootConfig = rootConfig;
		this.sources = sources;
		this.crossRepLuceneIndex = crossRepLuceneIndex;
		this.userManager = userManager;
		this.txTemplate = txTemplate;
		this.repositoryManager = repositoryManager;
	}

	@Override
	public final List<Set<QuickNavMatch>> search(RepositoryEngine repositoryEngine, String query) throws DbException, IOException
	{
		query = StringUtil.trim(query);

		/*
		 * This map groups the results by their type so that all results of the
		 * same type will be clustered together with a heading displayed first.
		 */
		Map<QuickNavMatchType, Set<QuickNavMatch>> results = new EnumMap<QuickNavMatchType, Set<QuickNavMatch>>(QuickNavMatchType.class);

		if (!StringUtils.isEmpty(query))
		{
			for (QuickNavMatchSource s : sources)
			{
				try
				{
					// A source may return null or an empty list; addMatches ignores both and files
					// a non-empty list under the type of its first element.
					final List<QuickNavMatch> matches = s.search(repositoryEngine, query);
					addMatches(matches, results);
				}
				catch (Throwable t)
				{
					// If an exception is thrown by one source, we carry on with the other ones
					Logs.APP_LOG.error("QuickNavMatchSource threw exception for query [" + query + "] in " + s.getClass().getSimpleName(), t);
				}
			}

			// Changeset and path lookups run only on FishEye; the same flag later decides whether
			// the quick-search link is added.
			final boolean hasFishEye = rootConfig.isFishEye();
			if (hasFishEye)
			{
				searchChangeSets(repositoryEngine, query, results);
				searchPaths(repositoryEngine, query, results);
			}

			final List<Set<QuickNavMatch>> resultLists = new ArrayList<Set<QuickNavMatch>>();

			// TreeMultimap keeps repository names sorted and each repository's matches in their
			// natural ordering, so file and directory hits become one section per repository
			// instead of one per type.
			final TreeMultimap<String, QuickNavMatch> multimap = TreeMultimap.create();
			for (Map.Entry<QuickNavMatchType, Set<QuickNavMatch>> resultsEntry : results.entrySet())
			{
				if (resultsEntry.getKey().equals(QuickNavMatchType.FILE) || resultsEntry.getKey().equals(QuickNavMatchType.DIRECTORY))
				{
					final Set<QuickNavMatch> result = resultsEntry.getValue();
					for (QuickNavMatch quickNavMatch : result)
					{
						multimap.put(quickNavMatch.getRepositoryName(), quickNavMatch);
					}
				}
				else
				{
					// Copying into a TreeSet replaces the HashSet's unspecified iteration order
					// with the matches' natural ordering.
					final Set<QuickNavMatch> s = new TreeSet<QuickNavMatch>();
					s.addAll(resultsEntry.getValue());
					resultLists.add(s);
				}
			}

			for (String repoName : multimap.keySet())
			{
				Set<QuickNavMatch> set = multimap.get(repoName);
				resultLists.add(set);
			}

			// Collections.sort is stable, so sections that compare equal, such as several
			// repository sections, keep the order in which they were added.
			Collections.sort(resultLists, RESULT_TYPE_COMPARATOR);

			// add(i++, heading) inserts the heading at i and moves i onto the section it precedes,
			// and the loop's own i++ then skips past that section. For example, with [A, B]: the
			// heading for A goes to index 0, the loop resumes at index 2 (B), B's heading goes to
			// 2, and the loop stops at size 4. Types with no case get no heading.
			for (int i = 0; i < resultLists.size(); i++)
			{
				final Set<QuickNavMatch> r = resultLists.get(i);
				// No section is empty here: a map entry is created only for a non-empty list, and
				// each multimap key has at least one value.
				QuickNavMatch match = r.iterator().next();
				final QuickNavMatchType type = match.getType();
				switch (type)
				{
					case REVIEWID:
						resultLists.add(i++, makeHeadingSection("Reviews"));
						break;
					case CHANGESET:
						resultLists.add(i++, makeHeadingSection("Changesets"));
						break;
					case DIRECTORY:
					case FILE:
						// Every match in this section shares a repository name, because the
						// sections were grouped by it.
						resultLists.add(i++, makeRepoHeadingSection(match.getRepositoryName()));
						break;
					case PROJECT:
						resultLists.add(i++, makeHeadingSection("Projects"));
						break;
					case REPOSITORY:
						resultLists.add(i++, makeHeadingSection("Repositories"));
						break;
					case USER:
						resultLists.add(i++, makeHeadingSection("People"));
						break;
				}
			}

			final Set<QuickNavMatch> extraActions = new LinkedHashSet<QuickNavMatch>();

			// Added only when no source and no lookup produced any match; it still precedes the
			// extra-action section.
			if (resultLists.isEmpty())
			{
				resultLists.add(Collections.singleton(makeNoResultsFoundSection()));
			}
			// Extra action links are added as the last section of the results
			if (repositoryEngine != null)
			{
				// A search scoped to one repository offers a link to widen it to all repositories.
				extraActions.add(makeCrossRepoSearchLink());
			}

			if (hasFishEye)
			{
				// With a null engine, the URL has no repository segment and starts "qsearch/?q=".
				extraActions.add(makeQuickSearchLink(repositoryEngine, query));
			}

			// This section is appended even when it is empty, which happens when there is no
			// engine and the instance is not FishEye.
			resultLists.add(extraActions);

			return resultLists;
		}
		else
		{
			return Collections.emptyList();
		}
	}

	/**
	 * The whole list is filed under the type of its first element. Lists whose type requires
	 * FishEye are dropped when FishEye is not configured. Entries are HashSets, so a match equal
	 * to one already held is not added twice.
	 */
	private void addMatches(List<QuickNavMatch> matches, Map<QuickNavMatchType, Set<QuickNavMatch>> results)
	{
		if ((matches != null) && (!matches.isEmpty()))
		{
			final QuickNavMatchType type = matches.get(0).getType();
			if (rootConfig.isFishEye() || !type.isRequiresFishEye())
			{
				Set<QuickNavMatch> result = results.get(type);
				if (result == null)
				{
					result = new HashSet<QuickNavMatch>();
					results.put(matches.get(0).getType(), result);
				}
				result.addAll(matches);
			}
		}
	}

	private void searchChangeSets(RepositoryEngine repositoryEngine, String query,
			final Map<QuickNavMatchType, Set<QuickNavMatch>> results) throws DbException
	{
		// With no engine, every accessible repository is tried in turn. Repositories that are not
		// running, or whose engine cannot be acquired, are skipped, and a DbException is logged
		// per repository so the rest are still searched. The visitor returns true on every path.
		if (repositoryEngine == null)
		{
			repositoryManager.visitAccessibleRepositories(new StoppableVisitor<RepositoryHandle>()
			{
				@Override
				public final boolean visit(RepositoryHandle repository)
				{
					if (repository.isRunning())
					{
						RepositoryEngine engine;
						try
						{
							engine = repository.acquireEngine();
						}
						catch (RepositoryHandle.StateException ignore)
						{
							return true;
						}

						try
						{
							addChangesetMatches(engine, query, results);
						}
						catch (DbException exception)
						{
							Logs.APP_LOG.error("Failed to retrieve changesets from " + repository.getName(), exception);
						}
					}
					return true;
				}
			});
		}
		else
		{
			addChangesetMatches(repositoryEngine, query, results);
		}
	}

	private void addChangesetMatches(RepositoryEngine repositoryEngine, String query, Map<QuickNavMatchType, Set<QuickNavMatch>> results)
			throws DbException
	{
		// The trimmed query is used directly as a changeset id, so each repository yields at most
		// one changeset match.
		final ChangeSet changeSet = repositoryEngine.getRevisionCache().getChangeSet(query);
		if (changeSet != null)
		{
			// The label is the display id followed by the commit comment in parentheses, and the
			// link comes from NavBuilder.changeset.
			addMatches(Collections.singletonList(QuickNavMatchPojo.make(changeSet.getDisplayId() + " (" + changeSet.getComment() + ")",
					NavBuilder.changeset(repositoryEngine.getName(), changeSet.getId()),
					QuickNavMatchType.CHANGESET, null, repositoryEngine.getName()))
					, results
			);
		}
	}

	private void searchPaths(final RepositoryEngine repositoryEngine, final String query,
			final Map<QuickNavMatchType, Set<QuickNavMatch>> results) throws IOException, DbException
	{
		// The principal is read once, before the index callback, and is used to check repository
		// access for each hit.
		final Principal principal = txTemplate.getEffectivePrincipal();
		final List<QuickNavMatch> matches = new ArrayList<QuickNavMatch>();

		addMatches(crossRepLuceneIndex.getConnection().withIndexSearcher(CrossRepLuceneIndexes.QUICKNAV, new LuceneConnection.IndexSearcherAction<List<QuickNavMatch>>()
		{
			@Override
			public final List<QuickNavMatch> perform(IndexSearcher indexSearcher) throws IOException, DbException
			{
				int count = 0;
				final int maxSearch = 100;
				// At most 100 documents are fetched; the loop stops once MAXIMUM_HITS matches have
				// been built.
				for (ScoreDoc scoreDoc : indexSearcher.search(PathQueryBuilder.build(repositoryEngine, query), maxSearch).scoreDocs)
				{
					if (count >= MAXIMUM_HITS)
					{
						break;
					}

					final Document document = indexSearcher.doc(scoreDoc.doc);

					final String[] types = DocumentField.TYPE.textsFromDocument(document);
					// A document missing its type, physical path or repository field is skipped,
					// and only the first value of each field is used.
					if (types.length > 0)
					{
						final QuickNavMatchType type = QuickNavMatchType.forMnemonic(types[0]);

						final String[] paths = DocumentField.LAST_COMMITTED_PHYSICAL_PATH.textsFromDocument(document);
						if (paths.length > 0)
						{
							final String lastCommittedPhysicalPath = paths[0];

							final String[] repositories = DocumentField.REPOSITORY.textsFromDocument(document);
							if (repositories.length > 0)
							{
								final String repository = repositories[0];
								final RepositoryHandle repositoryHandle = repositoryManager.getRepository(repository);
								// Hits in repositories that are unknown, stopped or inaccessible
								// to the principal are dropped without advancing count, so they do
								// not use up the cap.
								if (repositoryHandle != null && repositoryHandle.isRunning() && userManager.hasPermissionToAccess(principal, repositoryHandle))
								{
									for (String logicalPathString : DocumentField.LOGICAL_PATH.textsFromDocument(document))
									{
										final Path logicalPath = new Path(logicalPathString);
										// One match is built per logical path, each labelled by
										// name and parent, but every link points at the last
										// committed physical path. count supplies the sequence
										// number.
										matches.add(QuickNavMatchPojo.make(logicalPath.getName() + " (" + logicalPath.getParent() + ")", "browse/" + FishEyeURLEncoder.uriEncode(repository) + "/" + new Path(lastCommittedPhysicalPath).getAsUrl(), type, lastCommittedPhysicalPath, count++, repository));
									}
								}
							}
						}
					}
				}
				return matches;
			}
		}), results);
	}

	private QuickNavMatch makeCrossRepoSearchLink()
	{
		final String text = "Expand search across repositories";
		return QuickNavMatchPojo.make(text, null, QuickNavMatchType.REDOLINK, text, null);
	}

	private QuickNavMatch makeNoResultsFoundSection()
	{
		final String text = "No Results Found";
		return QuickNavMatchPojo.make(text, null, QuickNavMatchType.NO_RESULTS, text, null);
	}

	/**
	 * For example, an engine plus a query yields "qsearch/" followed by the encoded repository
	 * name, then "?q=" and the encoded query.
	 */
	private QuickNavMatch makeQuickSearchLink(RepositoryEngine repositoryEngine, String query)
	{
		StringBuilder url = new StringBuilder("qsearch/");

		if (repositoryEngine != null)
		{
			url.append(FishEyeURLEncoder.uriEncode(repositoryEngine.getName()));
		}

		url.append("?q=").append(FishEyeURLEncoder.uriEncode(query));

		return QuickNavMatchPojo.make("Search for '" + query + "'", url.toString(), QuickNavMatchType.SEARCH, null, null);
	}

	private Set<QuickNavMatch> makeRepoHeadingSection(String repositoryHeading)
	{
		return makeHeadingSection("Repository " + repositoryHeading);
	}

	/**
	 * Wrapping the heading in a one-element set lets it sit in the result list as a section of its
	 * own.
	 */
	private Set<QuickNavMatch> makeHeadingSection(String name)
	{
		return Collections.singleton(QuickNavMatchPojo.make(name, null, QuickNavMatchType.HEADING, name, null));
	}
}
