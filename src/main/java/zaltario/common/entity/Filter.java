/*
 * Holds one saved book filter: a name, an in-menu flag and a set of optional criteria, each either
 * unset (null, empty or a sentinel number) or carrying a value. GetByFilter reads rows of the
 * Filter table into these objects, and GetContentValues turns one back into column values for
 * saving. getWhereClause joins the set criteria into a SQL condition on Book columns with " and ",
 * and getDescription renders some of them as readable text. A numeric criterion can be inverted
 * with invert and read back with notValue, and the nested enumFilterItem maps criterion keys to
 * localized labels and back.
 */
package zaltario.common.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.valvatia.zaltaRio.R;

import java.util.ArrayList;

import zaltario.common.database.DbItem;

/**
 * Takes its id field from DbItem and implements Parcelable, so a filter can be passed in a Parcel
 * with its fields written and read in one fixed order.
 */
public class Filter extends DbItem implements IdNameItem, Parcelable{

    public String Name;

    public String byAuthor;
    public String bySubject;
    public String byUser;
    /**
     * For byiGot and byReadItAgain, -1 means the criterion is unset, and getWhereClause and
     * getDescription skip it; any other value is passed to Utils.PrepareForSQL, and a negative one
     * is shown with NOT_PREFIX in getDescription.
     */
    public int byiGot = -1;
    public int byReadItAgain = -1;
    /**
     * Starts at DbItem.NoId, and getWhereClause skips the note criterion when it equals
     * DbItem.NoId, while getDescription and clear use -1 as the unset value.
     */
    public int byNote = (int) DbItem.NoId;
    /**
     * Boxed Boolean; GetAllInMenu selects rows whose inMenu column is 1, and the parcel carries
     * this flag as the text of toString.
     */
    public Boolean inMenu = false;
    public String byImportation;
    public String byTitle;
    public String byDateCreation;
    public String byPublisher;
    public String byPublisherDate;
    public String byStorage;
    public String bySerie;
    public String byAnnotation;
    /**
     * -1 means unset; when it is set, getWhereClause also lets through books whose Format is 3.
     */
    public int byFormat = -1;
    public String byPretNom;
    /**
     * A text criterion that starts with this prefix gets NOT in front of its SQL condition in
     * getWhereClause; getDescription also shows it before negative numeric criteria.
     */
    public static String NOT_PREFIX = "NOT ";
    /**
     * An inverted rating or format is stored as -(value + NOT_SHIFT), so that an inverted 1 is not
     * -1, the value that means "criterion not set".
     */
    public static final int NOT_SHIFT = 100;

    public static int invert(int value) {
        // Examples: invert(1) = -(1 + 100) = -101, and invert(4) = -104.
        return -(value + NOT_SHIFT);
    }

    /** The value of a numeric criterion, whether it is inverted or not. */
    public static int notValue(int stored) {
        int value = Math.abs(stored);
        // Examples: notValue(-103) takes the absolute value 103, which is above NOT_SHIFT, and
        // returns 3; notValue(5) returns 5; notValue(-1) returns 1, since 1 is not above 100.
        return value > NOT_SHIFT ? value - NOT_SHIFT : value;
    }

    @Override
    public long GetId() {
        return id;
    }

    @Override
    public String GetName() {
        return Name;
    }


    /**
     * Column names of the Filter table, used both to read a cursor by column name and as the
     * criterion keys handled by enumFilterItem.
     */
    public static class DataBaseColumn {
        public static String ID = "Id";
        public static String NAME = "Name";
        public static String BY_AUTHOR = "byAuthor";
        public static String BY_SUBJECT = "bySubject";
        public static String BY_USER = "byUser";
        public static String BY_IGOT = "byiGot";
        public static String BY_NOTE = "byNote";
        public static String IN_MENU = "InMenu";
        public static String BY_READ_IT_AGAIN = "byReadItAgain";
        public static String BY_IMPORTATION = "byImportation";
        public static final String BY_TITLE = "byTitle";
        public static final String BY_DATE_CREATION = "byDateCreation";
        public static final String BY_PUBLISHER = "byPublisher";
        public static final String BY_PUBLISHED_DATE = "byPublishedDate";
        public static final String BY_STORAGE = "byStorage";
        public static final String BY_SERIE = "bySerie";
        public static final String BY_ANNOTATION = "byAnnotation";
        public static final String BY_FORMAT = "byFormat";
        public static final String BY_PRETNOM = "byPretNom";

    }

