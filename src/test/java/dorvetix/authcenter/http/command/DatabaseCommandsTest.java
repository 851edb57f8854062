/*
 * Exercises getuser, getgroup, getdomains and refreshdomains through the running test server,
 * against rows the test writes itself. The server is started first and the rows are reset; after
 * the tests they are deleted again. Each command is sent with the configured login, and answers
 * are checked as text: on success, a 0 line followed by an XML record and a closing dot line, or a
 * bare 1 line when nothing is found.
 */
package dorvetix.authcenter.http.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import dorvetix.authcenter.TestServer;
import dorvetix.authcenter.util.ServerInfo;
import dorvetix.authcenter.util.SysConf;

/**
 * the four commands in database mode, through the running server, on rows that the test puts into MariaDB
 */
public class DatabaseCommandsTest {
    @BeforeAll
    static void rows() throws Exception {
        // execute uses the pool ac, so the server is started before any statement runs.
        TestServer.start();
        // The server runs in this JVM, so setting the static field here selects database mode for
        // the commands.
        SysConf.auth_type = SysConf.AUTHTYPE_DATABASE;
        // example.com and example.org get modifytime 1000 and 2000, which the refresh test relies
        // on; the group big repeats joe, 300 times, giving 1200 characters of users for the
        // long-answer test.
        execute("insert into domains (name,helodomain,bdefault,enablereg,users,license,state,modifytime) values "
                + "('example.com','mail.example.com','1','0',2,'',0,1000),"
                + "('example.org','mail.example.org','0','0',1,'',3,2000)",
                "insert into account values ('example.com','joe','secret','1','1','1','1','0','1','0','1',100,1000,1500)",
                "insert into tgroup values ('example.com','staff','Staff','all','1','0','joe,ann'),"
                + "('example.com','big','Big','all','1','0',repeat('joe,',300))");
    }

    @AfterAll
    static void clean() throws Exception {
        // With no statements, execute only deletes, so the rows are removed again.
        execute();
    }

