/*
 * Checks the pool against the configured database. Each test adds its own alias to one shared
 * manager, so tests never share connections, then takes connections through DriverManager and
 * tells real connections apart by the database's connection id. The cases cover waiting at the
 * limit, reuse after close, the wait timeout, unknown aliases and retirement.
 */
package dorvetix.authcenter.dbpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dorvetix.authcenter.util.SysConf;

/**
 * the pool's rules, on the MariaDB database of the settings
 */
public class ConnectionPoolManagerTest {
    private static ConnectionPoolManager mgr;

    @BeforeAll
    static void manager() throws Exception {
        SysConf.init();
        // The monitor runs every second, so the idle timeout in the retirement test takes effect
        // within its 3-second sleep.
        mgr = new ConnectionPoolManager(1);
    }

    private static void alias(String alias, int maxConn, int idleTimeout, int checkoutTimeout, int maxCheckout)
            throws Exception {
        Properties props = new Properties();
        props.put("user", SysConf.db_user);
        props.put("password", SysConf.db_password);
        mgr.addAlias(alias, SysConf.db_driver, SysConf.db_url, props, maxConn, idleTimeout, checkoutTimeout,
                maxCheckout);
    }

    private static Connection get(String alias) throws SQLException {
        return DriverManager.getConnection("jdbc:dorvetix:dbpool:" + alias);
    }

    /** the database's own id of the real connection */
    private static long id(Connection conn) throws SQLException {
        // connection_id() identifies the real connection behind the proxy, so two hand-outs with
        // the same id reused one connection.
        try (Statement stm = conn.createStatement(); ResultSet rs = stm.executeQuery("select connection_id()")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void moreCallersThanMaxConnWaitAndAllFinish() throws Exception {
        // Six threads share two connections; each holds one for 200 ms, so about 600 ms in all
        // stays well under the 30-second checkout wait.
        alias("many", 2, 60, 30, 100);
        AtomicInteger held = new AtomicInteger();
        AtomicInteger mostHeld = new AtomicInteger();
        AtomicInteger finished = new AtomicInteger();
        Set ids = Collections.synchronizedSet(new HashSet());
        Thread[] threads = new Thread[6];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread(() -> {
                try {
                    Connection conn = get("many");
                    // held rises after the connection is taken and falls before close, so mostHeld
                    // counts only connections really out.
                    mostHeld.accumulateAndGet(held.incrementAndGet(), Math::max);
                    ids.add(id(conn));
                    Thread.sleep(200);
                    held.decrementAndGet();
                    conn.close();
                    finished.incrementAndGet();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            threads[i].start();
        }
        for (Thread t : threads) {
            t.join(20000);
        }
        assertEquals(6, finished.get());
        assertEquals(2, mostHeld.get());
        // Two ids show that waiting threads reused the two connections instead of opening new
        // ones.
        assertEquals(2, ids.size());
    }

    @Test
    void closeGivesTheConnectionBackOpen() throws Exception {
        alias("back", 1, 60, 1, 100);
        Connection conn = get("back");
        long first = id(conn);
        conn.close();
        // The second close of the same proxy is ignored, so the pool still holds exactly one free
        // connection.
        conn.close();
        Connection again = get("back");
        assertEquals(first, id(again));
        // With maxConn 1 and the connection out, a further request waits one second and throws.
        assertThrows(SQLException.class, () -> get("back"));
        again.close();
    }

    @Test
    void theWaitForAFreeConnectionTimesOut() throws Exception {
        alias("busy", 1, 60, 1, 100);
        Connection conn = get("busy");
        long start = System.currentTimeMillis();
        assertThrows(SQLException.class, () -> get("busy"));
        // checkoutTimeout 1 sets a deadline 1000 ms ahead; the check allows 100 ms less than that.
        assertTrue(System.currentTimeMillis() - start >= 900);
        conn.close();
        get("busy").close();
    }

    @Test
    void anUnknownAliasThrows() {
        assertThrows(SQLException.class, () -> get("never-added"));
    }

    @Test
    void connectionsAreRetiredAfterMaxCheckoutAndIdleTimeout() throws Exception {
        // With maxCheckout 2, the second return closes the first connection; with idleTimeout 1,
        // the monitor closes the freed second one during the sleep.
        alias("retire", 1, 1, 30, 2);
        Connection conn = get("retire");
        long first = id(conn);
        conn.close();
        conn = get("retire");
        assertEquals(first, id(conn));
        conn.close();
        conn = get("retire");
        long second = id(conn);
        assertNotEquals(first, second);
        conn.close();
        Thread.sleep(3000);
        conn = get("retire");
        assertNotEquals(second, id(conn));
        conn.close();
    }
}