    /**
     * Maps the criterion keys inherited from DataBaseColumn to labels from the app's string
     * resources and back, so a criterion can be chosen by its label.
     */
    public static class enumFilterItem extends DataBaseColumn
    {
        public static String GetStringValue(Context context, String flagValue) {
            // A key with no matching branch, such as ID, NAME or IN_MENU, returns an empty string.
            String stringValue = "";
            if (flagValue.equals(BY_AUTHOR)) {
                stringValue = context.getString (R.string.auteur);
            } else if (flagValue.equals(BY_SUBJECT)) {
                stringValue = context.getString (R.string.theme);
            } else if (flagValue.equals(BY_USER)) {
                stringValue = context.getString (R.string.lecteur_sans_point);
            } else if (flagValue.equals(BY_IGOT)) {
                stringValue = context.getString (R.string.le_lecteur_a_le_livre);
            } else if (flagValue.equals(BY_NOTE)) {
                stringValue = context.getString (R.string.appreciation);
            } else if (flagValue.equals(BY_READ_IT_AGAIN)) {
                stringValue = context.getString (R.string.livre_a_relire);
            } else if (flagValue.equals(BY_IMPORTATION)) {
                stringValue = context.getString (R.string.nom_de_import);
            } else if (flagValue.equals(BY_TITLE)) {
                stringValue = context.getString (R.string.titre);
            }
            else if (flagValue.equals(BY_DATE_CREATION)) {
                stringValue = context.getString (R.string.date_d_ajout);
            }
            else if (flagValue.equals(BY_PUBLISHER)) {
                stringValue = context.getString (R.string.editeur);
            }
            else if (flagValue.equals(BY_PUBLISHED_DATE)) {
                stringValue = context.getString (R.string.date_edition);
            }
            else if (flagValue.equals(BY_STORAGE)) {
                stringValue = context.getString (R.string.Rangement);
            }
            else if (flagValue.equals(BY_SERIE)) {
                stringValue = context.getString (R.string.Serie);
            }
            else if (flagValue.equals(BY_ANNOTATION)) {
                stringValue = context.getString (R.string.Annotation);
            }
            else if (flagValue.equals(BY_FORMAT)) {
                stringValue = context.getString (R.string.format);
            }
            else if (flagValue.equals(BY_PRETNOM)) {
                stringValue = context.getString (R.string.prete_a_par);
            }
            return stringValue;
        }

        public static String[] GetAll() {
            // Returns fifteen keys; BY_PRETNOM, which GetStringValue can label, is not among them.
            return new String[]{BY_AUTHOR , BY_SUBJECT , BY_USER , BY_IGOT , BY_NOTE , BY_READ_IT_AGAIN ,
                    BY_IMPORTATION , BY_TITLE , BY_DATE_CREATION , BY_PUBLISHER , BY_PUBLISHED_DATE ,
                    BY_STORAGE , BY_SERIE , BY_ANNOTATION , BY_FORMAT};
        }

        public static ArrayList<String> GetAllStringValues(Context context){
            // Builds fifteen labels in this fixed order; BY_DATE_CREATION is left out and
            // BY_PRETNOM is included, so the list does not match GetAll key for key.
            ArrayList<String> out = new ArrayList<>();

            out.add(GetStringValue(context, BY_ANNOTATION));
            out.add(GetStringValue(context, BY_AUTHOR));
            out.add(GetStringValue(context, BY_NOTE));
            out.add(GetStringValue(context, BY_PUBLISHED_DATE));
            out.add(GetStringValue(context, BY_PUBLISHER));
            out.add(GetStringValue(context, BY_FORMAT));

            out.add(GetStringValue(context, BY_SUBJECT));
            out.add(GetStringValue(context, BY_USER));
            out.add(GetStringValue(context, BY_IGOT));
            out.add(GetStringValue(context, BY_PRETNOM));

            out.add(GetStringValue(context, BY_READ_IT_AGAIN));
            out.add(GetStringValue(context, BY_IMPORTATION));
            out.add(GetStringValue(context, BY_STORAGE));
            out.add(GetStringValue(context, BY_SERIE));
            out.add(GetStringValue(context, BY_TITLE));

            return out;
        }

