package com.atlassian.fisheye.quicknav;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.RepositoryEngine;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.function.CustomScoreQuery;
import org.apache.lucene.search.function.IntFieldSource;
import org.apache.lucene.search.function.ValueSourceQuery;

/**
 * Builds the query for path documents of the quick-nav index.
 */
final class PathQueryBuilder
{
	private PathQueryBuilder()
	{
	}

	/**
	 * The text is split at "/": its last part must begin the name of the file or directory, and
	 * each earlier part must begin the name of a directory above it. Text in lower case matches
	 * any case (see {@link PathComponentRepresentation}). Paths changed more recently score
	 * higher.
	 *
	 * @param repositoryEngine the repository to search, or null for all
	 * @return a query matching nothing when the text holds no path component
	 */
	static Query build(final RepositoryEngine repositoryEngine, final String query)
	{
		final Path path = new Path(query);
		final int numComponents = path.getNumComponents();
		final BooleanQuery pathQuery = new BooleanQuery();
		if (numComponents == 0)
			return pathQuery;

		for (int i = 0; i < numComponents; i++)
		{
			final DocumentField field = i == numComponents - 1 ? DocumentField.FINAL_PATH_COMPONENT : DocumentField.NON_FINAL_PHYSICAL_PATH_COMPONENTS;
			pathQuery.add(new PrefixQuery(field.termFromText(path.getComponent(i))), BooleanClause.Occur.MUST);
		}
		if (repositoryEngine != null)
			pathQuery.add(new TermQuery(DocumentField.REPOSITORY.termFromText(repositoryEngine.getName())), BooleanClause.Occur.MUST);

		// The score is multiplied by the hour of the last change.
		return new CustomScoreQuery(pathQuery, new ValueSourceQuery(new IntFieldSource(DocumentField.HOUR_OF_LAST_MODIFICATION.getName())));
	}
}
