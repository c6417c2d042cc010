/*
 * Maps integer database kind codes to display names.
 */
package kd.bos.ksql;

/**
 * Codes of the database kinds.
 */
public class DbType {

    public static final int UNKNOWN = 0;
    public static final int MYSQL = 1;
    public static final int ORACLE = 2;
    public static final int POSTGRESQL = 3;
    public static final int SQLSERVER = 4;
    public static final int H2 = 5;

    private static final String[] names = {"Unknown", "MySQL", "Oracle", "PostgreSQL", "SQLServer", "H2"};

    /**
     * Codes of zero or less, or past the end of the table, fall back to Unknown; for example, 3
     * gives PostgreSQL and 7 gives Unknown.
     */
    public static String getName(int dbType) {
        return dbType > 0 && dbType < names.length ? names[dbType] : names[UNKNOWN];
    }
}
