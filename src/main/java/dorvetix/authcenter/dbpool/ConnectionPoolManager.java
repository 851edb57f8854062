/*
 * Keeps named pools of JDBC connections behind DriverManager. The constructor registers the
 * manager as a driver, addAlias creates one pool per alias, and connect maps a prefixed URL to
 * that pool. A pool opens real connections on demand up to its limit, makes callers wait on its
 * monitor while all of them are out, and wraps each hand-out in a proxy whose close returns it. A
 * daemon thread closes free connections that have been idle too long, and giveBack closes those
 * handed out maxCheckout times.
 */
package dorvetix.authcenter.dbpool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC connection pools, served to DriverManager under the URLs jdbc:dorvetix:dbpool:<alias>.
 * close() on a connection handed out gives it back to its pool.
 */
public class ConnectionPoolManager implements Driver {
    /**
     * connect cuts off this prefix to find the alias: jdbc:dorvetix:dbpool:ac selects the pool
     * added as ac.
     */
    public static final String URL_PREFIX = "jdbc:dorvetix:dbpool:";

    private Hashtable pools = new Hashtable(); // alias -> Pool

    /**
     * @param monitorSeconds how often free connections idle for too long are closed
     */
    public ConnectionPoolManager(int monitorSeconds) throws SQLException {
        // From here on DriverManager.getConnection offers URLs to connect.
        DriverManager.registerDriver(this);
        Thread monitor = new Thread() {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(monitorSeconds * 1000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                    Enumeration xenum = pools.elements();
                    while (xenum.hasMoreElements()) {
                        ((Pool) xenum.nextElement()).closeIdle();
                    }
                }
            }
        };
        monitor.setDaemon(true);
        monitor.start();
    }

    /**
     * @param maxConn connections open at the most
     * @param idleTimeout seconds a free connection stays open
     * @param checkoutTimeout seconds a request waits for a free connection
     * @param maxCheckout times a connection is handed out before it is closed
     */
    public void addAlias(String alias, String driver, String url, Properties props, int maxConn, int idleTimeout,
            int checkoutTimeout, int maxCheckout) throws ClassNotFoundException {
        // A JDBC driver class registers itself with DriverManager when it is loaded; a missing
        // class throws before the pool is added.
        Class.forName(driver);
        pools.put(alias, new Pool(url, props, maxConn, idleTimeout, checkoutTimeout, maxCheckout));
    }

    public Connection connect(String url, Properties info) throws SQLException {
        // Returning null for other URLs lets DriverManager go on to its other drivers; an unknown
        // alias under the prefix throws instead.
        if (!acceptsURL(url)) {
            return null;
        }
        Pool pool = (Pool) pools.get(url.substring(URL_PREFIX.length()));
        if (pool == null) {
            throw new SQLException("no connection pool for " + url);
        }
        return pool.getConnection();
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * checkouts counts the hand-outs of this real connection; freeSince is when it last became
     * free.
     */
    private static class PooledConnection {
        Connection conn;
        int checkouts = 0;
        long freeSince = 0L;

        PooledConnection(Connection conn) {
            this.conn = conn;
        }
    }

    private static class Pool {
        private String url;
        private Properties props;
        private int maxConn;
        private int idleTimeout;
        private int checkoutTimeout;
        private int maxCheckout;
        /**
         * The list is first in, first out: removeFirst reuses the connection that has been free
         * longest, and addLast queues a returned one.
         */
        private LinkedList free = new LinkedList();
        /**
         * Counts real connections, free or handed out; it is raised only in getConnection and
         * lowered only in closeReal, both under the pool's lock.
         */
        private int open = 0;

        Pool(String url, Properties props, int maxConn, int idleTimeout, int checkoutTimeout, int maxCheckout) {
            this.url = url;
            this.props = props;
            this.maxConn = maxConn;
            this.idleTimeout = idleTimeout;
            this.checkoutTimeout = checkoutTimeout;
            this.maxCheckout = maxCheckout;
        }

        synchronized Connection getConnection() throws SQLException {
            // With checkoutTimeout 600 the deadline is 600000 ms from now.
            long deadline = System.currentTimeMillis() + checkoutTimeout * 1000L;
            // A caller waits only when nothing is free and the limit is reached, and it rechecks
            // after each wake-up because another waiter may take the connection first.
            while (free.isEmpty() && open >= maxConn) {
                long wait = deadline - System.currentTimeMillis();
                // This is checked before wait, because wait(0) would wait without end; a
                // checkoutTimeout of 0 throws at once on a full pool.
                if (wait <= 0) {
                    throw new SQLException("no free connection in " + checkoutTimeout + " seconds: " + url);
                }
                try {
                    wait(wait);
                } catch (InterruptedException e) {
                    throw new SQLException("interrupted while waiting for a connection");
                }
            }
            PooledConnection pc;
            if (free.isEmpty()) {
                // If opening throws, open stays unchanged.
                pc = new PooledConnection(DriverManager.getConnection(url, props));
                open++;
            } else {
                pc = (PooledConnection) free.removeFirst();
            }
            pc.checkouts++;
            return handOut(pc);
        }

        private Connection handOut(PooledConnection pc) {
            // Each hand-out gets a new proxy with its own returned flag, so closing the same proxy
            // twice does not give the connection back twice.
            InvocationHandler handler = new InvocationHandler() {
                private boolean returned = false;

                public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                    // Only the no-argument close is taken over; other calls go to the real
                    // connection, and their exception is unwrapped so callers see the SQLException
                    // itself.
                    if (m.getName().equals("close") && m.getParameterCount() == 0) {
                        if (!returned) {
                            returned = true;
                            giveBack(pc);
                        }
                        return null;
                    }
                    try {
                        return m.invoke(pc.conn, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
            };
            return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                    new Class[] {Connection.class}, handler);
        }

        synchronized void giveBack(PooledConnection pc) {
            // With maxCheckout 10, the tenth return closes the real connection instead of freeing
            // it.
            if (pc.checkouts >= maxCheckout) {
                closeReal(pc);
            } else {
                pc.freeSince = System.currentTimeMillis();
                free.addLast(pc);
            }
            // Wakes waiters either way: a free connection or a lower open count lets one of them
            // go on.
            notifyAll();
        }

        synchronized void closeIdle() {
            long now = System.currentTimeMillis();
            Iterator it = free.iterator();
            while (it.hasNext()) {
                PooledConnection pc = (PooledConnection) it.next();
                // With idleTimeout 30, a connection free for over 30000 ms is removed and closed.
                if (now - pc.freeSince > idleTimeout * 1000L) {
                    it.remove();
                    closeReal(pc);
                }
            }
            notifyAll();
        }

        private void closeReal(PooledConnection pc) {
            // Lowered before close, so the slot counts as free even when closing throws.
            open--;
            try {
                pc.conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
