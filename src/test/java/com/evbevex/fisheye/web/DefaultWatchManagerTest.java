package com.evbevex.fisheye.web;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.template.TemplateManager;
import com.atlassian.fecru.user.EffectiveUserProviderImpl;
import com.atlassian.fecru.user.UserDAO;
import com.atlassian.fisheye.activity.ActivityItemManager;
import com.atlassian.fisheye.spi.TxTemplate;
import com.evbevex.crucible.CrucibleTestInstance;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config1.SmtpType;
import com.evbevex.fisheye.mail.Mailer;
import com.evbevex.fisheye.mail.SmtpSink;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.SpecificRepositorySearcher;
import com.evbevex.fisheye.testutil.ScannedRepositoryInstance;

import java.math.BigInteger;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A user watching a folder of a repository gets an e-mail of a new commit there once
 * the repository has scanned it. Behind the licence check: the watch manager's activity search
 * reaches the repository's changesets through DelegatingRepositorySearcher, which answers only
 * under a licence that includes FishEye and then hands the search to SpecificRepositorySearcher;
 * the watch manager here is given that searcher in its place.
 */
public class DefaultWatchManagerTest {
    @Rule
    public ScannedRepositoryInstance fe = new ScannedRepositoryInstance();

    @Test
    public void commitUnderAWatchedFolderIsMailed() throws Exception {
        try (SmtpSink smtp = new SmtpSink(9320, 9339)) {
            // as the SMTP settings page does
            SmtpType settings = SmtpType.Factory.newInstance();
            settings.setHost("127.0.0.1");
            settings.setPort(BigInteger.valueOf(smtp.getPort()));
            AppConfig.getsConfig().getConfig().setSmtp(settings);
            Mailer mailer = fe.getContext().getBean(Mailer.class);
            mailer.reload(settings);

            // the context's watch manager, whose search needs the licence, leaves the events to ours
            ((DefaultWatchManager) fe.getBean("watchManager")).release();
            final SpecificRepositorySearcher searcher = fe.getContext().getBean(SpecificRepositorySearcher.class);
            // what DelegatingRepositorySearcher hands a search in one repository to once the licence allows FishEye
            ActivityItemManager behindTheCheck = (params, user, monitor) -> searcher.findActivityItems(params, user, monitor);
            DefaultWatchManager watches = new DefaultWatchManager(fe.getContext().getBean(TxTemplate.class),
                    fe.getContext().getBean(WatchDAO.class), fe.getContext().getBean(UserDAO.class),
                    fe.getContext().getBean(EventPublisher.class), behindTheCheck,
                    fe.getContext().getBean(RepositoryManager.class), fe.getContext().getBean(CommitterUserMappingManager.class),
                    fe.getContext().getBean(TemplateManager.class), mailer, fe.getContext().getBean(EffectiveUserProviderImpl.class));
            watches.init();
            watches.afterPropertiesSet();
            try {
                // carol (instant watch mode by default) watches "docs"; the rule dates its commits a day back,
                // so the watch is marked as last checked before them
                CrucibleTestInstance.addUser(fe.getContext(), "carol", "carol@example.com");
                Watch watch = watches.addWatch("carol", ScannedRepositoryInstance.REPOSITORY_NAME, new Path("docs"));
                watch.setLastChecked(0);
                watches.updateWatch(watch);

                fe.commit("alice", "docs/guide.txt", "a guide\n");
                fe.rescan();

                SmtpSink.Message mail = smtp.poll(20, TimeUnit.SECONDS);
                assertNotNull("no mail sent", mail);
                assertEquals(Collections.singletonList("carol@example.com"), mail.recipients);
                String subject = mail.header("Subject");
                assertTrue(subject, subject.startsWith("[FishEye]testrep:/docs "));
                assertTrue(subject, subject.endsWith(": change docs/guide.txt"));
            } finally {
                watches.release();
                watches.stop();
            }
        }
    }
}