        public static String ExtractFromStringValue(Context context, String value){
            // Compares the label with each resource string in turn and returns the key of the
            // first that equals it, or an empty string if none does; the Context has to give the
            // same strings that GetStringValue used to build the label.
            String out = "";
            if (value.equals(context.getString(R.string.auteur))){
                out = BY_AUTHOR;
            }
            else if (value.equals(context.getString(R.string.theme))){
                out = BY_SUBJECT;
            }
            else if (value.equals(context.getString(R.string.lecteur_sans_point))){
                out = BY_USER;
            }
            else if (value.equals(context.getString(R.string.le_lecteur_a_le_livre))){
                out = BY_IGOT;
            }
            else if (value.equals(context.getString(R.string.appreciation))){
                out = BY_NOTE;
            }
            else if (value.equals(context.getString(R.string.livre_a_relire))){
                out = BY_READ_IT_AGAIN;
            }
            else if (value.equals(context.getString(R.string.nom_de_import))){
                out = BY_IMPORTATION;
            }
            else if (value.equals(context.getString(R.string.titre))){
                out = BY_TITLE;
            }
            else if (value.equals(context.getString(R.string.date_d_ajout))){
                out = BY_DATE_CREATION;
            }
            else if (value.equals(context.getString(R.string.editeur))){
                out = BY_PUBLISHER;
            }
            else if (value.equals(context.getString(R.string.date_edition))){
                out = BY_PUBLISHED_DATE;
            }
            else if (value.equals(context.getString(R.string.Rangement))){
                out = BY_STORAGE;
            }
            else if (value.equals(context.getString(R.string.Serie))){
                out = BY_SERIE;
            }
            else if (value.equals(context.getString(R.string.Annotation))){
                out = BY_ANNOTATION;
            }
            else if (value.equals(context.getString(R.string.format))){
                out = BY_FORMAT;
            }
            else if (value.equals(context.getString(R.string.prete_a_par))){
                out = BY_PRETNOM;
            }
            return out;
        }
    }

    /**
     * Makes a filter holding only the field defaults, and the Context is not used; GetByFilter
     * creates each row's object this way and then fills it.
     */
    public Filter (Context _context)
    {

    }

    public Filter (Context context, long idFilter){
        // Looks the filter up by Id; its fields are copied only when exactly one row comes back,
        // otherwise this object keeps its defaults, with Name null.
        ArrayList<Filter> filters = GetByFilter(context, DataBaseColumn.ID + " = " + idFilter);
        if (filters.size() == 1){
            this.id = filters.get(0).id;
            this.Name = filters.get(0).Name;
            this.byAuthor = filters.get(0).byAuthor;
            this.bySubject = filters.get(0).bySubject;
            this.byUser =filters.get(0).byUser;
            this.byiGot = filters.get(0).byiGot;
            this.byReadItAgain = filters.get(0).byReadItAgain;
            this.byNote = filters.get(0).byNote;
            this.inMenu = filters.get(0).inMenu;
            this.byImportation = filters.get(0).byImportation;
            this.byTitle = filters.get(0).byTitle;
            this.byDateCreation = filters.get(0).byDateCreation;
            this.byPublisher = filters.get(0).byPublisher;
            this.byPublisherDate = filters.get(0).byPublisherDate;
            this.byStorage = filters.get(0).byStorage;
            this.bySerie = filters.get(0).bySerie;
            this.byAnnotation = filters.get(0).byAnnotation;
            this.byFormat = filters.get(0).byFormat;
            this.byPretNom = filters.get(0).byPretNom;
        }
    }
    @Override
    public ContentValues GetContentValues(Context _context)
    {
        ContentValues cv = new ContentValues();
        // An empty Name is replaced by a localized placeholder, and the replacement is also kept
        // on this object.
        if (Name.length()==0)
            Name = _context.getString(R.string.a_definir);
        cv.put("name",Name);
        cv.put(DataBaseColumn.BY_AUTHOR, byAuthor);
        cv.put(DataBaseColumn.BY_SUBJECT, bySubject);
        cv.put(DataBaseColumn.BY_USER, byUser);
        cv.put(DataBaseColumn.BY_IGOT, byiGot);
        cv.put(DataBaseColumn.BY_NOTE, byNote);
        cv.put(DataBaseColumn.BY_READ_IT_AGAIN, byReadItAgain);
        cv.put("inMenu", inMenu);
        cv.put(DataBaseColumn.BY_IMPORTATION, byImportation);
        cv.put(DataBaseColumn.BY_TITLE, byTitle);
        cv.put(DataBaseColumn.BY_DATE_CREATION, byDateCreation);
        cv.put(DataBaseColumn.BY_PUBLISHER, byPublisher);
        cv.put(DataBaseColumn.BY_PUBLISHED_DATE, byPublisherDate);
        cv.put(DataBaseColumn.BY_STORAGE, byStorage);
        cv.put(DataBaseColumn.BY_SERIE, bySerie);
        cv.put(DataBaseColumn.BY_ANNOTATION, byAnnotation);
        cv.put(DataBaseColumn.BY_FORMAT, byFormat);
        cv.put(DataBaseColumn.BY_PRETNOM, byPretNom);
        return cv;
    }

