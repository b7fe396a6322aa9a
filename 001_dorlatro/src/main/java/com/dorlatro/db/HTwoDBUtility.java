/*
 * Converts an H2 database from the older page-store file (.h2.db) to the MV format, and rebuilds
 * an MV database (.mv.db); both follow the same four steps. The steps are: delete any leftover
 * script file, export the database to SQL with Script.process, rename the database file to a .bak
 * name, and import the script into a new database opened with MV_STORE=TRUE. A failing step logs
 * an error and returns without throwing. If the rename fails the script is deleted, and if the
 * import fails the backup is moved back. After success, the .bak and .sql files stay on disk.
 */
package com.dorlatro.db;

import com.dorlatro.util.FileUtility;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;

import org.h2.tools.RunScript;
import org.h2.tools.Script;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTwoDBUtility {

    private static Logger logger = LoggerFactory.getLogger(HTwoDBUtility.class);
    
    private static String H2_DB_EXT     = ".h2.db";
    private static String H2_DB_BAK_EXT = ".h2.db.bak";
    private static String H2_SQL_EXT    = ".h2.db.sql";

    private static String MV_DB_EXT     = ".mv.db";
    private static String MV_DB_BAK_EXT = ".mv.db.bak";
    private static String MV_SQL_EXT    = ".mv.db.sql";
    
    /**
     * Appended to URLs here and in HTwoDB so that newly created databases use the MV format.
     */
    public static String DB_URL_PARAMS = "MV_STORE=TRUE";
    
    public static boolean isPageStore(String dbDir, String dbName) {
        // NOFOLLOW_LINKS makes a symbolic link at this path count as the link itself, not its
        // target.
        Path dbPath = Paths.get(dbDir, dbName + H2_DB_EXT);
        
        return Files.exists(dbPath, new LinkOption[]{LinkOption.NOFOLLOW_LINKS});
    }
    
    public static void pageStoreToMVStore (
            String dbDir, String dbName, String user, String password
        ) {
        
        Path dbPath = Paths.get(dbDir, dbName + H2_DB_EXT);
        
        if (!Files.exists(dbPath, new LinkOption[]{LinkOption.NOFOLLOW_LINKS})) {
            logger.warn("Cannot upgrade H2 DB: " + dbPath);
            return;
        }
        
        logger.info("Upgrading H2 DB: " + dbPath);
        
        Path sqlPath = Paths.get(dbDir, dbName + H2_SQL_EXT);
        try {
            // Clears any script left from an earlier attempt before exporting to the same path; if
            // it cannot be deleted, the upgrade stops with the database untouched.
            FileUtility.deleteFile(sqlPath);
        } catch (IOException e) {
            logger.error("Failed to upgrade H2 DB: " + dbPath, e);
            return;
        }

        // Create sql from existing db
        String dbUrl = "jdbc:h2:" + dbDir + "/" + dbName;
        try {
            // Writes the whole existing database as SQL statements to sqlPath.
            Script.process(dbUrl, user, password, sqlPath.toString(), "", "");
        } catch (SQLException e) {
            logger.error("Failed to upgrade H2 DB: " + dbPath, e);
            return;
        }
        
        // Rename existing db
        Path dbBakPath = Paths.get(dbDir, dbName + H2_DB_BAK_EXT);
        try {
            // Moving the file aside makes the import below create a new database under the same
            // name instead of writing into the old file.
            FileUtility.moveFileToFile(dbPath, dbBakPath);
        } catch (IOException e) {
            logger.error("Failed to upgrade H2 DB: " + dbPath, e);

            // The rename failed, so the database is untouched and only the script is removed; a
            // failure to delete it is ignored.
            try {
                FileUtility.deleteFile(sqlPath);
            } catch (IOException e1) {
            }
            return;
        }
        
        // Create db from sql
        dbUrl = dbUrl + ";TRACE_LEVEL_FILE=4;" + DB_URL_PARAMS;
        try {
            // The null charset means the default one, and false stops the import at the first
            // failing statement.
            RunScript.execute(dbUrl, user, password, sqlPath.toString(), null, false);
        } catch (SQLException e) {
            logger.error("Failed to upgrade H2 DB: " + dbPath, e);
            
            // Moving the backup back puts the original file at its path again; if that move fails
            // too, the error is ignored.
            try {
                // Rollback
                FileUtility.moveFileToFile(dbBakPath, dbPath);
            } catch (IOException e1) {
            }
            return;
        }
    }
    
    /**
     * Follows the same steps as pageStoreToMVStore, but on the .mv.db file, so the database is
     * rewritten from its own export into a freshly created MV file.
     */
    public static void rebuid (String dbDir, String dbName, String user, String password) {
        Path dbPath = Paths.get(dbDir, dbName + MV_DB_EXT);
        
        if (!Files.exists(dbPath, new LinkOption[]{LinkOption.NOFOLLOW_LINKS})) {
            logger.warn("Cannot rebuild H2 DB: " + dbPath);
            return;
        }
        
        logger.info("Rebuilding H2 DB: " + dbPath);
        
        Path sqlPath = Paths.get(dbDir, dbName + MV_SQL_EXT);
        try {
            FileUtility.deleteFile(sqlPath);
        } catch (IOException e) {
            logger.error("Failed to rebuild H2 DB: " + dbPath, e);
            return;
        }

        // Create sql from existing db
        String dbUrl = "jdbc:h2:" + dbDir + "/" + dbName;
        try {
            Script.process(dbUrl, user, password, sqlPath.toString(), "", "");
        } catch (SQLException e) {
            logger.error("Failed to rebuild H2 DB: " + dbPath, e);
            return;
        }
        
        // Rename existing db
        Path dbBakPath = Paths.get(dbDir, dbName + MV_DB_BAK_EXT);
        try {
            FileUtility.moveFileToFile(dbPath, dbBakPath);
        } catch (IOException e) {
            logger.error("Failed to rebuild H2 DB: " + dbPath, e);

            try {
                FileUtility.deleteFile(sqlPath);
            } catch (IOException e1) {
            }
            return;
        }
        
        // Create db from sql
        dbUrl = dbUrl + ";TRACE_LEVEL_FILE=4;" + DB_URL_PARAMS;
        try {
            RunScript.execute(dbUrl, user, password, sqlPath.toString(), null, false);
        } catch (SQLException e) {
            logger.error("Failed to rebuild H2 DB: " + dbPath, e);
            
            try {
                // Rollback
                FileUtility.moveFileToFile(dbBakPath, dbPath);
            } catch (IOException e1) {
            }
            return;
        }
    }
}
