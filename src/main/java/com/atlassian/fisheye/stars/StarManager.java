package com.atlassian.fisheye.stars;

import com.atlassian.fisheye.stars.model.Star;
import com.atlassian.fisheye.stars.model.StarInvalidException;
import com.atlassian.fisheye.stars.model.StarInvalidKeyException;
import com.atlassian.fisheye.stars.model.StarKey;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.user.UserLogin;

import java.util.List;

/**
 * The stars ("favourites") of users: files, directories, repositories, committers, users,
 * projects, reviews, comments and quick searches they follow.
 */
public interface StarManager {

    /** The kinds of starred things; the name is what a star stores as its item type. */
    enum StarType {
        FILE("file"),
        DIRECTORY("directory"),
        REPOSITORY("repository"),
        COMMITTER("committer"),
        USER("user"),
        PROJECT("project"),
        REVIEW("review"),
        COMMENT("comment"),
        QUICKSEARCH("quicksearch");

        private final String name;

        StarType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /** @return the type stored under the name, or null */
        public static StarType getById(String name) {
            for (StarType type : values()) {
                if (type.name.equals(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    /** Stars the item for the user, unless it is starred already. */
    Star addStar(StarKey key, UserLogin user) throws StarInvalidException, StarInvalidKeyException;

    /** @return the user's star on the item, or null */
    Star getStar(StarKey key, UserLogin user) throws StarInvalidKeyException;

    /** @return the removed star, or null when there was none */
    Star removeStar(int id);

    List<Star> getStarsForUser(String username);

    Star setLabel(int id, String label);

    String getLabel(int id);

    /** @return the user's stars whose keys or label contain the text */
    List<Star> queryStars(String queryText, Principal user);

    Star mostRecentlyAddedStar(StarType starType, Principal currentUser);
}
