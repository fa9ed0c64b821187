// Stand-in for the ActiveAndroid ORM (not served by any registry): opens the app's SQLite database,
// creates model tables from their annotations and wraps its transactions.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class ActiveAndroid {

    private static final String DATABASE_NAME = "Application.db";

    private static SQLiteDatabase sDatabase;

    private ActiveAndroid() {
    }

    /**
     * Opens the database of this context, closing the one a previous call opened.
     */
    public static synchronized void initialize(Context context) {
        if (sDatabase != null) {
            sDatabase.close();
        }
        sDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
    }

    public static synchronized SQLiteDatabase getDatabase() {
        return sDatabase;
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    /**
     * Commits when setTransactionSuccessful was called, else rolls back.
     */
    public static void endTransaction() {
        getDatabase().endTransaction();
    }

    /**
     * Creates the table of the class if missing and returns its name.
     */
    public static String getTableName(Class<? extends Model> type) {
        String table = type.getAnnotation(Table.class).name();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table
                + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : getColumnFields(type)) {
            Column column = field.getAnnotation(Column.class);
            Class<?> fieldType = field.getType();
            String sqlType = "INTEGER";
            if (fieldType == String.class) {
                sqlType = "TEXT";
            } else if (fieldType == double.class || fieldType == float.class) {
                sqlType = "REAL";
            }
            sql.append(", ").append(column.name()).append(" ").append(sqlType);
            if (column.unique()) {
                sql.append(" UNIQUE");
            }
        }
        sql.append(")");
        getDatabase().execSQL(sql.toString());
        return table;
    }

    /**
     * The @Column fields of the class and its superclasses, made accessible.
     */
    public static List<Field> getColumnFields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
