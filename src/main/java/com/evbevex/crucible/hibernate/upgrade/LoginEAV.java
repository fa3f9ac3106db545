/*
 * Reads every login-cookie entry under the PERSISTENT_LOGIN entity class from an InfinityDbHandle
 * and builds a DB0LoginCookie for each. findLoginCookies walks the entries, and readLoginCookie
 * decodes each one's components in a fixed order.
 */
package com.evbevex.crucible.hibernate.upgrade;

import com.evbevex.fisheye.config.DB0EAV;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

/**
 * Read access to the login cookies stored in data0.bin.
 */
@Deprecated
public class LoginEAV {
	private static final _EntityClass LOGIN_TABLE = DB0EAV.PERSISTENT_LOGIN;

	private final InfinityDbHandle dbh;

	public LoginEAV( InfinityDbHandle dbh ) {
		this.dbh = dbh;
	}

	public List<DB0LoginCookie> findLoginCookies() throws DbException {
		_Cu cu = _Cu.alloc().append(LOGIN_TABLE);
		try {
			int pos = cu.length();
			_ItemSpace is = dbh.get();
			List<DB0LoginCookie> loginCookies = Lists.newArrayList();
			// Each entry the loop reaches is decoded and appended in visiting order. An
			// IOException is rethrown as DbException.
			while (is.next(cu, pos)) {
				DB0LoginCookie loginCookie = readLoginCookie(cu);
				loginCookies.add(loginCookie);
			}
			return loginCookies;
		} catch (IOException e) {
			throw new DbException(e);
		}
		finally {
			// Released in finally, whether the loop returns or throws.
			cu.dispose();
		}
	}

	/**
	 * Components must be read in this order: username, login id, type, rnd, create date,
	 * recursive-url flag, then an optional url. Each skip returns the next position, so one
	 * misplaced read shifts every later field.
	 */
	private static DB0LoginCookie readLoginCookie(_Cu cu) {
		int pos = cu.skipEntityClass(0);
		DB0LoginCookie loginCookie = new DB0LoginCookie();

		String username = cu.stringAt(pos);
		pos = cu.skipString(pos);
		loginCookie.setUsername(username);

		long loginId = cu.longAt(pos);
		pos = cu.skipLong(pos);
		loginCookie.setLoginId(loginId);

		// Stored as a long and narrowed to int for the cookie type.
		int type = (int) cu.longAt(pos);
		pos = cu.skipLong(pos);
		loginCookie.setType(type);
		
		String rnd = cu.stringAt(pos);
		pos = cu.skipString(pos);
		loginCookie.setRnd(rnd);

		long date = cu.longAt(pos);
		pos = cu.skipLong(pos);
		loginCookie.setCreateDate(date);

		boolean recursiveUrl = cu.booleanAt(pos);
		pos = cu.skipBoolean(pos);
		loginCookie.setRecursiveUrl(recursiveUrl);

		String url = null;
		// the url is optional; only read it when a string component follows
		if (cu.typeAt(pos) == 2) {
			url = cu.stringAt(pos);
			loginCookie.setUrl(url);
		}
		return loginCookie;
	}
}
