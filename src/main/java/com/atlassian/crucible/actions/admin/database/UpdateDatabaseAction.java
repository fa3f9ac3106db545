/*
 * Admin action that switches the live database to the submitted settings without copying data. It
 * validates the pool sizes and resets the footer's test state even when validation fails. Only
 * with no errors does it call changeDB. The finally calls addDbErrors after both results and after
 * an exception.
 */
package com.atlassian.crucible.actions.admin.database;

import com.evbevex.crucible.hibernate.DbFooterMessageSource;

import javax.annotation.Resource;

public class UpdateDatabaseAction extends BaseDatabaseAction {
  @Resource
  private DbFooterMessageSource dbFooterMessageSource;

  public String execute() throws Exception {
    maybeUseCurrentPassword();

    validate();

    dbFooterMessageSource.resetTest();

    if (hasErrors()) { return "error"; }

    try {
      DBEditHelper helper = new DBEditHelper(dbConfig, dbControlFactory, this, threadPool.getExecutor());
      return (helper.changeDB() ? "success" : "error");
    }
    finally {
      addDbErrors();
    }
  }

  public void validate() {
    if (dbConfig.getMinPoolSize() < 1) {
      addActionError("Minimum connection pool size must be greater than 1");
    }

    if (dbConfig.getMaxPoolSize() < 1) {
      addActionError("Maximum connection pool size must be greater than 1");
    }

    // For example, minimum 5 and maximum 3 pass both checks above and fail only this one.
    if (dbConfig.getMinPoolSize() > dbConfig.getMaxPoolSize()) {
      addActionError("Minimum connection pool size must be less than or equal to maximum connection pool size");
    }
  }
}
