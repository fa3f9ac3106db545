package com.evbevex.crucible;

import com.atlassian.crucible.activity.lucene.DefaultReviewItemIndexer;
import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserDAO;
import com.atlassian.fisheye.spi.TxTemplate;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.FisheyeContextLoader;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.transaction.TransactionStatus;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * An instance folder with the program's real Spring context over it, opened the way the web
 * application loads it and closed the way the server shuts its database down, so a test can
 * reopen the same instance as after a restart.
 */
public class CrucibleTestInstance extends ExternalResource {
    private final TemporaryFolder tmp = new TemporaryFolder();
    private File instanceDir;
    private GenericXmlApplicationContext context;
    private String configElements = "";

    /** An instance in a temp folder of its own, opened before each test and closed after it, as a JUnit rule. */
    public CrucibleTestInstance() {
    }

    public CrucibleTestInstance(File instanceDir) {
        this.instanceDir = instanceDir;
    }

    @Override
    protected void before() throws Throwable {
        tmp.create();
        instanceDir = tmp.newFolder("inst");
        open();
    }

    @Override
    protected void after() {
        try {
            close();
        } finally {
            tmp.delete();
        }
    }

    /** Elements added at the end of config.xml when the instance is first opened, e.g. {@code <smtp .../>}. */
    public CrucibleTestInstance withConfig(String elements) {
        this.configElements = elements;
        return this;
    }

    public File getInstanceDir() {
        return instanceDir;
    }

    /** The temp folder the rule makes the instance folder in. */
    protected TemporaryFolder getTemporaryFolder() {
        return tmp;
    }

    /**
     * Loads the instance's config.xml (copied from the application home on first use) and
     * refreshes the context, which starts the embedded database.
     */
    public CrucibleTestInstance open() throws Exception {
        openContext();
        // as Run does once the server is up
        DefaultReviewItemIndexer.doStart();
        return this;
    }

    /**
     * Writes config.xml on first use, points the program at the application home and the instance
     * folder, loads and starts config.xml with a new RootConfig and refreshes the real Spring context
     * over it as the web application loads it.
     */
    protected void openContext() throws Exception {
        File home = findProjectDir("src/main/home");
        File configFile = new File(instanceDir, "config.xml");
        if (!configFile.exists()) {
            String config = FileUtils.readFileToString(new File(home, "config.xml"), "UTF-8");
            FileUtils.writeStringToFile(configFile, config.replace("</config>", configElements + "</config>"), "UTF-8");
        }
        AppConfig.setAppHome(home);
        AppConfig.setInstanceDir(instanceDir);
        AppConfig.setConfigurationFile(configFile);
        // a new RootConfig (and with it a new repository manager) for each start
        AppConfig.resetConfig(new RootConfig());
        RootConfig rootConfig = AppConfig.getsConfig();
        rootConfig.load(configFile);
        rootConfig.start();

        File content = new File(home, "content");
        context = new GenericXmlApplicationContext();
        WebApplicationContextUtils.registerWebApplicationScopes(context.getDefaultListableBeanFactory());
        context.load("file:" + new File(content, FisheyeContextLoader.APP_CONTEXT_XML).getAbsolutePath(),
                "file:" + new File(content, FisheyeContextLoader.PROFILING_CONTEXT_XML).getAbsolutePath(),
                "file:" + new File(content, FisheyeContextLoader.PRODUCTION_APP_CONTEXT_XML).getAbsolutePath());
        context.refresh();
    }

    /** Stops the database and repositories as the server's shutdown does, then closes the context. */
    public void close() {
        if (context != null) {
            AppConfig.getsConfig().fullShutdown();
            context.close();
            context = null;
        }
    }

    public <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    public Object bean(String name) {
        return context.getBean(name);
    }

    public GenericXmlApplicationContext getContext() {
        return context;
    }

    public User addUser(String username, String email) {
        return addUser(context, username, email);
    }

    public <T> T asUser(String username, TxCallback<T> callback) throws Exception {
        return asUser(context, username, callback);
    }

    /**
     * Stores an active built-in user the way the user manager does once the licence allows it
     * (the licence stand-in accepts no key, so UserManager.addUser itself refuses).
     */
    public static User addUser(final ApplicationContext context, final String username, final String email) {
        return context.getBean(TxTemplate.class).execute(new TxCallback<User>() {
            public User doInTransaction(TransactionStatus status) {
                User user = new User(username);
                user.setDisplayName(username);
                user.setEmail(email);
                user.setFisheyeEnabled(true);
                user.setCrucibleEnabled(true);
                context.getBean(UserDAO.class).create(user);
                return user;
            }
        });
    }

    /** Runs the callback in a transaction as the named user. */
    public static <T> T asUser(ApplicationContext context, String username, TxCallback<T> callback) throws Exception {
        TxTemplate txTemplate = context.getBean(TxTemplate.class);
        UserManager userManager = context.getBean(UserManager.class);
        // the review tags keep the effective user provider of the context they first saw
        ReviewUtil.resetEffectiveUserProvider();
        txTemplate.pushEffectivePrincipal(userManager.createTrustedUserLogin(username), userManager.getActiveUser(username));
        try {
            return txTemplate.execute(callback);
        } finally {
            txTemplate.popEffectivePrincipal();
        }
    }

    /**
     * Dates every stored notification event an hour back, so the notification engine's next
     * scheduled send finds the quiet period it waits for before mailing them.
     */
    public static void ageNotifications(ApplicationContext context) {
        context.getBean(TxTemplate.class).execute(new TxCallback<Integer>() {
            public Integer doInTransaction(TransactionStatus status) {
                return HibernateUtil.currentSession().createQuery("update NotificationEventBase set createDateTime = :time")
                        .setLong("time", System.currentTimeMillis() - 3600000L).executeUpdate();
            }
        });
    }

    /** The directory at the path under the project, found from the working directory upwards. */
    public static File findProjectDir(String path) {
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            if (new File(dir, path).isDirectory()) {
                return new File(dir, path);
            }
        }
        throw new IllegalStateException(path + " not found above " + System.getProperty("user.dir"));
    }
}
