/*
 * Ajax check of submitted database settings. It first confirms the JDBC driver class loads in a
 * freshly made test class loader, adding the bundled driver jar to that loader when the source is
 * BUNDLED. Only then does it add the bundled driver to the application loader, build a
 * DBEditHelper and try a connection. It returns "success" or "no_db" and exposes a message,
 * whether the URL matches the current one, and whether any connection setting changed.
 */
package com.atlassian.crucible.actions.admin.database;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FishEyeClassLoader;
import com.evbevex.fisheye.FishEyeCtl;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.DriverSource;
import com.evbevex.fisheye.logging.Logs;

/**
 * Action for the ajax method of checking whether the database information is valid 
 */
public class TestDBConnectionAjaxAction extends BaseDatabaseAction {
  private boolean sameUrl = false;
  private boolean configChanged = false;
  private String message;

  private static final String NO_DB = "no_db";

  public String execute() throws Exception {
    DriverSource.Enum source = DriverSource.Enum.forString(dbConfig.getDriverSource());
    if (checkDriverClass(source)) {
      maybeUseCurrentPassword();
      if (source == DriverSource.BUNDLED) {
        RootConfig.addBundledDBDriver(FishEyeCtl.CLASSLOADER, dbConfig.getType());
      }
      DBEditHelper helper = new DBEditHelper(dbConfig, dbControlFactory, this, threadPool.getExecutor());
      // The message starts as the target control's own error message, and action errors from the
      // connection test are appended below it, one per line.
      message = helper.getTargetDBControl().getErrorMessage();
      sameUrl = helper.targetSameURL();
      configChanged  = !helper.targetSameConfig();

      String result = (helper.testConnection()? "success" : NO_DB);
      // testConnection() may have added action errors; append them to the message
      for (Object s : getActionErrors()) {
        message = message + "\n" + s;
      }
      return result;
    }
    return NO_DB;
  }

  private boolean checkDriverClass(DriverSource.Enum source) {
    //check that the driver class can be loaded
    try {
      FishEyeClassLoader testLoader = FishEyeCtl.makeClassLoader(AppConfig.getAppHome(), AppConfig.getInstanceDir());
      if (source == DriverSource.BUNDLED) {
        RootConfig.addBundledDBDriver(testLoader, dbConfig.getType());
      }
      // Loading with initialize set to true also runs the driver class's static initializer, so a
      // driver that fails while loading is caught here too.
      Class.forName(dbConfig.getJdbcDriverClass(), true, testLoader);
      return true;
    } catch (Exception | LinkageError e) {
      Logs.APP_LOG.warn("Exception attempting to load Database driver", e);
      if (source == DriverSource.USER) {
        message = "Unable to load database driver from your FISHEYE_INST/lib directory. Please check the JDBC " +
                " driver jar is properly installed";
      } else {
        message = "Unable to load bundled database driver class: " + e.getMessage();
      }
      return false;
    }
  }

  public boolean isSameUrl() {
    return sameUrl;
  }

  public boolean isConfigChanged() {
    return configChanged;
  }

  public String getMessage() {
    return message;
  }
}
