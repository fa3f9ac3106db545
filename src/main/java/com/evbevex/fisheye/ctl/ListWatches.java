/*
 * Prints every watch stored in the database whose directory is given as the first argument, as CSV
 * lines of user, repository and path.
 */
package com.evbevex.fisheye.ctl;

import com.evbevex.fisheye.config.DB0EAV;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.crucible.hibernate.upgrade.DB0Watch;
import com.evbevex.crucible.hibernate.upgrade.WatchEAV;
import com.evbevex.obfuscate.idbn9vw1p._Cu;

import java.io.File;

public class ListWatches {



    public static final void main(String[] args) throws Exception {
	    InfinityDbHandle dbh = new InfinityDbHandle(new File(args[0]));
	    WatchEAV watchEav = new WatchEAV(dbh);
	    _Cu cu = _Cu.alloc(DB0EAV.WATCH);
	    // Holds the last printed id. A watch is loaded and printed only when the id read differs
	    // from it, so consecutive entries sharing an id give one line.
	    long id = -1;
	    int len = cu.length();
		System.out.println("User,Repository,Path");
	    while (dbh.get().next(cu, len)) {
		    long thisid = cu.longAt(len);
		    if (thisid != id) {
			    id = thisid;
			    DB0Watch watch = watchEav.load(id);
			    System.out.println(watch.getUsername() + "," + watch.getRep() + "," + watch.getPath());
		    }

	    }
    }
}
