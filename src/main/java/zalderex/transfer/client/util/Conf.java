package zalderex.transfer.client.util;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import zalderex.transfer.client.core.TriggeredInputStream;

/**
 * Configuration of a transfer: properties and resources.
 */
public class Conf {

    /**
     * When true, no local file is ever deleted after upload.
     */
    public static boolean SAFE = false;

    private Properties properties = null;

    private Properties resources = null;

    /**
     * @param properties Configuration properties
     * @param resources Resources, may be null
     */
    public Conf(Properties properties, Properties resources) {
        this.properties = properties;
        // Resources may be null, and then every getResource call returns null.
        this.resources = resources;
    }

    /**
     * @return The property, or null
     */
    public String getProperty(String key) {
        // A Conf without properties reads as having every key unset.
        return properties == null ? null : properties.getProperty(key);
    }

    /**
     * @return The resource, or null
     */
    public String getResource(String key) {
        return resources == null ? null : resources.getProperty(key);
    }

    /**
     * @return The configuration properties
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * @return in, reporting what is read to the listeners
     */
    public InputStream getTriggeredInputStream(InputStream in, List listeners) {
        // This is where every upload stream gets its progress reporting.
        return new TriggeredInputStream(in, listeners);
    }
}