    @Override
    public String getDataTableName() {
        return "Filter";
    }


    public static ArrayList<Filter> GetAll (Context _context)
    {
       // A null where clause selects every row, sorted by name.
       return GetByFilter(_context, null);
    }


    public static ArrayList<Filter> GetAllInMenu(Context _context){
        return GetByFilter(_context, "inMenu=1");
    }

    /**
     * The where clause is spliced into the SQL as text, so it has to be a complete SQLite
     * condition on Filter columns; null or empty selects all rows, and rows always come back
     * ordered by name.
     */
    public static ArrayList<Filter> GetByFilter(Context _context, String whereClause){

        ArrayList<Filter> filters = new ArrayList<Filter>();
        String query = "Select * from Filter ";
        if (whereClause != null && whereClause.length() > 0){
            query+= " where " + whereClause;
        }

        query += " ORDER BY Filter.name";

        SQLiteDatabase db = getDbForRead(_context);
        Cursor c = db.rawQuery(query,null);
        c.moveToFirst();
        // For an empty result isAfterLast is already true after moveToFirst, so the loop body
        // never runs and an empty list is returned.
        while (!c.isAfterLast())
        {
            Filter aFilter = new Filter(_context);


            // Each column is found by name through getColumnIndex, so these names have to match
            // the columns of the Filter table.
            aFilter.id = c.getLong(c.getColumnIndex(DataBaseColumn.ID));
            aFilter.Name = c.getString(c.getColumnIndex(DataBaseColumn.NAME));
            aFilter.byAuthor = c.getString(c.getColumnIndex(DataBaseColumn.BY_AUTHOR));
            aFilter.bySubject = c.getString(c.getColumnIndex(DataBaseColumn.BY_SUBJECT));
            aFilter.byUser = c.getString(c.getColumnIndex(DataBaseColumn.BY_USER));
            aFilter.byiGot = c.getInt(c.getColumnIndex((DataBaseColumn.BY_IGOT)));
            aFilter.byNote = c.getInt(c.getColumnIndex(DataBaseColumn.BY_NOTE));
            // inMenu becomes true only when the stored integer equals SQL_TRUE.
            aFilter.inMenu = c.getInt(c.getColumnIndex(DataBaseColumn.IN_MENU)) == SQL_TRUE;
            aFilter.byReadItAgain = c.getInt(c.getColumnIndex(DataBaseColumn.BY_READ_IT_AGAIN));
            aFilter.byImportation = c.getString(c.getColumnIndex(DataBaseColumn.BY_IMPORTATION));
            aFilter.byTitle = c.getString(c.getColumnIndex(DataBaseColumn.BY_TITLE));
            aFilter.byDateCreation = c.getString(c.getColumnIndex(DataBaseColumn.BY_DATE_CREATION));
            aFilter.byPublisher = c.getString(c.getColumnIndex(DataBaseColumn.BY_PUBLISHER));
            aFilter.byPublisherDate = c.getString(c.getColumnIndex(DataBaseColumn.BY_PUBLISHED_DATE));
            aFilter.byStorage = c.getString(c.getColumnIndex(DataBaseColumn.BY_STORAGE));
            aFilter.bySerie = c.getString(c.getColumnIndex(DataBaseColumn.BY_SERIE));
            aFilter.byAnnotation = c.getString(c.getColumnIndex(DataBaseColumn.BY_ANNOTATION));
            aFilter.byFormat = c.getInt(c.getColumnIndex(DataBaseColumn.BY_FORMAT));
            aFilter.byPretNom = c.getString(c.getColumnIndex(DataBaseColumn.BY_PRETNOM));
            filters.add(aFilter);

            c.moveToNext();
        }
        // The cursor and the database are closed before returning, so the returned filters hold no
        // open connection.
        c.close();
        db.close();
        return filters;
    }

