/*
 * Stores per-user stars through the current Hibernate session, handing creation and key validation
 * to StarFactory beans registered by item type. Key lookups build an HQL where clause from the
 * key's field map, using a dialect-specific comparison for clob fields, and bind the same map as
 * parameters. Reads skip stars whose target no longer exists, and addStar reuses an existing star
 * for the same key and user instead of creating another. Every call goes through
 * HibernateUtil.currentSession, so it depends on whatever session is current on that thread.
 */
package com.atlassian.fisheye.stars;

import com.atlassian.fisheye.stars.model.BaseStarModel;
import com.atlassian.fisheye.stars.model.Star;
import com.atlassian.fisheye.stars.model.StarFactory;
import com.atlassian.fisheye.stars.model.StarInvalidException;
import com.atlassian.fisheye.stars.model.StarInvalidKeyException;
import com.atlassian.fisheye.stars.model.StarKey;
import com.evbevex.crucible.hibernate.DialectUtils;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.user.UserLogin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("starManager")
public class DefaultStarManager implements StarManager {

    private Map<String, StarFactory> factories = new HashMap<String, StarFactory>();

    @Autowired
    public void setStarFactories(StarFactory[] factoryArray) {
        // Spring injects the StarFactory beans; a factory whose type repeats an earlier one
        // replaces it in the map.
        for (StarFactory f : factoryArray)
            factories.put(f.getType(), f);
    }

    public StarFactory getFactory(String type) {
        StarFactory f = factories.get(type);
        // An unknown type is a runtime error rather than null, so callers of getFactory never see
        // a missing factory.
        if (f == null)
            throw new RuntimeException("No such star type '" + type + "'");
        return f;
    }

    public Star addStar(StarKey key, UserLogin user) throws StarInvalidException, StarInvalidKeyException {
        // Looking up first keeps one live star per key and user; if the existing star's target is
        // gone, getStar returns null and a new star is created beside the old row.
        Star s = getStar(key, user);
        if (s == null) {
            StarFactory f = getFactory(key.getItemType());
            s = f.create(user, key);
            // saveOrUpdate hands the new star to the session; the row is written when the session
            // flushes.
            session().saveOrUpdate(s);
        }
        return s;
    }

    public Star getStar(StarKey key, UserLogin user) throws StarInvalidKeyException {
        validateKey(key, "In getStar");
        String keyQuery = formatKeyQuery(key);
        Query q = session().createQuery(String.format(
                "from BaseStarModel where %s userName = :userName order by id", (keyQuery.length() == 0 ? "" : keyQuery + " and")));
        setKeyQueryParams(key, q);
        q.setString("userName", user.getUserName());
        List<Star> stars = q.list();
        // Duplicates are logged but kept; the order by id makes the lowest id the one returned.
        if (stars.size() > 1)
            Logs.CONSOLE.error(stars.size() + " stars returned for key " + key.toString() + " and user " + user.getUserName());
        // Only the first row is checked for an existing target, so null comes back even if a later
        // duplicate's target exists.
        return (!stars.isEmpty() && stars.get(0).targetExists()) ? stars.get(0) : null;
    }

    private void setKeyQueryParams(StarKey key, Query query) {
        for (Map.Entry<String, Object> e : key.asMap().entrySet()) {
            // Integer values bind as integers and every other value is cast to String, so a value
            // of any other type throws ClassCastException.
            if (e.getValue() instanceof Integer)
                query.setInteger(e.getKey(), (Integer) e.getValue());
            else
                query.setString(e.getKey(), (String) e.getValue());
        }
    }

