package dorvetix.authcenter.util;

/**
 * information of the server: install folder, name and version
 */
public class ServerInfo {
    /**
     * the install folder, ending with the file separator: the working directory
     */
    public static String base_path = System.getProperty("user.dir") + OS.FILE_SEPARATOR;

    /**
     * Together with the two version numbers, this forms the "DxServer/1.0" shown on error pages.
     */
    public static String ServerName = "DxServer";

    public static int Server_MajorVersion = 1;

    public static int Server_MinorVersion = 0;

    public static String Server_state = "";
}
