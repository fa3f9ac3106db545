package com.evbevex.fisheye.search.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.fisheye.Path;

import java.io.StringReader;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import antlr.RecognitionException;
import antlr.TokenStreamException;
import org.junit.Test;

/**
 * Parsing of the query language (job: parse query-language).
 */
public class QueryLangParserTest {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private static FishQuery parse(String ql) throws RecognitionException, TokenStreamException {
        QueryLangLexer lexer = new QueryLangLexer(new StringReader(ql));
        lexer.timezone = UTC;
        return new QueryLangParser(lexer).query();
    }

    @Test
    public void fullQueryIsParsedAndWrittenBack() throws Exception {
        FishQuery q = parse("select revisions from dir /trunk where author = matt and path like \"**/*.java\""
                + " or comment matches \"fix bug\" order by date desc group by changeset"
                + " return csid, count(revisions) as n limit 5, 10");
        assertEquals(new Path("/trunk"), q.getFromPath());
        assertEquals(FishQuery.ORDER_BY_DIR.DESCENDING, q.getOrderByDirection());
        assertEquals(FishQuery.GROUP_BY.CHANGESET, q.getGroupByType());
        assertEquals(Integer.valueOf(5), q.getLimitOffset());
        assertEquals(Integer.valueOf(10), q.getLimitDuration());
        assertEquals("n", q.getReturnClause().getField(1).getColumnName());
        // "or" binds looser than "and"
        assertEquals("((author in (\"matt\") and path like \"**/*.java\") or comment matches \"fix bug\")",
                q.getWhereClause().toString());
        // the written query reads back to an equal query, limit aside
        FishQuery again = parse(q.makeQueryString());
        assertEquals(q.getWhereClause(), again.getWhereClause());
        assertEquals(q.getReturnClause().getField(1).getColumnName(), again.getReturnClause().getField(1).getColumnName());
    }

    @Test
    public void datesAreReadInTheLexersZone() throws Exception {
        FishQuery q = parse("select revisions where date in [2008-01-31, 2008-02-01T10:15:30)");
        DateRangeClause range = (DateRangeClause) ((BoolClause) ((BoolClause) q.getWhereClause()).getSubClauses().next()).getSubClauses().next();
        Calendar cal = new GregorianCalendar(UTC);
        cal.clear();
        cal.set(2008, Calendar.JANUARY, 31);
        assertEquals(Long.valueOf(cal.getTimeInMillis()), range.getMinDate());
        cal.set(2008, Calendar.FEBRUARY, 1, 10, 15, 30);
        assertEquals(Long.valueOf(cal.getTimeInMillis()), range.getMaxDate());
        assertTrue(range.isMinInclusive());
        assertTrue(!range.isMaxInclusive());
    }

    @Test
    public void relativeDatesCountBackFromNow() throws Exception {
        QueryLangLexer lexer = new QueryLangLexer(new StringReader("3 days ago"));
        lexer.timezone = UTC;
        lexer.now = 10L * 24 * 60 * 60 * 1000;
        QueryLangLexer.DateToken t = (QueryLangLexer.DateToken) lexer.nextToken();
        assertEquals(7L * 24 * 60 * 60 * 1000, t.date);
    }

    @Test
    public void reviewedMeansInOrBeforeAClosedReview() throws Exception {
        FishQuery q = parse("select revisions where reviewed");
        ReviewClause rc = (ReviewClause) ((BoolClause) ((BoolClause) q.getWhereClause()).getSubClauses().next()).getSubClauses().next();
        assertTrue(rc.isIn() && rc.isBefore());
        assertNull(rc.getPermaid());
        assertEquals(EnumSet.of(StateManager.MetaState.CLOSED), rc.getMetaStates());
    }

    @Test(expected = RecognitionException.class)
    public void negativeLimitIsRejected() throws Exception {
        parse("select revisions limit -1");
    }

    @Test(expected = RecognitionException.class)
    public void tokensAfterTheQueryAreRejected() throws Exception {
        parse("select revisions where is head extra");
    }
}
