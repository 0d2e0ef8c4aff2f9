/*
 * Names the customized_sound columns shared by the schema and the queries.
 */
package torrera.db;

public abstract class SoundColumns {
    public static String leftColumn = "_left";
    public static String nameColumn = "_name";
    public static String rightColumn = "_right";
    public static String updateTimeColumn = "_update_time";
}