    @Override
    public void Delete(Context context)
    {

        super.Delete(context);
    }

    /**
     * Returns NOT_PREFIX when the value starts with it, otherwise an empty string, null included;
     * getWhereClause puts the result in front of a condition.
     */
    private String extractNot(String value)
    {
        if (value == null)
            return "";
        return (value.startsWith(NOT_PREFIX)) ? NOT_PREFIX : "";
    }
    public String getWhereClause() {
        String out = "";
        // and stays empty until the first criterion is written, so conditions are joined by " and
        // " with none at the start; when no criterion is set the result is an empty string.
        String and = "";
        // Author and subject match as substrings (like '%value%') on the trimmed proxy columns,
        // while the later text criteria require equality with a trimmed Book column; an empty or
        // null text criterion adds nothing.
        if (byAuthor != null && byAuthor.length() != 0) {
            out += and
                   + extractNot(byAuthor) + "trim(proxyAuthors) like '%" + Utils.PrepareForSQL(byAuthor) + "%'";
            and = " and ";
        }

        if (bySubject != null && bySubject.length() != 0) {
            out += and
                   + extractNot(bySubject) + "trim(proxySubjects) like '%" + Utils.PrepareForSQL(bySubject) + "%'";
            and = " and ";
        }

        if (byUser!= null && byUser.length() != 0) {
            out += and
                    + extractNot(byUser) + "trim(Book.User)='" + Utils.PrepareForSQL(byUser) + "'";
            and = " and ";
        }

        if (byiGot != -1){
            // No operator is written after the column name, so the text Utils.PrepareForSQL
            // returns for the int goes straight after Book.gotFlag and has to form the comparison;
            // Book.Note, book.readFlag and Format are built the same way.
            out += and +
                    "Book.gotFlag" + Utils.PrepareForSQL(byiGot) + " ";
            and = " and ";
        }

        if (byPretNom != null && byPretNom.length()>0){
            out += and
                    + extractNot(byPretNom) + "trim(Book.PretNom)='" + Utils.PrepareForSQL(byPretNom) + "'";
            and = " and ";
        }

        // Skipped when byNote equals DbItem.NoId, the value the field starts with.
        if (byNote != DbItem.NoId){
            out += and +
                    "Book.Note" + Utils.PrepareForSQL(byNote ) + " ";
            and = " and ";
        }

        if (byReadItAgain != -1){
            out += and +
                    "book.readFlag" + Utils.PrepareForSQL(byReadItAgain) + " ";
            and = " and ";
        }

        if (byImportation != null && byImportation.length() != 0){
            out += and
                    + extractNot(byImportation) + "trim(book.Importation) ='" + Utils.PrepareForSQL(byImportation) + "' ";
            and = " and ";
        }

        if (byTitle != null && byTitle.length() != 0){
            out += and
                    + extractNot(byTitle) + "trim(book.Title) ='" + Utils.PrepareForSQL(byTitle) + "' ";
            and = " and ";
        }
        if (byDateCreation != null && byDateCreation.length() != 0){
            out += and
                    + extractNot(byDateCreation) + "trim(book.DateCreation) ='" + Utils.PrepareForSQL(byDateCreation) + "' ";
            and = " and ";
        }
        if (byPublisher != null && byPublisher.length() != 0){
            out += and
                    + extractNot(byPublisher) + "trim(book.publisher) ='" + Utils.PrepareForSQL(byPublisher) + "' ";
            and = " and ";
        }
        if (byPublisherDate != null && byPublisherDate.length() != 0){
            out += and
                    + extractNot(byPublisherDate) + "trim(book.publishedDate) ='" + Utils.PrepareForSQL(byPublisherDate) + "' ";
            and = " and ";
        }
        if (byStorage != null && byStorage.length() != 0){
            out += and
                    + extractNot(byStorage) + "trim(book.Storage) ='" + Utils.PrepareForSQL(byStorage) + "' ";
            and = " and ";
        }
        if (bySerie != null && bySerie.length() != 0){
            out += and
                    + extractNot(bySerie) + "trim(book.Serie) ='" + Utils.PrepareForSQL(bySerie) + "' ";
            and = " and ";
        }
        if (byAnnotation != null && byAnnotation.length() != 0){
            out += and
                    + extractNot(byAnnotation) + "trim(book.Annotation) ='" + Utils.PrepareForSQL(byAnnotation) + "' ";
            and = " and ";
        }
        if (byFormat != -1){
            // Books whose Format is 3 pass this criterion whatever byFormat holds; as the last
            // criterion, it does not update and afterwards.
            out += and
                    + " (Format" +  Utils.PrepareForSQL(byFormat) + " OR Format =3) " + " ";

        }
        return out;
    }



