package torrera.db;

/**
 * Column names for the assistant table. TorreRaDbHelper builds its create statement from these.
 */
public abstract class AssistantColumns {
    public static String deviceColumn = "_device";
    public static String idColumn = "_id";
    public static String packageNameColumn = "_package_name";
    public static String volumeColumn = "_volume";
}