    private String formatKeyQuery(StarKey key) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<String> iterator = key.asMap().keySet().iterator(); iterator.hasNext();) {
            String fieldName = iterator.next();
            // Clob fields use the dialect's equality expression instead of plain "="; each field
            // name doubles as its parameter name, which setKeyQueryParams relies on.
            if (StarKey.isClobType(fieldName))
                sb.append(DialectUtils.getFor(session()).getClobsEqualExpression(fieldName, ":" + fieldName));
            else
                sb.append(fieldName).append(" = :").append(fieldName);
            if (iterator.hasNext())
                sb.append(" and ");
        }
        return sb.toString();
    }

    private BaseStarModel getStarById(int id) {
        Query q = session().createQuery("from BaseStarModel where id = :id");
        q.setInteger("id", id);
        // uniqueResult gives null when no row has this id, which callers below check for.
        return (BaseStarModel) q.uniqueResult();
    }

    private void validateKey(StarKey key, String message) throws StarInvalidKeyException {
        // Validation belongs to the factory for the key's item type, so an unknown type fails with
        // RuntimeException before any query runs.
        getFactory(key.getItemType()).validateKey(key);
    }

    public Star removeStar(int id) {
        BaseStarModel s = getStarById(id);
        if (s != null) {
            session().delete(s);
            // The star is returned with its id cleared, so callers keep its data without its old
            // id.
            s.setId(null);
            return s;
        } else {
            return null;
        }
    }

    public List<Star> getStarsForUser(String username) {
        // A null or anonymous user name yields an empty list without touching the session.
        if (username == null || username.equals(Principal.Anonymous.ANON.getUserName()))
            return Collections.emptyList();

        Query q = session().createQuery("from BaseStarModel where userName = :userName");
        q.setString("userName", username);
        return filterByExistingStars(q.list());
    }

    public Star setLabel(int id, String label) {
        BaseStarModel star = getStarById(id);
        if (star == null) {
            // Unlike removeStar, a missing id throws here instead of returning null.
            throw new RuntimeException("Couldn't find star with id " + id + " to set label " + label);
        } else {
            // No explicit save follows: the star was loaded through the session, so the session
            // tracks the change.
            star.setLabel(label);
        }
        return star;
    }

    public String getLabel(int id) {
        BaseStarModel star = getStarById(id);
        if (star == null) {
            throw new RuntimeException("Couldn't find star with id " + id + " to get label");
        }
        return star.getLabel();
    }

    public List<Star> queryStars(String queryText, Principal user) {
        Query q = session().createQuery("from BaseStarModel " +
                "where userName = :userName and " +
                "(stringKey1 like :query " +
                "or stringKey2 like :query " +
                "or stringKey3 like :query " +
                "or stringKey4 like :query " +
                "or stringKey5 like :query " +
                "or textKey1 like :query " +
                "or textKey2 like :query " +
                "or label like :query)");
        q.setString("userName", user.getUserName());
        // The text is wrapped in % for a substring match on any key column or the label; a % or _
        // inside queryText also acts as a wildcard.
        q.setString("query", "%" + queryText + "%");
        return filterByExistingStars(q.list());
    }

    public Star mostRecentlyAddedStar(StarType starType, Principal currentUser) {
        if (starType == null || currentUser == null)
            throw new IllegalArgumentException("null argument in mostRecentlyAddedStar()");
        if (Principal.Anonymous.isAnon(currentUser))
            throw new IllegalArgumentException("currentUser cannot be anonymous");
        Star star = null;
        // Newest first, so the first row whose target exists is the most recent live star; null is
        // returned if none qualifies.
        Query q = session().createQuery("from BaseStarModel where userName = :userName and itemType = :starType order by dateTimeUpdated desc");
        q.setString("userName", currentUser.getUserName());
        q.setString("starType", starType.getName());
        for (Star s : (List<Star>)q.list()) {
            if (s.targetExists()) {
                star = s;
                break;
            }
        }
        return star;
    }

    private Session session() {
        return HibernateUtil.currentSession();
    }

    private List<Star> filterByExistingStars(List<Star> stars) {
        List<Star> existing = new ArrayList<Star>();
        for (Star star : stars) {
            if (star.targetExists())
                existing.add(star);
        }
        return existing;
    }
}
