/*
 * Reports the import names recorded on books by querying the importation column of the Book table.
 * GetAll returns one entry per distinct name with its book count, and GetAllName returns only the
 * names; both sort by name and close their cursor and database before returning.
 */
package zaltario.common.entity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import zaltario.common.database.DbQuery;

public class Importation {
    public String Name;
    public int NumberOfBooks = 0;

    public static ArrayList<Importation> GetAll(Context _context) {
        ArrayList<Importation> imports = new ArrayList<>();
        SQLiteDatabase db = new DbQuery(_context).GetDbR();
        // importation<>'' drops empty names and also NULL ones, since NULL <> '' is not true;
        // count(*) is column 0 and the name column 1, matching the indexes read below.
        String query = "Select count(*), importation from Book where importation<>'' " +
                "group by importation order by importation";
        Cursor c = db.rawQuery(query, null);

        c.moveToFirst();

        while (!c.isAfterLast()) {
            Importation anImport = new Importation();
            anImport.NumberOfBooks = c.getInt(0);
            anImport.Name = c.getString(1);
            imports.add(anImport);
            c.moveToNext();
        }
        c.close();
        db.close();
        return imports;
    }

    public static ArrayList<String> GetAllName(Context _context) {
        ArrayList<String> imports = new ArrayList<>();
        SQLiteDatabase db = new DbQuery(_context).GetDbR();
        // distinct keeps each name once, and the same <>'' test drops empty and NULL names.
        String query = "Select distinct importation from Book where importation<>'' " +
                "order by importation";
        Cursor c = db.rawQuery(query, null);

        c.moveToFirst();

        while (!c.isAfterLast()) {
            imports.add(c.getString(0));
            c.moveToNext();
        }
        c.close();
        db.close();
        return imports;
    }
}
