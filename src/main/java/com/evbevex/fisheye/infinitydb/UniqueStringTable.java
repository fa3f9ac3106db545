package com.evbevex.fisheye.infinitydb;

import com.atlassian.util.concurrent.NotNull;
import com.atlassian.util.concurrent.Nullable;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.AntGlob;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.util.bitset.SortedIntSet;

import java.util.regex.Pattern;

/**
 * Table of unique, non-localized strings.
 *
 * @see com.evbevex.fisheye.infinitydb.UniqueStringTableImpl
 */
public interface UniqueStringTable {
  /**
   * UniqueStringTableImpl maps between null and this id: get(NULL_ID) returns null, and find(null)
   * returns NULL_ID. Stored ids start at 1.
   */
  public static final long NULL_ID = 0;
  /**
   * Kept distinct from NULL_ID so that a missing string can be told apart from null.
   */
  public static final long NOT_FOUND_ID = -1;

  interface Visitor {
    /**
     * Return false to stop the visit early.
     */
    boolean visit(long id, @NotNull CharSequence str) throws DbException;
  }

  interface DelegatorFactory {
    /**
     * System property for configuring the DelegatorFactory implementation class.
     * <p/>
     * <p>
     * The value of the system property must be the fully qualified classname of a class that implements
     * {@link DelegatorFactory} and has a public no-arg constructor.
     * </p>
     */
    String FACTORY_CLASS = "com.atlassian.fisheye.UniqueStringTable.DelegatorFactory";

    /**
     * The system default implementation of {@link UniqueStringTable.DelegatorFactory}.
     */
    static final DelegatorFactory DEFAULT_FACTORY = new EntityClassSetUSTDelegatorFactory();

    /**
     * Gets a delegate for the given input (primary) Unique String Table.
     *
     * @param delegate The original delegate
     * @return The factory-constructed {@link UniqueStringTable} to be used. May return the passed {@link UniqueStringTable}.
     */
    UniqueStringTable delegate(UniqueStringTable delegate);

    static class Builder {

      /**
       * Reads the system property on every call. An unset or empty value selects DEFAULT_FACTORY.
       * A class that is missing, does not implement DelegatorFactory, or cannot be instantiated or
       * accessed is logged and also falls back to DEFAULT_FACTORY instead of failing. Exceptions
       * thrown by the constructor itself are not caught here.
       */
      static DelegatorFactory get() {
        String className = System.getProperty(FACTORY_CLASS);
        if (StringUtil.nullOrEmpty(className)) {
          return DEFAULT_FACTORY;
        }
        try {
          // This unchecked cast is verified by isAssignableFrom on the next line, before anything
          // is instantiated.
          Class<DelegatorFactory> factoryClass = (Class<DelegatorFactory>) Class.forName(className);
          if (!DelegatorFactory.class.isAssignableFrom(factoryClass)) {
            Logs.APP_LOG.error("Configured " + DelegatorFactory.class.getSimpleName()
                               + " class: '" + className + "' does not implement "
                               + DelegatorFactory.class.getSimpleName() + ".");
            return DEFAULT_FACTORY;
          }
          // Requires a public no-arg constructor. A nested class must be given in binary form,
          // e.g. UniqueStringTable$DelegatorFactory$Identity with its package prefix.
          return factoryClass.newInstance();
        } catch (ClassNotFoundException e) {
          Logs.APP_LOG.error("Configured " + DelegatorFactory.class.getSimpleName()
                             + " class: '" + className + "' could not be found.");
        } catch (InstantiationException e) {
          Logs.APP_LOG.error("Configured " + DelegatorFactory.class.getSimpleName()
                             + " class: '" + className + "' could not be instantiated.");
        } catch (IllegalAccessException e) {
          Logs.APP_LOG.error("Configured " + DelegatorFactory.class.getSimpleName()
                             + " class: '" + className + "' could not be accessed.");
        }
        return DEFAULT_FACTORY;
      }
    }

    /**
     * Returns the table unchanged, so naming this class in FACTORY_CLASS turns delegation off.
     */
    class Identity implements DelegatorFactory {

      public UniqueStringTable delegate(UniqueStringTable delegate) {
        return delegate;
      }
    }
  }

  /**
   * Returns a unique, opaque identifier for this table's contents.
   */
  Object getTableId();

  /**
   * Retrieve the string at the given id. Does not mutate the string table.
   *
   * @param id look up the string for this id. id must not be greater than getMaxId()
   * @return the UniqueString for the given id
   * @see #find(String)
   */
  @Nullable
  String get(long id) throws DbException;

  /**
   * Find the id of the given string.
   *
   * @param str unique string to find
   * @return -1 if the string is not in the table, otherwise return the ID of
   *         the string &lt;= getMaxId()
   * @see #get(long)
   */
  long find(@Nullable String str) throws DbException;

  /**
   * Add the given string to the table. Does nothing if the string was already
   * added.
   *
   * @param str string to add
   * @return the new id for the string. Is &lt;= getMaxId(). In contrast to
   *         find() when str is already added, this returns a new-or-existing
   *         ID.
   */
  long add(@Nullable String str) throws DbException;

  /**
   * @return The highest ID managed by this table. ID's are assigned sequentially.
   */
  long getMaxId() throws DbException;

  /**
   * Returns the ids of all the strings in this table that contain the given
   * pattern.
   *
   * @return a (possibly lazy) Set containing ids
   */
  SortedIntSet search(Pattern pat) throws DbException;

  /**
   * Returns the ids of all the strings in this table that match the given Ant
   * glob pattern.
   *
   * @return a (possibly lazy) Set containing ids
   */
  SortedIntSet search(AntGlob glob) throws DbException;

  /**
   * applies given visitor to every string in table, starting at firstId+1 and visits every id up to getMaxId()
   *
   * @param visitor will be applied up to getMaxId() or until visitor returns false
   */
  <V extends Visitor> V visit(V visitor, int firstId) throws DbException;

  /**
   * Force any cached assumptions about the contents of this table to be discarded.
   */
  void clearCaches();

}
