/*
 * Runs getuser, getdomains and refreshdomains through the running test server, plus a group check
 * and a refused-login check, while the server reads accounts from an in-memory LDAP directory
 * loaded from an LDIF file. Setup starts the server, then the directory on the configured LDAP
 * port, then switches the global auth type to LDAP. Teardown switches it back and stops the
 * directory. All tests share this one directory and the static SysConf state, so a test that adds
 * entries must reload the LDIF before it ends.
 */
package dorvetix.authcenter.http.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import dorvetix.authcenter.TestServer;
import dorvetix.authcenter.util.SysConf;
import ldap.LdapDirectory;

/**
 * the four commands in LDAP mode, through the running server, against the stand-in directory of stubs/ldap
 */
public class LdapCommandsTest {
    /**
     * Shared by every test; the many-domains test adds entries to it and reloads the LDIF
     * afterwards.
     */
    private static InMemoryDirectoryServer directory;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        directory = LdapDirectory.start("stubs/ldap/directory.ldif", SysConf.ldap_port);
        // SysConf fields are static, so this switch applies to every test in the same JVM until
        // stop resets it.
        SysConf.auth_type = SysConf.AUTHTYPE_LDAP;
    }

    @AfterAll
    static void stop() {
        SysConf.auth_type = SysConf.AUTHTYPE_DATABASE;
        // Passing true also closes client connections that are still open to the directory.
        directory.shutDown(true);
    }

    @Test
    void getUser() throws Exception {
        String answer = TestServer.command("getuser", "domain: example.com", "username: joe");
        assertEquals("0\r\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<user modifytime=\"1500\">\r\n<general>\r\n"
                + "<username>joe</username>\r\n<password>secret</password>\r\n<usertype>1</usertype>\r\n"
                + "</general>\r\n<services>\r\n<enable>1</enable>\r\n<enable_smtp>1</enable_smtp>\r\n"
                + "<enable_pop3>1</enable_pop3>\r\n<enable_imap4>0</enable_imap4>\r\n"
                + "<enable_webaccess>1</enable_webaccess>\r\n<enable_localdomain>0</enable_localdomain>\r\n"
                + "<enable_sms>0</enable_sms>\r\n</services>\r\n<mailbox>\r\n"
                + "<max_mailbox_size>100</max_mailbox_size>\r\n<max_mailbox_msgs>1000</max_mailbox_msgs>\r\n"
                + "</mailbox>\r\n</user>\r\n\r\n.\r\n", answer);
        assertEquals("1\r\n", TestServer.command("getuser", "domain: example.com", "username: nobody"));
        // A username of "*" gets status 1 like an unknown user, so it is not taken as a pattern
        // that matches every entry.
        assertEquals("1\r\n", TestServer.command("getuser", "domain: example.com", "username: *"));
    }

    @Test
    void getGroup() throws Exception {
        DatabaseCommandsTest.assertStaffGroup();
    }

    @Test
    void getDomainsLeavesOutRoot() throws Exception {
        // The root domain entry is left out of the list, and example.com reports 2 users.
        assertEquals("0\r\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<DOMAINS>\r\n"
                + "<DOMAIN NAME=\"example.com\" HELODOMAIN=\"mail.example.com\" DEFAULT=\"1\" STATE=\"0\" USERS=\"2\">"
                + "</DOMAIN>\r\n"
                + "<DOMAIN NAME=\"example.org\" HELODOMAIN=\"mail.example.org\" DEFAULT=\"0\" STATE=\"1\" USERS=\"0\">"
                + "</DOMAIN>\r\n</DOMAINS>\r\n.\r\n", TestServer.command("getdomains"));
    }

    @Test
    void getDomainsAnswersOneWhenTheDirectoryHoldsMoreDomainsThanItReads() throws Exception {
        // Adds 1000 extra domain entries under the base; the server then answers only status 1
        // rather than a partial list.
        for (int i = 0; i < 1000; i++) {
            directory.add("dn: domain=d" + i + ".example.net,o=dorvetix", "domain: d" + i + ".example.net");
        }
        try {
            assertEquals("1\r\n", TestServer.command("getdomains"));
        } finally {
            // Passing true clears the directory before loading, so the added domains go even if
            // the assertion failed.
            directory.importFromLDIF(true, "stubs/ldap/directory.ldif");
        }
    }

    /** the live threads of the LDAP connections that the server has open */
    private static long ldapConnections() {
        // Counts matching threads across the whole JVM by name prefix, not only those the server
        // opened.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("LDAPConnThread"))
                .count();
    }

    @Test
    void refreshDomainsOnlyWhenADomainOtherThanRootIsNewer() throws Exception {
        String answer = TestServer.command("refreshdomains");
        assertTrue(answer.startsWith("0\r\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<DOMAINS>\r\n"), answer);
        assertTrue(answer.contains("<DOMAIN NAME=\"example.org\" HELODOMAIN=\"mail.example.org\""), answer);
        assertFalse(answer.contains("<DOMAIN NAME=\"root\""), answer);
        // With modifytime 1999 the reply equals the reply sent with no modifytime, so when a
        // non-root domain is newer the whole list comes back.
        assertEquals(answer, TestServer.command("refreshdomains", "modifytime: 1999"));
        // only the root domain's modifytime (9000) is newer than this
        assertEquals("1\r\n", TestServer.command("refreshdomains", "modifytime: 2000"));
        // and it closes its connection to the directory then too
        for (int i = 0; i < 50 && ldapConnections() > 0; i++) {
            Thread.sleep(100);
        }
        // The loop above polls up to 50 times at 100 ms, about 5 s, for the connection threads to
        // end before none may remain.
        assertEquals(0, ldapConnections());
    }

    @Test
    void wrongLoginIsRefused() throws Exception {
        String answer = TestServer.send(TestServer.acRequest("/", "method: getdomains", "loginusername: "
                + SysConf.login_username, "loginpassword: wrong"));
        // A refused login ends with a blank line and then status 5, and carries no domain list.
        assertTrue(answer.endsWith("\r\n\r\n5\r\n"), answer);
        assertFalse(answer.contains("DOMAINS"));
    }
}
