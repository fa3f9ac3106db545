package com.evbevex.fisheye.user.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

/**
 * An in-memory directory server listening on a free port of the loopback interface, holding
 * "dc=example,dc=com", its unit "ou=people" and one person there (uid, cn, sn, mail uid@example.com,
 * userPassword).
 */
public final class TestDirectory {

    private TestDirectory() {
    }

    /** Starts the directory with the person; the caller shuts it down. */
    public static InMemoryDirectoryServer startWithPerson(String uid, String commonName, String surname, String password) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("test", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        directory.add("dn: ou=people,dc=example,dc=com", "objectClass: top", "objectClass: organizationalUnit", "ou: people");
        directory.add("dn: uid=" + uid + ",ou=people,dc=example,dc=com", "objectClass: top", "objectClass: inetOrgPerson",
                "uid: " + uid, "cn: " + commonName, "sn: " + surname, "mail: " + uid + "@example.com", "userPassword: " + password);
        directory.startListening();
        return directory;
    }
}
