/*
 * Stand-in for the LDAP directory server that AuthCenter reads in LDAP mode (auth_type=ldap).
 * It is not part of AuthCenter: it starts UnboundID's in-memory directory server on localhost,
 * schema checking off, loaded from an LDIF file whose first entry is the base.
 * Start: java -cp "target/lib/*" stubs/ldap/LdapDirectory.java [ldif file] [port]
 */
package ldap;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

public class LdapDirectory {
    public static InMemoryDirectoryServer start(String ldif, int port) throws Exception {
        LDIFReader reader = new LDIFReader(ldif);
        String base = reader.readEntry().getDN();
        reader.close();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
        config.setSchema(null);
        config.setListenerConfigs(
                InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, ldif);
        server.startListening();
        return server;
    }

    public static void main(String[] args) throws Exception {
        String ldif = args.length > 0 ? args[0] : "stubs/ldap/directory.ldif";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 10389;
        start(ldif, port);
        System.out.println("LDAP stand-in listening on localhost:" + port + ", loaded from " + ldif);
    }
}