    /** deletes the test's rows, then runs these statements */
    static void execute(String... sqls) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:dorvetix:dbpool:ac");
                Statement stm = conn.createStatement()) {
            // Deleting first lets the inserts succeed even when an earlier run left its rows
            // behind.
            stm.executeUpdate("delete from domains where name in ('example.com','example.org')");
            stm.executeUpdate("delete from account where domain='example.com'");
            stm.executeUpdate("delete from tgroup where domain='example.com'");
            for (String sql : sqls) {
                stm.executeUpdate(sql);
            }
        }
    }

    @Test
    void getUser() throws Exception {
        Path log = Paths.get(ServerInfo.base_path, "log", "sys.log");
        long before = Files.size(log);
        // The attribute modifytime 1500 comes from the last column of joe's row.
        String answer = TestServer.command("getuser", "domain: example.com", "username: joe");
        assertTrue(answer.startsWith("0\r\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                + "<user modifytime=\"1500\">\r\n"), answer);
        assertTrue(answer.contains("<username>joe</username>\r\n<password>secret</password>\r\n"
                + "<usertype>1</usertype>"), answer);
        assertTrue(answer.contains("<enable_imap4>0</enable_imap4>"), answer);
        assertTrue(answer.contains("<enable_sms>1</enable_sms>"), answer);
        assertTrue(answer.contains("<max_mailbox_size>100</max_mailbox_size>\r\n"
                + "<max_mailbox_msgs>1000</max_mailbox_msgs>"), answer);
        assertTrue(answer.endsWith("</user>\r\n\r\n.\r\n"), answer);
        // the server logs after it has answered
        String logged = "";
        // Polls up to 50 times at 100 ms, about 5 seconds, because the log line may be written
        // after the answer arrives.
        for (int i = 0; i < 50 && !logged.contains("get user joe@example.com"); i++) {
            Thread.sleep(100);
            logged = TestServer.readFrom(log, before);
        }
        assertTrue(logged.contains("get user joe@example.com"), logged);

        assertEquals("1\r\n", TestServer.command("getuser", "domain: example.com", "username: nobody"));
    }

    /** getgroup answers the group staff of example.com, which both the rows and the LDIF hold, and 1 elsewhere */
    static void assertStaffGroup() throws Exception {
        assertEquals("0\r\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<group>\r\n<realname>Staff</realname>\r\n"
                + "<receivecond>all</receivecond>\r\n<remaincopy>1</remaincopy>\r\n<replacercpt>0</replacercpt>\r\n"
                + "<users>joe,ann</users>\r\n</group>\r\n\r\n.\r\n",
                TestServer.command("getgroup", "domain: example.com", "username: staff"));
        // example.org has no groups among the rows, so the answer is 1.
        assertEquals("1\r\n", TestServer.command("getgroup", "domain: example.org", "username: staff"));
    }

    @Test
    void getGroup() throws Exception {
        assertStaffGroup();
    }

    @Test
    void aLongAnswerDeclaresItsWholeLength() throws Exception {
        // Sent by hand rather than through command, so the headers stay available for the length
        // check.
        String answer = TestServer.send(TestServer.acRequest("/", "method: getgroup", "loginusername: "
                + SysConf.login_username, "loginpassword: " + SysConf.login_password, "domain: example.com",
                "username: big"));
        String body = answer.substring(answer.indexOf("\r\n\r\n") + 4);
        assertTrue(body.endsWith("</group>\r\n\r\n.\r\n"), body);
        // The declared Content-Length must equal the whole body, including the 1200 characters of
        // users.
        assertTrue(answer.contains("\r\nContent-Length: " + body.length() + "\r\n"), answer);
    }

    @Test
    void getDomains() throws Exception {
        String answer = TestServer.command("getdomains");
        assertTrue(answer.startsWith("0\r\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<DOMAINS>\r\n"), answer);
        assertTrue(answer.contains("<DOMAIN NAME=\"example.com\" HELODOMAIN=\"mail.example.com\" DEFAULT=\"1\" "
                + "STATE=\"0\" USERS=\"2\"></DOMAIN>\r\n"), answer);
        assertTrue(answer.contains("<DOMAIN NAME=\"example.org\" HELODOMAIN=\"mail.example.org\" DEFAULT=\"0\" "
                + "STATE=\"3\" USERS=\"1\"></DOMAIN>\r\n"), answer);
        // The record ends with </DOMAINS>, CRLF and a dot line; the parse below drops 3 characters
        // in front and 5 behind, leaving the XML alone.
        assertTrue(answer.endsWith("</DOMAINS>\r\n.\r\n"), answer);
        // an XML parser reads the record
        DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(answer.substring(3, answer.length() - 5))));
    }

    @Test
    void refreshDomainsOnlyWhenADomainIsNewer() throws Exception {
        // 1999 is newer than example.com's 1000 but older than example.org's 2000, and the answer
        // still lists both domains.
        String answer = TestServer.command("refreshdomains", "modifytime: 1999");
        assertTrue(answer.startsWith("0\r\n"), answer);
        assertTrue(answer.contains("<DOMAIN NAME=\"example.com\""), answer);
        assertTrue(answer.contains("<DOMAIN NAME=\"example.org\""), answer);
        // A time after every row gets 1.
        assertEquals("1\r\n", TestServer.command("refreshdomains", "modifytime: 900000000000000"));
        // a modifytime that is no number is answered 1, and each such request gives its connection back
        for (int i = 0; i <= SysConf.db_max_connections; i++) {
            // db_max_connections + 1 failing requests is one more than the pool size DBInit sets;
            // a connection kept by a failed request would leave later requests waiting past the
            // 10-second socket timeout of send, and getdomains afterwards must still get a
            // connection.
            assertEquals("1\r\n", TestServer.command("refreshdomains", "modifytime: soon"));
        }
        assertTrue(TestServer.command("getdomains").startsWith("0\r\n"));
    }

    @Test
    void wrongLoginIsRefused() throws Exception {
        String answer = TestServer.send(TestServer.acRequest("/", "method: getuser", "loginusername: "
                + SysConf.login_username, "loginpassword: wrong", "domain: example.com", "username: joe"));
        assertTrue(answer.endsWith("\r\n\r\n5\r\n"), answer);
    }
}
