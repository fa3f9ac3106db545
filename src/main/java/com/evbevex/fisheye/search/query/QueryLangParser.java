/*
 * Parses a revision search query, already split into tokens by a lexer, into a FishQuery object
 * graph by recursive descent with two tokens of lookahead. query() is the entry point: it reads
 * the fixed "select revisions" head, then the optional from, where, order by, group by, return and
 * limit sections in that fixed order, and then demands end of input. Each rule peeks with LA/LT,
 * consumes tokens with match(), and returns a built Clause, ReturnClause.Field or plain value,
 * which its caller attaches to the query it is building. Token type numbers index into
 * _tokenNames, which gives each number its keyword or token name. An unexpected token raises
 * NoViableAltException.
 */
package com.evbevex.fisheye.search.query;

import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;

import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.fisheye.Path;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Recursive-descent parser over the lexer's token stream; the numeric token types in each switch
 * are positions in _tokenNames, so 4 is "select", 21 is WORD and 22 is COMMA.
 */
public class QueryLangParser extends LLkParser
       implements QueryLangParserTokenTypes
 {

      /**
       * Turns a limit number token into an int, reporting both non-numeric text and negative
       * values as a RecognitionException that carries errMsg. Text beyond int range also fails
       * parseInt, so it gets the same message. Zero passes the check, so "limit 0" yields a
       * duration of 0.
       */
      private int word2PositiveInt(Token t, String errMsg) throws RecognitionException {
          try {
              int i = Integer.parseInt(t.getText());
              if (i < 0)
                  throw new RecognitionException(errMsg);
              return i;
          } catch (NumberFormatException e) {
              throw new RecognitionException(errMsg);
          }
      }
/**
 * k is the number of lookahead tokens that LA and LT may inspect; setting tokenNames lets the base
 * parser name tokens in its error messages.
 */
protected QueryLangParser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  tokenNames = _tokenNames;
}

/**
 * The public constructors fix lookahead at 2, which clause() and the limit section rely on when
 * they test LA(2).
 */
public QueryLangParser(TokenBuffer tokenBuf) {
  this(tokenBuf,2);
}

protected QueryLangParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
}

public QueryLangParser(TokenStream lexer) {
  this(lexer,2);
}

/**
 * Shares input state with another parser and also uses two tokens of lookahead.
 */
