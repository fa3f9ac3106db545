package com.evbevex.fisheye.crossrepo;

import com.evbevex.fisheye.Path;

import java.util.Date;

/**
 * A path of a repository, with when it last changed, as it goes into the cross-repository index.
 */
public class PathDoc {

    public enum Type {
        FILE("f"),
        DIR("d"),
        UNKNONWN("u");

        private final String code;

        Type(String code) {
            this.code = code;
        }

        /**
         * @return the code stored in the index
         */
        public String getCode() {
            return code;
        }
    }

    private final Path path;
    private final Type type;
    private final Date date;

    public PathDoc(Path path, Type type, Date date) {
        this.path = path;
        this.type = type;
        this.date = date;
    }

    public String getPath() {
        return path.getPath();
    }

    /**
     * @return the last part of the path
     */
    public String getName() {
        return path.getName();
    }

    public Type getType() {
        return type;
    }

    public Date getDate() {
        return date;
    }

    public boolean isNewerThan(PathDoc other) {
        return date.after(other.date);
    }
}
