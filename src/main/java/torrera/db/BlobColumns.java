/*
 * Holds the name of the blob column in the earcanalscan table.
 */
package torrera.db;

public abstract class BlobColumns {
    public static String dataColumn = "_data";
}
