/*
 * Counts distinct commit authors and rejects a repository whose count goes over a configured
 * limit, where -1 means no limit. The author set is built from the author-to-revision index on
 * first use. After that it grows as validateCommitterLimit adds new committers. reInitialize makes
 * the next call rebuild the set from scratch.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Committer limit enforcement implementation
 *
 */
public class DefaultLicenseEnforcer implements LicenseEnforcer {

    private int maxCommitters = 1;
    
    /**
     * Holds lower-cased author names; insertion order is kept, so the warning lists names in scan
     * order.
     */
    private Set<String> authorSet;

    private boolean initialized = false;

    public DefaultLicenseEnforcer(int maxCommitters) {
        this.maxCommitters = maxCommitters;
    }

    private void initializeAuthorList(InfinityDbHandle dbh)
            throws DbException {
        if (maxCommitters != -1) {
            authorSet = new LinkedHashSet<String>();
            try {
                _ItemSpace db = dbh.get();
                _Cu buf;
                buf = _Cu.alloc();
                buf.append(CommonSchema.E_AUTHOR_TO_REVID);
                int prefixLength = buf.length();
                // The scan stops once the set holds maxCommitters + 1 names. With a limit of 2 and
                // authors alice, Bob, bob, carol, dave, it stops after carol with 3 names, since
                // Bob and bob count once.
                while (db.next(buf, prefixLength) && authorSet.size() <= maxCommitters) {
                    String author = buf.stringAt(prefixLength);
                    // Entries under the placeholder author no_author are not counted.
                    if (!"no_author".equals(author)) {
                        authorSet.add(author.toLowerCase(Locale.US));
                    }
                    // Cutting the key after the author and appending infinity moves the next
                    // lookup past every remaining entry for that author, so each author is read
                    // once rather than once per revision.
                    int nextPos = buf.skipString(prefixLength);
                    buf.setLength(nextPos).appendInfinity();
                }
                initialized = true;                
            } catch (IOException e) {
                throw new DbException(e);
            }
        }

    }

    public void validateCommitterLimit(String newCommitter, InfinityDbHandle dbh) throws DbException,
            LicensePolicyException {

        if (maxCommitters != -1) {
            if (!initialized) initializeAuthorList(dbh);

            // Locale.US keeps lower-casing independent of the default locale, so the same name
            // always maps to the same set entry.
            if (newCommitter != null) authorSet.add(newCommitter.toLowerCase(Locale.US));

            if (authorSet.size() > maxCommitters) {
                StringBuilder builder = new StringBuilder("Committer limit exceeded - committer list: ");
                String sep = "";
                int count = 0;
                for(String committer : authorSet) {
                    // Mad hack to avoid printing every single user on a very big repo.
                    if (count > maxCommitters*2) {
                        builder.append(sep).append("...");
                        break;
                    } else {
                        count++;
                        builder.append(sep).append(committer);
                        sep = ", ";
                    }

                }
                Logs.APP_LOG.warn(builder.toString());


                throw new LicensePolicyException("Exceeded number of allowed committers. Your licenses only allows " +
                        maxCommitters + " committers. This repository has " + authorSet.size());
            }
        }
    }

    public boolean isCommitterLimitEnforced() {
        return maxCommitters != -1;
    }

    public int getCommitterCount(InfinityDbHandle dbh)
    {
        // With no limit this reports 0. Otherwise the count is capped by the scan at maxCommitters
        // + 1, plus any committers added since.
        if (maxCommitters == -1) return 0;
        if (!initialized) initializeAuthorList(dbh);
        return authorSet.size();
    }

    public void reInitialize() {
        initialized = false;
    }
}
