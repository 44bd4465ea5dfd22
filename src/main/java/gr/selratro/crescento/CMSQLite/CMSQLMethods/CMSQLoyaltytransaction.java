/*
 * Stores and reads loyalty transaction rows in the SQLite table loyaltytransactions through the
 * CMSQLStorage helper it extends. addAllLoyaltytransactions writes a whole list inside one
 * database transaction, reusing a single precompiled INSERT. getTransactions reads every row back,
 * taking columns by position in the same order the insert writes them. Each method closes the
 * database and the helper before returning, so every call opens its own connection.
 */
package gr.selratro.crescento.CMSQLite.CMSQLMethods;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import gr.selratro.crescento.CMSQLite.CMLoyaltytransaction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CMSQLoyaltytransaction extends CMSQLStorage {
   public CMSQLoyaltytransaction(final Context context) {
      super(context);
   }

   /**
    * Returns false only for a null list. An empty list still opens and commits an empty
    * transaction and returns true.
    */
   public boolean addAllLoyaltytransactions(final List<CMLoyaltytransaction> transactions) {
      boolean result = true;
      if (transactions == null) {
         result = false;
      } else {
         final SQLiteDatabase db = this.getWritableDatabase();
         db.beginTransaction();
         // The SQL is compiled once and rebound for every item, so it is not parsed again per row.
         // Placeholders 1 to 7 follow the column list order, which getTransactions relies on when
         // it reads by index.
         SQLiteStatement statement = db.compileStatement("INSERT INTO loyaltytransactions (id, customerid, points,points_date,reason,expires_date,remain) VALUES (?,?,?,?,?,?,?)");
         Iterator<CMLoyaltytransaction> iterator = transactions.iterator();

         while(iterator.hasNext()) {
            CMLoyaltytransaction transaction = iterator.next();
            statement.bindLong(1, transaction.id);
            statement.bindLong(2, transaction.customerid);
            statement.bindDouble(3, transaction.points);
            statement.bindString(4, transaction.points_date);
            statement.bindString(5, transaction.reason);
            statement.bindString(6, transaction.expires_date);
            statement.bindDouble(7, transaction.remain);
            Log.d("CM Delivery APi", "Customer id " + transaction.customerid +" points: " + transaction.points);
            statement.executeInsert();
            // Resets all seven parameters before the next item is bound to the same statement.
            statement.clearBindings();
         }

         // Only after every insert has run is the batch marked successful, so endTransaction
         // commits all rows together.
         db.setTransactionSuccessful();
         db.endTransaction();
         db.close();
         this.close();
      }

      return result;
   }

   public void removeDataFromTable() {
      super.removeDataFromTable("loyaltytransactions");
   }

   /**
    * Returns an empty list when the table has no rows. Each column is read as a string and parsed;
    * for example, a stored points value of 12.5 comes back as "12.5" and parses to 12.5. Column
    * indexes 0 to 6 assume SELECT * yields id, customerid, points, points_date, reason,
    * expires_date and remain in that order.
    */
   public ArrayList<CMLoyaltytransaction> getTransactions() {
      ArrayList<CMLoyaltytransaction> returnValues = new ArrayList<CMLoyaltytransaction>();
      String query = "SELECT  * FROM  loyaltytransactions";
      SQLiteDatabase db = super.getReadableDatabase();
      Cursor cursor = db.rawQuery(query, null);
      // The cursor is moved to the first row before the count check because the do-while reads the
      // current row before it advances.
      cursor.moveToFirst();
      if (cursor.getCount() > 0) {
         do {
            CMLoyaltytransaction transaction = new CMLoyaltytransaction();
            transaction.id = Integer.parseInt(cursor.getString(0));
            transaction.customerid = Integer.parseInt(cursor.getString(1));
            transaction.points = Double.parseDouble(cursor.getString(2));
            transaction.points_date = cursor.getString(3);
            transaction.reason = cursor.getString(4);
            transaction.expires_date = cursor.getString(5);
            transaction.remain = Double.parseDouble(cursor.getString(6));
            returnValues.add(transaction);
         } while(cursor.moveToNext());
      }

      db.close();
      cursor.close();
      this.close();
      return returnValues;
   }
}