public QueryLangParser(ParserSharedInputState state) {
  super(state,2);
  tokenNames = _tokenNames;
}

	/**
	 * Example: "select revisions from dir /src where author = x order by date desc limit 5" sets
	 * the from path, a where clause of an OrClause holding one AndClause with an AuthorsClause,
	 * date ordering descending, and offset 0 with duration 5.
	 */
	public final FishQuery  query() throws RecognitionException, TokenStreamException {
		FishQuery qb;
		
		Token  d = null;
		Token  o = null;
		Token  d2 = null;
		Token  d3 = null;
		Token  o2 = null;
		
		Clause  whereClause = null;
		ReturnClause rt = null;
		String s = null;
		qb = new FishQuery();
		
		
		// Every query must begin with "select revisions"; if it does not, match throws and nothing
		// else is parsed.
		match(4);
		match(5);
		{
		// Optional "from dir|directory <word>" section. The empty alternative lists every token
		// that may start a later section or end the input, so the section can be left out, but any
		// other token is rejected.
		switch ( LA(1)) {
		case 6:
		{
			match(6);
			{
			switch ( LA(1)) {
			case 7:
			{
				match(7);
				break;
			}
			case 8:
			{
				match(8);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			// The word may be a bare WORD, a DATE token's text or a quoted string literal; it
			// becomes the query's from path.
			s=word();
			qb.setFromPath(new Path(s));
			break;
		}
		case 1:
		case 9:
		case 10:
		case 15:
		case 20:
		case 24:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		// Optional "where" section; clauses() consumes the whole boolean expression and stops at
		// the first token that is not "or", "and" or a comma.
		switch ( LA(1)) {
		case 9:
		{
			match(9);
			whereClause=clauses();
			qb.setWhereClause(whereClause);
			break;
		}
		case 1:
		case 10:
		case 15:
		case 20:
		case 24:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		// Optional "order by date" section; date is the only ordering. The direction keyword is
		// optional, and when it is absent no direction is set on the query.
		switch ( LA(1)) {
		case 10:
		{
			match(10);
			match(11);
			match(12);
			qb.setOrderBy(FishQuery.ORDER_BY_TYPE.DATE);
			{
			switch ( LA(1)) {
			case 13:
			{
				match(13);
				qb.setOrderByDirection(FishQuery.ORDER_BY_DIR.ASCENDING);
				break;
			}
			case 14:
			{
				match(14);
				qb.setOrderByDirection(FishQuery.ORDER_BY_DIR.DESCENDING);
				break;
			}
			case 1:
			case 15:
			case 20:
			case 24:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		case 1:
		case 15:
		case 20:
		case 24:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		// Optional "group by" section; each of the three groupings has two keywords:
		// dir/directory, file/path and changeset/csid.
		switch ( LA(1)) {
		case 15:
		{
			match(15);
			match(11);
			{
			switch ( LA(1)) {
			case 7:
			{
				match(7);
				qb.setGroupBy(FishQuery.GROUP_BY.DIRECTORY);
				break;
			}
			case 8:
			{
				match(8);
				qb.setGroupBy(FishQuery.GROUP_BY.DIRECTORY);
				break;
			}
			case 16:
			{
				match(16);
				qb.setGroupBy(FishQuery.GROUP_BY.FILE);
				break;
			}
			case 17:
			{
				match(17);
				qb.setGroupBy(FishQuery.GROUP_BY.FILE);
				break;
			}
			case 18:
			{
				match(18);
				qb.setGroupBy(FishQuery.GROUP_BY.CHANGESET);
				break;
			}
			case 19:
			{
				match(19);
				qb.setGroupBy(FishQuery.GROUP_BY.CHANGESET);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		case 1:
		case 20:
		case 24:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		// Optional return section, recognised by its leading "return" keyword, which
		// returnClause() matches itself.
		switch ( LA(1)) {
		case 24:
		{
			rt=returnClause();
			qb.setReturnClause(rt);
			break;
		}
		case 1:
		case 20:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		// Optional limit section; because it is the last section, only end of input may follow
		// when it is absent.
		switch ( LA(1)) {
		case 20:
		{
			match(20);
			String durationErr = "limit duration must be a positive integer";
			String offsetErr = "limit offset must be a positive integer";
			int offset, duration;
			
			// accepted forms: "limit N", "limit offset, N" and "limit N offset M"
			if ((LA(1)==21) && (LA(2)==1)) {
				// Single number: lookahead sees WORD followed by end of input, so "limit 5" gives
				// offset 0 and duration 5. Because end of input is required here, nothing may
				// follow this form.
				d = LT(1);
				match(21);
				offset = 0;duration = word2PositiveInt(d, durationErr);
			}
			else if ((LA(1)==21) && (LA(2)==22)) {
				// "limit O, N" form: the first number is the offset, so "limit 10, 20" skips 10
				// and returns 20.
				o = LT(1);
				match(21);
				match(22);
				d2 = LT(1);
				match(21);
				// The offset is converted first, so when both numbers are bad the offset message
				// is the one reported.
				offset = word2PositiveInt(o, offsetErr);duration = word2PositiveInt(d2, durationErr);
			}
			else if ((LA(1)==21) && (LA(2)==23)) {
				// "limit N offset M" form: the number before "offset" is the duration, the reverse
				// of the comma form, so "limit 20 offset 10" gives the same result as "limit 10,
				// 20".
				d3 = LT(1);
				match(21);
				match(23);
				o2 = LT(1);
				match(21);
				// Here the duration is converted first, so when both numbers are bad the duration
				// message is the one reported.
				duration = word2PositiveInt(d3, durationErr);offset = word2PositiveInt(o2, offsetErr);
			}
			else {
				throw new NoViableAltException(LT(1), getFilename());
			}
			// Both variables are assigned on every branch that reaches here, because the final
			// else throws.
			qb.setLimit(offset, duration);
			break;
		}
		case 1:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		// Requiring end of input rejects trailing tokens that no section accepted.
		match(Token.EOF_TYPE);
		return qb;
	}
		
	/**
	 * Reads one word-like token. A WORD or DATE token yields its raw text, so a date written where
	 * a word is expected stays text and is not turned into a timestamp. A string literal yields
	 * the value that string() takes from the lexer's StringLiteralToken.
	 */
	protected final String  word() throws RecognitionException, TokenStreamException {
		String w;
		
		Token  c = null;
		Token  d = null;
		w = null;
		
		
		switch ( LA(1)) {
		case 21:
		{
			c = LT(1);
			match(21);
			w = c.getText();
			break;
		}
		case 90:
		{
			d = LT(1);
			match(90);
			w = d.getText();
			break;
		}
		case 91:
		{
			w=string();
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return w;
	}
	
	/**
	 * "or" has the lowest precedence: this builds one OrClause whose children are AND groups from
	 * clauses2(). Even a single condition is wrapped, so "a and b or c" gives Or(And(a, b),
	 * And(c)), and "a" alone gives Or(And(a)).
	 */
	public final Clause  clauses() throws RecognitionException, TokenStreamException {
		Clause ret;
		
		Clause c = null;
		OrClause r = null;
		ret = r = new OrClause();
		
		
		c=clauses2();
		r.addClause(c);
		{
		_loop166:
		do {
			// The loop ends at the first token other than "or" and leaves that token for the
			// caller, for example a closing parenthesis or the "order" keyword.
			if ((LA(1)==51)) {
				match(51);
				c=clauses2();
				r.addClause(c);
			}
			else {
				break _loop166;
			}
			
		} while (true);
		}
		return ret;
	}
	
	/**
	 * Reads "return" followed by one or more comma-separated fields, added to the ReturnClause in
	 * the order written.
	 */
	public final ReturnClause  returnClause() throws RecognitionException, TokenStreamException {
		ReturnClause ret;
		
		
		ret = new ReturnClause();
		ReturnClause.Field field;
		
		
		match(24);
		field=returnField();
		ret.addField(field);
		{
		_loop179:
		do {
			if ((LA(1)==22)) {
				match(22);
				field=returnField();
				ret.addField(field);
			}
			else {
				break _loop179;
			}
			
		} while (true);
		}
		return ret;
	}
	
	/**
	 * Dispatches on the first token to one of five field families, then applies an optional "as
	 * <word>" alias as the column name, as in "count(revisions) as n".
	 */
	public final ReturnClause.Field  returnField() throws RecognitionException, TokenStreamException {
		ReturnClause.Field rtn;
		
		String name = null; ReturnClause.Field field;
		
		// The token sets of the five families do not overlap, so one token of lookahead is enough
		// to pick the family.
		switch ( LA(1)) {
		case 34:
		case 35:
		case 36:
		{
			field=numericReturnField();
			break;
		}
		case 26:
		case 27:
		case 28:
		case 29:
		case 32:
		{
			field=aggregateField();
			break;
		}
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		{
			field=binaryReturnField();
			break;
		}
		case 7:
		case 12:
		case 17:
		case 19:
		case 42:
		case 43:
		case 44:
		{
			field=aggregableReturnField();
			break;
		}
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		{
			field=nonAggregableReturnField();
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		{
		// After a field, only "as", a comma, "limit" or end of input may follow, matching where
		// the return section sits in query().
		switch ( LA(1)) {
		case 25:
		{
			match(25);
			name=word();
			field.setColumnName(name);
			break;
		}
		case 1:
		case 20:
		case 22:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		rtn = field;
		return rtn;
	}
	
	/**
	 * Maps totalLines, linesAdded and linesRemoved to their field objects. aggregateField() also
	 * calls this for sum, average, max and min, so only these three fields can be aggregated
	 * numerically.
	 */
	public final ReturnClause.Field  numericReturnField() throws RecognitionException, TokenStreamException {
		ReturnClause.Field rtn;
		
		
		ReturnClause.Field field;
		
		
		switch ( LA(1)) {
		case 34:
		{
			match(34);
			field = new ReturnClause.TotalLinesField();
			break;
		}
		case 35:
		{
			match(35);
			field = new ReturnClause.LinesAddedField();
			break;
		}
		case 36:
		{
			match(36);
			field = new ReturnClause.LinesRemovedField();
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		rtn=field;
		return rtn;
	}
	
	/**
	 * Maps the five isX flags to boolean fields; count(...) reuses it to count the rows where a
	 * flag holds.
	 */
	public final ReturnClause.Field  binaryReturnField() throws RecognitionException, TokenStreamException {
		ReturnClause.Field rtn;
		
		
		ReturnClause.Field field;
		
		
		switch ( LA(1)) {
		case 37:
		{
			match(37);
			field = new ReturnClause.IsBinaryField();
			break;
		}
		case 38:
		{
			match(38);
			field = new ReturnClause.IsDeletedField();
			break;
		}
		case 39:
		{
			match(39);
			field = new ReturnClause.IsAddedField();
			break;
		}
		case 40:
		{
			match(40);
			field = new ReturnClause.IsMovedField();
			break;
		}
		case 41:
		{
			match(41);
			field = new ReturnClause.IsCopiedField();
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		rtn=field;
		return rtn;
	}
	
	/**
	 * Fields that can be counted distinctly: date, path, dir, csid, author, tags and reviews.
	 * count(distinct ...) accepts only these.
	 */
	public final ReturnClause.Field  aggregableReturnField() throws RecognitionException, TokenStreamException {
		ReturnClause.Field rtn;
		
		
		ReturnClause.Field field;
		
		
		switch ( LA(1)) {
		case 12:
		{
			match(12);
			field = new ReturnClause.DateField();
			break;
		}
		case 17:
		{
			match(17);
			field = new ReturnClause.PathField();
			break;
		}
		case 7:
		{
			match(7);
			field = new ReturnClause.DirField();
			break;
		}
		case 19:
		{
			match(19);
			field = new ReturnClause.ChangeSetField();
			break;
		}
		case 42:
		{
			match(42);
			field = new ReturnClause.AuthorField();
			break;
		}
		case 43:
		{
			match(43);
			field = new ReturnClause.TagsField();
			break;
		}
		case 44:
		{
			match(44);
			field = new ReturnClause.ReviewsField();
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		rtn=field;
		return rtn;
	}
	
	/**
	 * Fields with no aggregate form. "comment" and "changelog" both give a CommentField.
	 */
	public final ReturnClause.Field  nonAggregableReturnField() throws RecognitionException, TokenStreamException {
		ReturnClause.Field rtn;
		
		
		ReturnClause.Field field;
		
		
		switch ( LA(1)) {
		case 45:
		{
			match(45);
			field = new ReturnClause.RevisionField();
			break;
		}
		case 46:
		case 47:
		{
			{
			switch ( LA(1)) {
			case 46:
			{
				match(46);
				break;
			}
			case 47:
			{
				match(47);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			field = new ReturnClause.CommentField();
			break;
		}
		case 48:
		{
			match(48);
			field = new ReturnClause.ChangeSetCommentField();
			break;
		}
		case 49:
		{
			match(49);
			field = new ReturnClause.AncestorField();
			break;
		}
		case 50:
		{
			match(50);
			field = new ReturnClause.P4JobsFixedField();
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		rtn=field;
		return rtn;
	}
	
	/**
	 * Two shapes. Sum, average, max and min wrap a numeric field in parentheses, as in
	 * "max(linesAdded)". Count wraps a boolean field, the keyword "revisions", or "distinct" plus
	 * an aggregable field, as in "count(distinct author)".
	 */
	public final ReturnClause.AggregateField  aggregateField() throws RecognitionException, TokenStreamException {
		ReturnClause.AggregateField rtn;
		
		
		ReturnClause.AggregateField field;
		ReturnClause.Field returnField;
		
		
		switch ( LA(1)) {
		case 26:
		case 27:
		case 28:
		case 29:
		{
			{
			switch ( LA(1)) {
			case 26:
			{
				match(26);
				field = new ReturnClause.SumField();
				break;
			}
			case 27:
			{
				match(27);
				field = new ReturnClause.AverageField();
				break;
			}
			case 28:
			{
				match(28);
				field = new ReturnClause.MaxField();
				break;
			}
			case 29:
			{
				match(29);
				field = new ReturnClause.MinField();
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			// The function object already exists at this point and receives its numeric argument
			// once the contents of the parentheses are parsed.
			match(30);
			returnField=numericReturnField();
			field.setReturnField(returnField);
			match(31);
			break;
		}
		case 32:
		{
			match(32);
			match(30);
			{
			switch ( LA(1)) {
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			{
				returnField=binaryReturnField();
				field = new ReturnClause.CountBooleansField(returnField);
				break;
			}
			case 5:
			{
				match(5);
				field = new ReturnClause.CountRevisionsField();
				break;
			}
			case 33:
			{
				match(33);
				returnField=aggregableReturnField();
				field = new ReturnClause.CountDistinctField(returnField);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			match(31);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		rtn=field;
		return rtn;
	}
	
	/**
	 * Builds one AndClause from clauses separated by either a comma or "and", so "author = x, path
	 * like y" and "author = x and path like y" mean the same. This level binds tighter than "or".
	 */
	public final Clause  clauses2() throws RecognitionException, TokenStreamException {
		Clause ret;
		
		Clause c = null;
		AndClause r = null;
		ret = r = new AndClause();
		
		
		c=clause();
		r.addClause(c);
		{
		_loop170:
		do {
			// Only a comma or "and" continues the group; any other token ends it and control
			// returns to clauses().
			if ((LA(1)==22||LA(1)==52)) {
				{
				switch ( LA(1)) {
				case 22:
				{
					match(22);
					break;
				}
				case 52:
				{
					match(52);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				c=clause();
				r.addClause(c);
			}
			else {
				break _loop170;
			}
			
		} while (true);
		}
		return ret;
	}
	
	/**
	 * Chooses the condition type from the next token. A parenthesised group recurses into
	 * clauses(), which is how an "or" can be nested under "and" or "not".
	 */
	public final Clause  clause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		c = null;
		
		
		switch ( LA(1)) {
		case 53:
		{
			c=notClause();
			break;
		}
		case 17:
		{
			c=pathClause();
			break;
		}
		case 30:
		{
			match(30);
			c=clauses();
			match(31);
			break;
		}
		case 12:
		{
			c=dateClause();
			break;
		}
		case 42:
		{
			c=authorClause();
			break;
		}
		case 46:
		case 47:
		{
			c=commentClause();
			break;
		}
		case 68:
		{
			c=addedLineClause();
			break;
		}
		case 69:
		{
			c=removedLineClause();
			break;
		}
		case 67:
		{
			c=contentClause();
			break;
		}
		case 19:
		{
			c=csidClause();
			break;
		}
		case 71:
		case 72:
		case 73:
		case 74:
		{
			c=onBranchClause();
			break;
		}
		case 76:
		{
			c=taggedClause();
			break;
		}
		case 70:
		{
			c=p4JobIdClause();
			break;
		}
		case 84:
		{
			c=reviewedClause();
			break;
		}
		default:
			// the remaining alternatives need two tokens of lookahead
			if ((LA(1)==77||LA(1)==78||LA(1)==80) && (LA(2)==43||LA(2)==79)) {
				c=taggedRangeClause();
			}
			else if ((LA(1)==81) && (LA(2)==82)) {
				// "is" may be followed by "head", "deleted"/"dead" or "added", and each of these
				// selects a different clause.
				c=headClause();
			}
			else if ((LA(1)==81) && (LA(2)==73||LA(2)==83)) {
				c=deadClause();
			}
			else if ((LA(1)==81) && (LA(2)==72)) {
				c=addedClause();
			}
			else if ((LA(1)==58||LA(1)==80) && (LA(2)==51||LA(2)==85||LA(2)==86)) {
				c=reviewClause();
			}
			else {
				throw new NoViableAltException(LT(1), getFilename());
			}
		}
		return c;
	}
		
	/**
	 * "not" applies only to the single clause that follows, not to a whole and/or chain, so "not a
	 * and b" means (not a) and b. Parentheses are needed to negate a group.
	 */
	public final Clause  notClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		Clause sub = null;
		
		
		match(53);
		sub=clause();
		c = new NotClause(sub);
		return c;
	}
	
	public final Clause  pathClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		String w = null;
		// The defaults describe the plain "like" form; only "not" and the equality operators
		// change them.
		boolean invert = false, glob = true;
		
		
		match(17);
		{
		switch ( LA(1)) {
		case 53:
		case 54:
		{
			{
			switch ( LA(1)) {
			case 53:
			{
				match(53);
				invert = true;
				break;
			}
			case 54:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			// After an optional "not", the "like" keyword itself is required.
			match(54);
			break;
		}
		case 55:
		case 56:
		{
			{
			switch ( LA(1)) {
			case 55:
			{
				match(55);
				break;
			}
			case 56:
			{
				match(56);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			glob = false;
			break;
		}
		case 57:
		{
			match(57);
			glob = false; invert = true;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		w=word();
		c = new PathClause(w, glob, invert);
		return c;
	}
	
	/**
	 * Either a single comparison, "date <op> <date>", or an interval after "in". At each end of
	 * the interval a parenthesis makes that end exclusive and a bracket makes it inclusive, so
	 * "date in [d1, d2)" includes d1 and excludes d2.
	 */
	public final Clause  dateClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		long d1 = 0, d2 = 0;
		// comparison operator code: 1 equal, 2 not equal, 3 less, 4 less or equal, 5 greater, 6 greater or equal
		int op = 1;
		DateRangeClause drc = null;
		DateClause dc = null;
		
		
		match(12);
		{
		switch ( LA(1)) {
		// EQ and EQEQ both map to code 1; the codes follow the table in the comment above op.
		case 55:
		case 56:
		case 57:
		case 61:
		case 62:
		case 63:
		case 64:
		{
			{
			switch ( LA(1)) {
			case 55:
			{
				match(55);
				op=1;
				break;
			}
			case 56:
			{
				match(56);
				op=1;
				break;
			}
			case 57:
			{
				match(57);
				op=2;
				break;
			}
			case 61:
			{
				match(61);
				op=3;
				break;
			}
			case 62:
			{
				match(62);
				op=4;
				break;
			}
			case 63:
			{
				match(63);
				op=5;
				break;
			}
			case 64:
			{
				match(64);
				op=6;
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			d1=dateExpression();
			c = dc = new DateClause(d1, op);
			break;
		}
		case 58:
		{
			match(58);
			// The clause is assigned to c before its bounds are parsed, so the setters below fill
			// in the same object that is returned.
			c = drc = new DateRangeClause();
			{
			switch ( LA(1)) {
			case 30:
			{
				match(30);
				drc.setMinInclusive(false);
				break;
			}
			case 59:
			{
				match(59);
				drc.setMinInclusive(true);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			d1=dateExpression();
			drc.setMin(d1);
			// Both bounds are timestamps taken from DATE tokens, stored in the order they are
			// written.
			match(22);
			d2=dateExpression();
			drc.setMax(d2);
			{
			switch ( LA(1)) {
			case 31:
			{
				match(31);
				drc.setMaxInclusive(false);
				break;
			}
			case 60:
			{
				match(60);
				drc.setMaxInclusive(true);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		return c;
	}
	
	/**
	 * "author EQ <word>" and "author in (<w1>, <w2>, ...)" both produce an AuthorsClause over a
	 * list of names. The single form wraps its one name in a list so that both forms share one
	 * constructor.
	 */
	public final Clause  authorClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		String s = null; List l = null;
		
		
		match(42);
		{
		switch ( LA(1)) {
		case 55:
		{
			match(55);
			s=word();
			l = new ArrayList(1); l.add(s);
			break;
		}
		case 58:
		{
			match(58);
			match(30);
			l=wordList();
			match(31);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		c = new AuthorsClause(l);
		return c;
	}
	
	/**
	 * Accepts "comment" or "changelog", then one of three forms: EQ with a quoted string for an
	 * exact match, "matches" with a word for a CommentClause, or REMATCH with a quoted string
	 * compiled as a regular expression. The exact and regex forms call string() directly, so they
	 * need a string literal, while "matches" also takes a bare word.
	 */
	public final Clause  commentClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		String s = null;
		
		
		{
		switch ( LA(1)) {
		case 46:
		{
			match(46);
			break;
		}
		case 47:
		{
			match(47);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case 55:
		{
			match(55);
			s=string();
			c = new CommentExactMatchClause(s);
			break;
		}
		case 65:
		{
			match(65);
			s=word();
			c = new CommentClause(s);
			break;
		}
		case 66:
		{
			match(66);
			s=string();
			// The pattern is compiled during parsing, so an invalid regex fails the parse as a
			// RecognitionException that carries the regex library's message.
			try {
			c = new CommentRegexClause(Pattern.compile(s));
			}
			catch (PatternSyntaxException e) {
			throw new RecognitionException(e.getMessage());
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		return c;
	}
	
	/**
	 * Parses "addedLine matches <word>". removedLine and content below have the same shape and
	 * differ only in their keyword and clause class.
	 */
	public final Clause  addedLineClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		String s = null;
		
		
		match(68);
		match(65);
		s=word();
		c = new AddedLineClause(s);
		return c;
	}
	
	public final Clause  removedLineClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		String s = null;
		
		
		match(69);
		match(65);
		s=word();
		c = new RemovedLineClause(s);
		return c;
	}
	
	public final Clause  contentClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		String s = null;
		
		
		match(67);
		match(65);
		s=word();
		c = new ContentClause(s);
		return c;
	}
	
	/**
	 * "csid EQ <word>" gives an exact changeset id match; no other operator is accepted.
	 */
	public final Clause  csidClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		String s = null;
		
		
		match(19);
		match(55);
		s=word();
		c = new CsidExactMatchClause(s);
		return c;
	}
	
	/**
	 * An optional modified, added or deleted prefix is followed by "on branch <word>". At most one
	 * flag is set; with no prefix all three stay false. For example, "added on branch x" gives
	 * added=true.
	 */
	public final Clause  onBranchClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		boolean modified = false, added = false, deleted = false;
		String b = null;
		
		
		{
		switch ( LA(1)) {
		case 71:
		{
			match(71);
			modified = true;
			break;
		}
		case 72:
		{
			match(72);
			added = true;
			break;
		}
		case 73:
		{
			match(73);
			deleted = true;
			break;
		}
		// With no prefix, the "on" token is left for the match below.
		case 74:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		match(74);
		match(75);
		b=word();
		c = new OnBranchClause(b, modified, added, deleted);
		return c;
	}
	
	/**
	 * Reads "tagged", optionally a comparison operator, then a tag word. Without an operator op
	 * stays 1, the same as EQ; the operator codes are the same ones dateClause() uses.
	 */
	public final Clause  taggedClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		String b = null;
		int op = 1;
		
		
		match(76);
		{
		switch ( LA(1)) {
		case 55:
		case 56:
		{
			{
			switch ( LA(1)) {
			case 55:
			{
				match(55);
				break;
			}
			case 56:
			{
				match(56);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			op=1;
			break;
		}
		case 57:
		{
			match(57);
			op=2;
			break;
		}
		case 61:
		{
			match(61);
			op=3;
			break;
		}
		case 62:
		{
			match(62);
			op=4;
			break;
		}
		case 63:
		{
			match(63);
			op=5;
			break;
		}
		case 64:
		{
			match(64);
			op=6;
			break;
		}
		// A token that can start a word (WORD, DATE or string literal) means no operator was
		// written.
		case 21:
		case 90:
		case 91:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		b=word();
		c = new TaggedClause(b, op);
		return c;
	}
	
	/**
	 * "between tags" takes two tags with bracket or parenthesis ends, as in dateClause(). "after
	 * tag X" sets only an exclusive start, and "before tag X" sets only an exclusive end; the
	 * other end is left untouched here.
	 */
	public final Clause  taggedRangeClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		String t = null;
		TaggedRangeClause tc = new TaggedRangeClause(); c = tc;
		
		
		switch ( LA(1)) {
		case 77:
		{
			match(77);
			match(43);
			{
			switch ( LA(1)) {
			case 30:
			{
				match(30);
				tc.setStartInclusive(false);
				break;
			}
			case 59:
			{
				match(59);
				tc.setStartInclusive(true);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			t=word();
			tc.setStartTag(t);
			match(22);
			t=word();
			tc.setEndTag(t);
			{
			switch ( LA(1)) {
			case 31:
			{
				match(31);
				tc.setEndInclusive(false);
				break;
			}
			case 60:
			{
				match(60);
				tc.setEndInclusive(true);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		case 78:
		{
			match(78);
			match(79);
			t=word();
			tc.setStartTag(t);
			tc.setStartInclusive(false);
			break;
		}
		case 80:
		{
			match(80);
			match(79);
			t=word();
			tc.setEndTag(t);
			tc.setEndInclusive(false);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return c;
	}
	
	/**
	 * Parses "is head" with an optional "on <branch>"; without the branch, br stays null.
	 */
	public final Clause  headClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		String br = null;
		
		
		match(81);
		match(82);
		{
		switch ( LA(1)) {
		case 74:
		{
			match(74);
			br=word();
			break;
		}
		// These are the tokens that may follow a condition: end of input, the later query
		// sections, a comma, a closing parenthesis and the boolean operators.
		case 1:
		case 10:
		case 15:
		case 20:
		case 22:
		case 24:
		case 31:
		case 51:
		case 52:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		c = new HeadClause(br);
		return c;
	}
	
	/**
	 * "is deleted" and "is dead" are synonyms that produce the same state clause.
	 */
	public final Clause  deadClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		
		match(81);
		switch ( LA(1)) {
		case 73:
		{
			match(73);
			break;
		}
		case 83:
		{
			match(83);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		c = StateClause.isDeleted();
		return c;
	}
	
	/**
	 * Parses "is added", which is chosen in clause() by its second token.
	 */
	public final Clause  addedClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		
		match(81);
		match(72);
		c = StateClause.isAdded();
		return c;
	}
	
	/**
	 * "p4:jobid EQ <word>" gives an exact job id, and REMATCH <word> gives a pattern. Unlike
	 * commentClause(), the pattern is read by word(), so a bare word is allowed. An invalid
	 * pattern becomes a RecognitionException.
	 */
	public final Clause  p4JobIdClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		String jobId = null;
		
		
		match(70);
		{
		switch ( LA(1)) {
		case 55:
		{
			match(55);
			jobId=word();
			c = new P4FixesClause(jobId);
			break;
		}
		case 66:
		{
			match(66);
			jobId=word();
			try {
			c = new P4FixesRegexClause(Pattern.compile(jobId));
			}
			catch (PatternSyntaxException e) {
			throw new RecognitionException(e.getMessage());
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		return c;
	}
	
	/**
	 * Parses "in review X", "before review X", "in or before review X", and "in any review" or
	 * "before any review". The "any" forms may list states, as in "in any draft, open review". The
	 * in and before flags record which prefix was used.
	 */
	public final Clause  reviewClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		
		boolean in = false; boolean before = false; String permaid = null;
		EnumSet<StateManager.MetaState> metaStates = null;
		
		
		{
		switch ( LA(1)) {
		case 58:
		{
			match(58);
			in = true;
			{
			switch ( LA(1)) {
			case 51:
			{
				match(51);
				match(80);
				before = true;
				break;
			}
			case 85:
			case 86:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		case 80:
		{
			match(80);
			before = true;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case 85:
		{
			match(85);
			permaid = word();
			break;
		}
		case 86:
		{
			// allOf is set before checking for a list, so "any review" with no states covers every
			// state, and a list replaces it with just the listed states. In the permaid form
			// metaStates stays null, and in the any forms permaid stays null.
			metaStates = EnumSet.allOf(StateManager.MetaState.class);
			match(86);
			{
			switch ( LA(1)) {
			case 85:
			{
				break;
			}
			case 87:
			case 88:
			case 89:
			{
				metaStates=metaStateList();
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			match(85);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		c = new ReviewClause(in, before, permaid, metaStates);
		return c;
	}
	
	/**
	 * "reviewed" is shorthand for the same ReviewClause that "in or before any closed review"
	 * builds.
	 */
	public final Clause  reviewedClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		
		// The clause is built before the keyword is matched; if the match fails, the exception
		// propagates and the clause is never returned.
		EnumSet<StateManager.MetaState> metaStates = EnumSet.of(StateManager.MetaState.CLOSED);
		c = new ReviewClause(true, true, null, metaStates);
		
		
		
		match(84);
		return c;
	}
	
	/**
	 * Returns the timestamp the lexer stored in its DateToken instead of parsing the text again;
	 * the cast requires the DATE token to be that lexer class.
	 */
	protected final long  dateExpression() throws RecognitionException, TokenStreamException {
		long ts;
		
		Token  d = null;
		
		d = LT(1);
		match(90);
		ts = ((QueryLangLexer.DateToken)d).date;
		return ts;
	}
	
	/**
	 * Reads one or more comma-separated words in order, as used by the "author in (...)" form.
	 */
	protected final List  wordList() throws RecognitionException, TokenStreamException {
		List l;
		
		String s = null; l = new ArrayList();
		
		
		s=word();
		l.add(s);
		{
		_loop189:
		do {
			if ((LA(1)==22)) {
				match(22);
				s=word();
				l.add(s);
			}
			else {
				break _loop189;
			}
			
		} while (true);
		}
		return l;
	}
	
	/**
	 * Returns the value field of the lexer's StringLiteralToken rather than getText(), so the
	 * lexer decides what the literal's value is.
	 */
	protected final String  string() throws RecognitionException, TokenStreamException {
		String w;
		
		Token  s = null;
		
		s = LT(1);
		match(91);
		w = ((QueryLangLexer.StringLiteralToken)s).value;
		return w;
	}
	
	public final Clause  changesetCommentClause() throws RecognitionException, TokenStreamException {
		Clause c;
		
		
		String s = null;
		
		
		match(48);
		match(65);
		s=word();
		c = new ChangesetCommentClause.Match(s);
		return c;
	}
	
	/**
	 * Collects comma-separated draft, open and closed keywords into an EnumSet, so repeats such as
	 * "open, open" collapse to one entry.
	 */
	protected final EnumSet<StateManager.MetaState>  metaStateList() throws RecognitionException, TokenStreamException {
		EnumSet<StateManager.MetaState> states;
		
		states = EnumSet.noneOf(StateManager.MetaState.class);
		StateManager.MetaState state;
		
		state=metaState();
		states.add(state);
		{
		_loop199:
		do {
			if ((LA(1)==22)) {
				match(22);
				state=metaState();
				states.add(state);
			}
			else {
				break _loop199;
			}
			
		} while (true);
		}
		return states;
	}
	
	/**
	 * Maps each state keyword to the StateManager.MetaState of the same name.
	 */
	protected final StateManager.MetaState  metaState() throws RecognitionException, TokenStreamException {
		StateManager.MetaState ms;
		
		
		switch ( LA(1)) {
		case 87:
		{
			match(87);
			ms = StateManager.MetaState.DRAFT;
			break;
		}
		case 88:
		{
			match(88);
			ms = StateManager.MetaState.OPEN;
			break;
		}
		case 89:
		{
			match(89);
			ms = StateManager.MetaState.CLOSED;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return ms;
	}
	
	
	/**
	 * Indexed by token type: entry n names token type n and is used in the base parser's error
	 * messages. Quoted entries are keywords; the others are token kinds.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"\"select\"",
		"\"revisions\"",
		"\"from\"",
		"\"dir\"",
		"\"directory\"",
		"\"where\"",
		"\"order\"",
		"\"by\"",
		"\"date\"",
		"\"asc\"",
		"\"desc\"",
		"\"group\"",
		"\"file\"",
		"\"path\"",
		"\"changeset\"",
		"\"csid\"",
		"\"limit\"",
		"WORD",
		"COMMA",
		"\"offset\"",
		"\"return\"",
		"\"as\"",
		"\"sum\"",
		"\"average\"",
		"\"max\"",
		"\"min\"",
		"LPAREN",
		"RPAREN",
		"\"count\"",
		"\"distinct\"",
		"\"totalLines\"",
		"\"linesAdded\"",
		"\"linesRemoved\"",
		"\"isBinary\"",
		"\"isDeleted\"",
		"\"isAdded\"",
		"\"isMoved\"",
		"\"isCopied\"",
		"\"author\"",
		"\"tags\"",
		"\"reviews\"",
		"\"revision\"",
		"\"comment\"",
		"\"changelog\"",
		"\"changeset.comment\"",
		"\"ancestor\"",
		"\"p4:jobsFixed\"",
		"\"or\"",
		"\"and\"",
		"\"not\"",
		"\"like\"",
		"EQ",
		"EQEQ",
		"NEQ",
		"\"in\"",
		"LBRACK",
		"RBRACK",
		"LT",
		"LTE",
		"GT",
		"GTE",
		"\"matches\"",
		"REMATCH",
		"\"content\"",
		"\"addedLine\"",
		"\"removedLine\"",
		"\"p4:jobid\"",
		"\"modified\"",
		"\"added\"",
		"\"deleted\"",
		"\"on\"",
		"\"branch\"",
		"\"tagged\"",
		"\"between\"",
		"\"after\"",
		"\"tag\"",
		"\"before\"",
		"\"is\"",
		"\"head\"",
		"\"dead\"",
		"\"reviewed\"",
		"\"review\"",
		"\"any\"",
		"\"draft\"",
		"\"open\"",
		"\"closed\"",
		"DATE",
		"STRING_LITERAL",
		"WS",
		"STRING_PART",
		"HEX_DIGITS_4",
		"HEX_DIGIT",
		"THING",
		"DIGIT",
		"DIGITS",
		"DIGIT2_",
		"DIGIT2",
		"DIGIT4",
		"DATE_SEP",
		"TIME_SEP",
		"DATETIME",
		"DATECONSTANT",
		"DURATION"
	};
	
	}
