/*
 * Creates stars of one StarType after checking their keys. create runs validateKey first, which
 * rejects a key of another item type or one missing a value the type needs; only then does it call
 * the subclass's newStar, so each star class is built from a key already checked. One nested
 * Spring component per type binds the type to its star class. Of these, only ReviewStars also
 * checks that the target exists while building.
 */
package com.atlassian.fisheye.stars.model;

import com.atlassian.fisheye.stars.StarManager;
import com.evbevex.fisheye.user.UserLogin;

import org.springframework.stereotype.Component;

/**
 * Makes and checks the stars of one type. Each type's factory is a component, so the star
 * manager is given all of them.
 */
public abstract class StarFactory {
    /**
     * Fixed at construction; it decides both the item type a key must carry and which values
     * validate requires.
     */
    private final StarManager.StarType type;

    protected StarFactory(StarManager.StarType type) {
        this.type = type;
    }

    /** @return the item type name the factory makes stars for */
    public String getType() {
        return type.getName();
    }

    public Star create(UserLogin user, StarKey key) throws StarInvalidException, StarInvalidKeyException {
        // Key checks come before construction, so newStar implementations may rely on the values
        // their type requires being non-null.
        validateKey(key);
        return newStar(user, key);
    }

    /**
     * Called only with a key that passed validation; it may throw StarInvalidException when the
     * key is complete but the item cannot be starred.
     */
    protected abstract Star newStar(UserLogin user, StarKey key) throws StarInvalidException;

    public void validateKey(StarKey key) throws StarInvalidKeyException {
        validate(type, key);
    }

    /**
     * Checks that the key is of the type and holds the values the type needs.
     */
    static void validate(StarManager.StarType type, StarKey key) throws StarInvalidKeyException {
        // The item type is compared first, so a file key given to the directory factory fails here
        // even when its values are complete.
        if (!type.getName().equals(key.getItemType())) {
            throw new StarInvalidKeyException("Expected a " + type.getName() + " star key: " + key);
        }
        boolean valid;
        // Only null is checked here, not what the values contain.
        switch (type) {
            case FILE:
            case DIRECTORY:
            case COMMITTER:
                // Path and committer stars need both the repository and a second value; a file key
                // with stringKey1 set and stringKey2 null fails.
                valid = key.getStringKey1() != null && key.getStringKey2() != null;
                break;
            case REPOSITORY:
            case USER:
                valid = key.getStringKey1() != null;
                break;
            case QUICKSEARCH:
                // A quick search needs only the query in stringKey2; the repository in stringKey1
                // may be null.
                valid = key.getStringKey2() != null;
                break;
            // PROJECT, REVIEW and COMMENT fall here and need their numeric id in intKey1.
            default:
                valid = key.getIntKey1() != null;
        }
        // The message says the key is incomplete, which tells it apart from the wrong-type failure
        // above.
        if (!valid) {
            throw new StarInvalidKeyException("Incomplete " + type.getName() + " star key: " + key);
        }
    }

    @Component
    public static class FileStars extends StarFactory {
        public FileStars() {
            super(StarManager.StarType.FILE);
        }

        protected Star newStar(UserLogin user, StarKey key) {
            return new FileStar(user, key);
        }
    }

    @Component
    public static class DirectoryStars extends StarFactory {
        public DirectoryStars() {
            super(StarManager.StarType.DIRECTORY);
        }

        protected Star newStar(UserLogin user, StarKey key) {
            return new DirectoryStar(user, key);
        }
    }

    @Component
    public static class RepositoryStars extends StarFactory {
        public RepositoryStars() {
            super(StarManager.StarType.REPOSITORY);
        }

        protected Star newStar(UserLogin user, StarKey key) {
            return new RepositoryStar(user, key);
        }
    }

    @Component
    public static class CommitterStars extends StarFactory {
        public CommitterStars() {
            super(StarManager.StarType.COMMITTER);
        }

        protected Star newStar(UserLogin user, StarKey key) {
            return new CommitterStar(user, key);
        }
    }

    @Component
    public static class UserStars extends StarFactory {
        public UserStars() {
            super(StarManager.StarType.USER);
        }

        protected Star newStar(UserLogin user, StarKey key) {
            return new UserStar(user, key);
        }
    }

    @Component
    public static class ProjectStars extends StarFactory {
        public ProjectStars() {
            super(StarManager.StarType.PROJECT);
        }

        protected Star newStar(UserLogin user, StarKey key) {
            return new ProjectStar(user, key);
        }
    }

    @Component
    public static class ReviewStars extends StarFactory {
        public ReviewStars() {
            super(StarManager.StarType.REVIEW);
        }

        protected Star newStar(UserLogin user, StarKey key) throws StarInvalidException {
            ReviewStar star = new ReviewStar(user, key);
            // A key whose intKey1 matches no review is rejected, so no ReviewStar is returned for
            // a missing review, while comment and project stars are built unchecked.
            if (!star.targetExists()) {
                throw new StarInvalidException("No review " + key.getIntKey1());
            }
            return star;
        }
    }

    @Component
    public static class CommentStars extends StarFactory {
        public CommentStars() {
            super(StarManager.StarType.COMMENT);
        }

        protected Star newStar(UserLogin user, StarKey key) {
            return new CommentStar(user, key);
        }
    }

    @Component
    public static class QuickSearchStars extends StarFactory {
        public QuickSearchStars() {
            super(StarManager.StarType.QUICKSEARCH);
        }

        protected Star newStar(UserLogin user, StarKey key) {
            return new QuickSearchStar(user, key);
        }
    }
}