    /**
     * Only author, subject, user, got flag, note, read-again flag and importation are described;
     * title, dates, publisher, storage, series, annotation, format and loan name are left out,
     * each part ends with a space, and a filter with none of these set gives an empty string.
     */
    public String getDescription(Context context){
        String out = "";

        if (byAuthor != null && byAuthor.length() != 0)
            out += context.getString(R.string.ecrits_par)+ " " + byAuthor + " ";


        if (bySubject != null && bySubject.length() != 0)
            out += context.getString(R.string.sur_le_theme)+ " " + bySubject+ " ";


        if (byUser!= null && byUser.length() != 0)
        {
            out += context.getString(R.string.pour)+ " " + byUser+ " ";
        }


        if (byiGot != -1)
        {
            // A negative byiGot shows NOT_PREFIX and then the label for notValue(byiGot); for
            // example invert(1) = -101 shows NOT followed by the label Book.GotFlagValue gives for
            // 1.
            out += (byiGot < 0 ? NOT_PREFIX : "") + Book.GotFlagValue.GetStringValue(context, notValue(byiGot))+ " ";
        }


        if (byNote != -1)
            out += context.getString(R.string.ayant_appreciation)+ "  " + (byNote < 0 ? NOT_PREFIX : "") + notValue(byNote)+ " ";

        if (byReadItAgain != -1) {
            out += (byReadItAgain < 0 ? NOT_PREFIX : "") + Book.ReadFlagValue.GetStringValue(context, notValue(byReadItAgain)) + " ";

        }
        if (byImportation != null && byImportation.length() != 0)
            out += context.getString(R.string.importe_par)+ " " + byImportation+ " ";
        return out;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Resets each criterion to its unset value, with byNote set to -1; Name, id and inMenu stay as
     * they are.
     */
    public void clear() {
        byAuthor = null;
        bySubject = null;
        byUser = null;
        byiGot = -1;
        byReadItAgain = -1;
        byNote = -1;
        byImportation = null;
        byTitle = null;
        byDateCreation = null;
        byPublisher = null;
        byPublisherDate = null;
        byStorage = null;
        bySerie = null;
        byAnnotation = null;
        byFormat = -1;
        byPretNom = null;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, and changing one side
     * without the other shifts every later field; the id is neither written nor read, so it does
     * not travel with the parcel.
     */
    private Filter(Parcel in)
    {
        Name = in.readString();
        byAuthor = in.readString();
        bySubject = in.readString();
        byUser = in.readString();
        byiGot = in.readInt();
        byReadItAgain = in.readInt();
        byNote = in.readInt();
        // inMenu travels as the text "true" or "false", and parseBoolean turns any other text,
        // null included, into false.
        inMenu = Boolean.parseBoolean(in.readString());
        byImportation = in.readString();
        byTitle = in.readString();
        byDateCreation = in.readString();
        byPublisher = in.readString();
        byPublisherDate = in.readString();
        byStorage = in.readString();
        bySerie = in.readString();
        byAnnotation = in.readString();
        byFormat = in.readInt();
        byPretNom = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(Name);
        parcel.writeString(byAuthor);
        parcel.writeString(bySubject);
        parcel.writeString(byUser);
        parcel.writeInt(byiGot);
        parcel.writeInt(byReadItAgain);
        parcel.writeInt(byNote);
        parcel.writeString(inMenu.toString());
        parcel.writeString(byImportation);
        parcel.writeString(byTitle);
        parcel.writeString(byDateCreation);
        parcel.writeString(byPublisher);
        parcel.writeString(byPublisherDate);
        parcel.writeString(byStorage);
        parcel.writeString(bySerie);
        parcel.writeString(byAnnotation);
        parcel.writeInt(byFormat);
        parcel.writeString(byPretNom);
    }

    /**
     * Lets Parcel users rebuild filters through the private Parcel constructor and make typed
     * arrays of them.
     */
    public static final Creator<Filter> CREATOR = new Creator<Filter>() {

        @Override
        public Filter createFromParcel(Parcel parcel) {
            return new Filter(parcel);
        }

        @Override
        public Filter[] newArray(int size) {
            return new Filter[size];
        }
    };
}
