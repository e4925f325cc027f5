package race;

/**
 * Texts loaded from the /txt resource, one a line, read by id.
 */
public class ResourceKeys {

	public static final String[] texts = new String[37];
}
