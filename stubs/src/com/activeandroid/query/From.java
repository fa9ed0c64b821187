// Stand-in for the ActiveAndroid ORM (not served by any registry): the where/orderBy part of a Select or
// Delete, run against SQLite with the where values bound as parameters.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {

    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private String mWhere;
    private String[] mArgs;
    private String mOrderBy;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    /**
     * Booleans bind as 1/0, other values as their String.valueOf.
     */
    public From where(String clause, Object... args) {
        mWhere = clause;
        mArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof Boolean) {
                mArgs[i] = ((Boolean) args[i]) ? "1" : "0";
            } else {
                mArgs[i] = String.valueOf(args[i]);
            }
        }
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    /**
     * The matching rows; for a Delete, deletes them and returns an empty list.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        String table = ActiveAndroid.getTableName(mType);
        List<T> rows = new ArrayList<T>();
        if (mDelete) {
            ActiveAndroid.getDatabase().delete(table, mWhere, mArgs);
            return rows;
        }
        Cursor cursor = ActiveAndroid.getDatabase().query(table, null, mWhere, mArgs, null, null, mOrderBy);
        try {
            while (cursor.moveToNext()) {
                T row = (T) mType.getDeclaredConstructor().newInstance();
                row.loadFromCursor(cursor);
                rows.add(row);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }

    /**
     * The first matching row, or null when none matches.
     */
    public <T extends Model> T executeSingle() {
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }
}
