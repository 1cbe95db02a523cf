/*
 * Reads and writes readers in the User table, each a name and an IsDefault flag. Save reuses the
 * id of an existing user with the same name before the inherited save runs. After Save or Update,
 * ensureDefault makes this user the default when it is the only user. MakeDefaultUser clears the
 * flag on every row before setting it on this id, so afterwards only that user is the default.
 * DeleteOrphans keeps the default user even when no book names it.
 */
package zaltario.common.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valvatia.zaltaRio.R;

import java.util.ArrayList;

import zaltario.common.database.DbItem;
import zaltario.common.database.DbQuery;

public class User extends DbItem implements IdNameItem
{
	@Override
	public long GetId()
	{
		return id;
	}
	
	public String Name;
	@Override
	public String GetName() { return Name; }
	
	public boolean IsDefault;
	
	public User(Context _context, Long _Id, String _Name, Boolean _IsDefault)
	{
		id = _Id;
		Name = _Name;
		IsDefault = _IsDefault;
	}
	
	public User(Context _context)
	{
	}
	
	/**
	 * Removes users whose name appears in no Book.User value, except rows whose isDefault is 1.
	 */
	public static void DeleteOrphans(Context _context)
	{
		SQLiteDatabase db = getDbForWrite(_context);
		db.execSQL("Delete from User where Name Not in (Select distinct User from Book) and isDefault !=  1");
		
		db.close();
	}
	
	/**
	 * Returns the stored user only when exactly one row has IsDefault = 1; otherwise it returns an
	 * empty User with no name.
	 */
	public static User GetDefaultUser(Context _context)
	{
		User out;
		String query = "Select User.id, user.Name from User where IsDefault = 1" ;
		SQLiteDatabase db = getDbForRead(_context);
		
		Cursor c = db.rawQuery(query, null );
		c.moveToFirst();
		
		if (c.getCount() == 1)
		{
			out =new User(_context, c.getLong(0), c.getString(1), true);
		}
		else
		{
			out = new User(_context);
		}
		c.close();
		db.close();
		return out;
	}
	
	/**
	 * An empty Name is replaced by the a_definir label on the object itself before it is written.
	 */
	@Override
	public ContentValues GetContentValues(Context _context)
	{
		ContentValues cv = new ContentValues();
		if (Name.length() == 0)
		{
			Name = _context.getString(R.string.a_definir);
		}
		cv.put("name", Name);
		cv.put("IsDefault", IsDefault);
		return cv;
	}
	
	@Override
	public String getDataTableName()
	{
		return "User";
	}
	
	@Override
	public void Save(Context _context)
	{
		// The name lookup runs only for a user with no id yet, so a new user whose name already
		// exists takes that row's id.
		if (this.id == NoId)
		{
			SQLiteDatabase db = getDbForWrite(_context);
			
			Cursor c = db.rawQuery("Select Id from User where name='"+Utils.PrepareForSQL(this.Name)+"'", null );
			c.moveToFirst();
			//On regarde si un user avec ce nom existe déjà;
			if (!c.isAfterLast())
			{
				this.id = c.getLong(0);
			}
			
			c.close();
			db.close();
		}
		
		super.Save(_context);
		ensureDefault(_context);
	}
	
	/**
	 * Writes only the name; IsDefault is left unchanged in the table.
	 */
	@Override
	public void Update(Context _context)
	{
		SQLiteDatabase db = getDbForWrite(_context);
		db.execSQL("Update User set Name='"+Utils.PrepareForSQL(this.Name)+"' where Id = "+this.id);
		db.close();
		ensureDefault(_context);
	}
	
	/**
	 * S'il n'existe qu'un seul utilisateur, il devient l'utilisateur par défaut
	 */
	private void ensureDefault(Context _context)
	{
		SQLiteDatabase db = getDbForRead(_context);
		int nbUser;
		// Counts every user, whatever their flag, so the default is set automatically only when
		// this is the single row.
		nbUser = DbQuery.getCountForQuery("select count(*) from user", db);
		db.close();
		
		if (nbUser==1)
		{
			this.MakeDefaultUser(_context);
		}
	}
	
	public static ArrayList<String> GetAllName(Context _context)
	{
		ArrayList<String> out = new ArrayList<String>();
		
		SQLiteDatabase db = getDbForRead(_context);
		
		Cursor c = db.rawQuery("Select Name from User order by Name", null );
		
		c.moveToFirst();
		
		while(!c.isAfterLast()) 
		{
			out.add(c.getString(0));
			c.moveToNext();
		}
		c.close();
		db.close();
		return out;
	}
	
	/**
	 * The first statement clears the flag everywhere, so only this id is left with IsDefault = 1;
	 * id must already be set.
	 */
	public void MakeDefaultUser(Context _context)
	{
		SQLiteDatabase db = getDbForWrite(_context);
		db.execSQL("Update User set IsDefault=0");
		db.execSQL("Update User set IsDefault= 1 where Id ="+id);
		db.close();
	}
}
