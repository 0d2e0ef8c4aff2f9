/*
 * Names the voice_print columns shared by the schema and the queries.
 */
package torrera.db;

public abstract class VoicePrintColumns {
    public static String modelNameColumn = "_model_name";
    public static String nameColumn = "_name";
    public static String updateTimeColumn = "_update_time";
}
