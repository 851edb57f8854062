package dorvetix.authcenter.util;

import java.io.File;

/**
 * facts of the operating system
 */
public class OS {
    /**
     * It is "/" or "\" by platform, and it joins the install folder to its conf and log folders.
     */
    public static final String FILE_SEPARATOR = File.separator;
}
