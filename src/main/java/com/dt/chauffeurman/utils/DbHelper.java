/*
 * Stores the app's local records (transactions, jobs, NRM entries, messages, expenses and vehicle
 * names) in one SQLite database and tells the screens when some of them change. Writers open the
 * database, change a table, close it and, for jobs, NRM entries, messages and expenses, send a
 * broadcast whose action comes from the matching fragment, so those screens can reload through the
 * getAll/get readers. Readers turn cursor rows back into model objects, skip rows that throw while
 * being built, and close cursor and database before returning. The Context given to the
 * constructor is kept for those broadcasts and for the notification beep.
 */
package com.dt.chauffeurman.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaPlayer;
import android.util.Log;

import com.dt.chauffeurman.ExpenseFragment;
import com.dt.chauffeurman.JobStatus;
import com.dt.chauffeurman.MessageFragment;
import com.dt.chauffeurman.Models.Expense;
import com.dt.chauffeurman.Models.Job;
import com.dt.chauffeurman.Models.Message;
import com.dt.chauffeurman.Models.NRM;
import com.dt.chauffeurman.Models.Transaction;
import com.dt.chauffeurman.Models.Vehicle;
import com.dt.chauffeurman.NRMFragment;
import com.dt.chauffeurman.OrderType;
import com.dt.chauffeurman.OrdersFragment;
import com.dt.chauffeurman.R;

import java.util.ArrayList;
import java.util.List;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * Name of the database file that SQLiteOpenHelper manages; raising DATABASE_VERSION above the
     * stored version makes the helper run onUpgrade on next open.
     */
    private static final String DATABASE_NAME = "ChauffeurMan";

    private static final int DATABASE_VERSION = 1;

    private static final String TBL_VEHICLE = "TblVehicle";
    private static final String TBL_TRANSACTION = "TblTransaction";
    private static final String TBL_JOB = "TblJobs";
    private static final String TBL_NRM = "TblNRM";
    private static final String TBL_MESSAGE = "TblMessage";
    private static final String TBL_EXPENSE = "TblExpense";

    private static final String VEHICLE = "Vehicle";
    private static final String VEHICLE_ID = "Vehicle_id";
    private static final String TRANSACTION_ID = "Transaction_id";
    private static final String TRANSACTION_TEXT = "Transaction_text";
    private static final String TRANSACTIONJOB_TEXT = "Transactionjob_text";
    private static final String JOB_ID = "Job_id";
    private static final String JOB_STATUS = "Job_Status";
    private static final String NRM_ID = "Nrm_id";
    private static final String MESSAGE_ID = "Message_id";
    private static final String NRM_MESSAGE = "Nrm_text";
    private static final String MESSAGE_TEXT = "Message_text";
    private static final String EXPENSE_ID = "Expense_id";
    private static final String EXPENSE_TEXT = "Expense_text";


    /**
     * Every table has its own autoincrement _id plus a caller-supplied id column and a text
     * column; only Transaction_id and Job_id are declared not null, and none of the id columns is
     * unique, so uniqueness depends on the insert methods.
     */
    private static final String VEHICLE_TABLE_CREATE =
            "CREATE TABLE TblVehicle ( _id integer primary key autoincrement, "+
                    "Vehicle_id integer, Vehicle text);";

    private static final String TRANSACTION_TABLE_CREATE =
            "CREATE TABLE TblTransaction ( _id integer primary key autoincrement, "+
                    "Transaction_id integer not null, Transaction_text text);";
    /**
     * Job_Status holds the integer from JobStatus.getValue(), and Transactionjob_text is the raw
     * text that getJob and getAllJobs hand to the Job constructor.
     */
    private static final String TRANSACTION_JOB_CREATE =
            "CREATE TABLE TblJobs ( _id integer primary key autoincrement, "+
                    "Job_id integer not null, Job_Status integer, Transactionjob_text text);";
    private static final String NRM_TABLE_CREATE =
            "CREATE TABLE TblNRM ( _id integer primary key autoincrement, "+
                    "Nrm_id integer, Nrm_text text);";

    private static final String MESSAGE_TABLE_CREATE =
            "CREATE TABLE TblMessage ( _id integer primary key autoincrement, "+
                    "Message_id integer, Message_text text);";
    private static final String EXPENSE_TABLE_CREATE =
            "CREATE TABLE TblExpense ( _id integer primary key autoincrement, "+
                    "Expense_id integer, Expense_text text);";

    /**
     * Kept from the constructor and used only to send the update broadcasts and to create the beep
     * player.
     */
    Context ctx;


    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        ctx = context;
    }



    /* (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database file has no tables yet; the six
        // statements are independent, so their order does not matter.
        db.execSQL(TRANSACTION_TABLE_CREATE);
        db.execSQL(TRANSACTION_JOB_CREATE);
        db.execSQL(NRM_TABLE_CREATE);
        db.execSQL(MESSAGE_TABLE_CREATE);
        db.execSQL(EXPENSE_TABLE_CREATE);
        db.execSQL(VEHICLE_TABLE_CREATE);

    }

    /**
     * Plain insert with no existence check, so calling it twice with the same tranId stores two
     * rows, and removeTrans then deletes both.
     */
    public void insertTran (int tranId, String transCmd) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(TRANSACTION_ID, tranId);
        cv.put(TRANSACTION_TEXT, transCmd);
        db.insert(TBL_TRANSACTION, null, cv);
        db.close();
    }


    /**
     * Deletes every row with that Transaction_id; a failure is printed and swallowed, and the
     * database is closed either way.
     */
    public void removeTrans (int transid) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete(TBL_TRANSACTION, TRANSACTION_ID+"=" + transid, null);
            Log.i("Dbhelper", "Removed Transaction ID--> " +transid);
        } catch (Exception e) {e.printStackTrace();}
        db.close();
    }

    /**
     * Sends the order update broadcast only when delete reports at least one removed row, so
     * revoking an unknown job id leaves the orders screen alone.
     */
    public void revokeJob (int jobid) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            int row = db.delete(TBL_JOB, JOB_ID+"=" + jobid, null);
            if (row != 0 ) {
                ctx.sendBroadcast(new Intent(OrdersFragment.ORDER_UPDATE_RECEIVER));
            }
        } catch (Exception e) {e.printStackTrace();}
        db.close();
    }
    /**
     * Same pattern as revokeJob for TblNRM: the NRM screen is told only if a row was actually
     * deleted.
     */
    public void revokeNrm (int nrmid) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            int row = db.delete(TBL_NRM, NRM_ID+"=" + nrmid, null);
            if (row != 0 ) {
                ctx.sendBroadcast(new Intent(NRMFragment.NRM_UPDATE_RECEIVER));
            }
        } catch (Exception e) {e.printStackTrace();}
        db.close();
    }

    /**
     * New jobs always start as OrderReceived; updateJobStatus is the only other writer of
     * Job_Status.
     */
    public void insertJob (int jobId, String transCmd) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(JOB_ID, jobId);
        cv.put(TRANSACTIONJOB_TEXT, transCmd);
        cv.put(JOB_STATUS, JobStatus.OrderReceived.getValue());
        db.insert(TBL_JOB, null, cv);
        db.close();
        // The broadcast is sent after the database is closed, so a receiver that reloads through
        // getAllJobs sees the new row.
        ctx.sendBroadcast(new Intent(OrdersFragment.ORDER_UPDATE_RECEIVER));
    }

    /**
     * Reads the job through getJob and maps its orderType number to OrderType: 1 GeneralOrder, 2
     * NRMFromApplication, 3 NRMFromDevice, 4 TaxiMeter, 5 Chauffeur, 6 FixedOrder. A missing job
     * is treated as 0 and, like any number outside 1 to 6, falls to GeneralOrder.
     */
    public OrderType getJobType (int jobId) {
        Job mJob = getJob(jobId);
        OrderType type;
        switch (mJob == null ? 0 : mJob.orderType) {
            case 1:
                type = OrderType.GeneralOrder;
                break;
            case 2:
                type = OrderType.NRMFromApplication;
                break;
            case 3:
                type = OrderType.NRMFromDevice;
                break;
            case 4:
                type = OrderType.TaxiMeter;
                break;
            case 5:
                type = OrderType.Chauffeur;
                break;
            case 6:
                type = OrderType.FixedOrder;
                break;
            default:
                type = OrderType.GeneralOrder;
                break;
        }
        return type;
    }

    /**
     * Updates every row whose Job_id matches and broadcasts the order update even when no row
     * matched.
     */
    public void updateJobStatus (int jobid, int jobStatus) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(JOB_STATUS, jobStatus);
        db.update(TBL_JOB, cv, JOB_ID + "=" + jobid, null);
        db.close();
        ctx.sendBroadcast(new Intent(OrdersFragment.ORDER_UPDATE_RECEIVER));
    }


    /**
     * Looks the job up by its Job_id, not by _id, and takes the first matching row if several
     * share that id.
     */
    public Job getJob (int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Job tempJob;
        Cursor mCursor = db.query(TBL_JOB, new String[] {"_id", "Job_id",
                        "Transactionjob_text", "Job_Status"}, JOB_ID + "=?",
                new String[] { String.valueOf(id)}, null, null, null, null);
        // An id with no row gives null.
        if (mCursor != null && mCursor.moveToFirst()) {
            tempJob = new Job(mCursor.getString(mCursor
                    .getColumnIndex("Transactionjob_text")));
            // localOrderId starts as the row's _id and then gets a prefix from orderType; for
            // example _id 7 with orderType 4 becomes "TXM7", orderType 2 or 3 gives "NRM7", and an
            // orderType outside 1 to 6 leaves "7".
            tempJob.localOrderId = "" + mCursor.getInt(mCursor.getColumnIndex("_id"));
            switch(tempJob.orderType) {
                case 1:
                    tempJob.localOrderId = "GO" + tempJob.localOrderId;
                    break;
                case 2:
                    tempJob.localOrderId = "NRM" + tempJob.localOrderId;
                    break;
                case 3:
                    tempJob.localOrderId = "NRM" + tempJob.localOrderId;
                    break;
                case 4:
                    tempJob.localOrderId = "TXM" + tempJob.localOrderId;
                    break;
                case 5:
                    tempJob.localOrderId = "CHF" + tempJob.localOrderId;
                    break;
                case 6:
                    tempJob.localOrderId = "FIX" + tempJob.localOrderId;
                    break;
            }
            tempJob.status = mCursor.getInt(mCursor.getColumnIndex("Job_Status"));
            mCursor.close();
            db.close();
        } else {
            tempJob = null;
            if (mCursor != null) {
                mCursor.close();
            }
            db.close();
        }
        return tempJob;
    }

    /**
     * Returns every job row in cursor order; here localOrderId is the bare _id with no type
     * prefix, unlike getJob, and a row whose Job construction throws is left out of the list.
     */
    public List<Job> getAllJobs () {
        List<Job> jobs = new ArrayList<Job>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor mCursor = db.query(TBL_JOB, new String[] {"_id", "Job_id",
                        "Transactionjob_text", "Job_Status"}, null,
                null, null, null, null, null);
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                do {
                    try {
                        Job tempJob = new Job(mCursor.getString(mCursor
                                .getColumnIndex("Transactionjob_text")));
                        tempJob.localOrderId = ""+ mCursor.getInt(mCursor.getColumnIndex("_id"));
                        tempJob.status = mCursor.getInt(mCursor.getColumnIndex("Job_Status"));
                        jobs.add(tempJob);
                    } catch (Exception e) {e.printStackTrace();}
                } while (mCursor.moveToNext()) ;
            }
        }
        mCursor.close();
        db.close();
        return jobs;
    }



    /**
     * Builds one Transaction per row from Transaction_id and Transaction_text; an empty table
     * gives an empty list.
     */
    public List<Transaction> getAllTrans () {
        List<Transaction> trans = new ArrayList<Transaction>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor mCursor = db.query(TBL_TRANSACTION, new String[] {"Transaction_id", "Transaction_text"}, null,
                null, null, null, null, null);
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                do {
                    try {
                        trans.add(new Transaction(mCursor.getInt(mCursor.getColumnIndex("Transaction_id")),
                                mCursor.getString(mCursor.getColumnIndex("Transaction_text"))));
                    } catch (Exception e) {e.printStackTrace();}
                } while (mCursor.moveToNext()) ;
            }
        }
        mCursor.close();
        db.close();
        return trans;
    }


    /**
     * Upsert by Nrm_id: the query counts rows with this id, then either rewrites their text or
     * inserts a new row, so repeated calls with one id keep a single row. The NRM screen is told
     * in both cases.
     */
    public void insertNRM (int id, String msg) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(NRM_ID, id);
        cv.put(NRM_MESSAGE, msg);
        Cursor mCursor = db.query(TBL_NRM, new String[] {"Nrm_id", "Nrm_text"}, NRM_ID + "=?",
                new String[] { String.valueOf(id)}, null, null, null, null);
        if (mCursor.getCount() > 0) {
            db.update(TBL_NRM, cv, NRM_ID + "=" + id,null);
        } else {
            db.insert(TBL_NRM, null, cv);
        }
        mCursor.close();
        db.close();
        ctx.sendBroadcast(new Intent(NRMFragment.NRM_UPDATE_RECEIVER));
    }


    /**
     * Returns every NRM row as an NRM of id and text, skipping rows that throw while being built.
     */
    public List<NRM> getNRMS () {
        List<NRM> nrms = new ArrayList<NRM>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor mCursor = db.query(TBL_NRM, new String[] {"Nrm_id", "Nrm_text"}, null,
                null, null, null, null, null);
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                do {
                    try {
                        NRM tempNRM = new NRM(mCursor.getInt(mCursor.getColumnIndex("Nrm_id")),
                                mCursor.getString(mCursor.getColumnIndex("Nrm_text")));
                        nrms.add(tempNRM);
                    } catch (Exception e) {e.printStackTrace();}
                } while (mCursor.moveToNext()) ;
            }
        }
        mCursor.close();
        db.close();
        return nrms;
    }



    /**
     * Same upsert as insertNRM on TblMessage: an existing Message_id gets its text replaced,
     * otherwise a row is added, and the message screen is told afterwards.
     */
    public void insertMessage (int id, String msg) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(MESSAGE_ID, id);
        cv.put(MESSAGE_TEXT, msg);
        Cursor mCursor = db.query(TBL_MESSAGE, new String[] {"Message_id", "Message_text"}, MESSAGE_ID + "=?",
                new String[] { String.valueOf(id)}, null, null, null, null);
        if (mCursor.getCount() > 0) {
            db.update(TBL_MESSAGE, cv, MESSAGE_ID + "=" + id,null);
        } else {
            db.insert(TBL_MESSAGE, null, cv);
        }
        mCursor.close();
        db.close();
        ctx.sendBroadcast(new Intent(MessageFragment.MESSAGE_UPDATE_RECEIVER));
    }


    /**
     * Returns every stored message as Message objects of id and text.
     */
    public List<Message> getAllMessages() {
        List<Message> msgs = new ArrayList<Message>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor mCursor = db.query(TBL_MESSAGE, new String[] {"Message_id", "Message_text"}, null,
                null, null, null, null, null);
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                do {
                    try {
                        Message tempMesg = new Message(mCursor.getInt(mCursor.getColumnIndex("Message_id")),
                                mCursor.getString(mCursor.getColumnIndex("Message_text")));
                        msgs.add(tempMesg);
                    } catch (Exception e) {e.printStackTrace();}
                } while (mCursor.moveToNext()) ;
            }
        }
        mCursor.close();
        db.close();
        return msgs;
    }


    /**
     * Upsert keyed on the Vehicle text itself: if the value is already stored its rows are
     * rewritten with the same value, so the table holds each vehicle string once. Vehicle_id is
     * never written here and stays null.
     */
    public void insertVehicle (String vID) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(VEHICLE, vID);
        String[] vehicleArgs = new String[] { String.valueOf(vID) };
        Cursor mCursor = db.rawQuery("SELECT * FROM TblVehicle WHERE Vehicle=?", vehicleArgs);
        if (mCursor.getCount() > 0) {
            db.update(TBL_VEHICLE, cv, VEHICLE + "=?", vehicleArgs);
        } else {
            db.insert(TBL_VEHICLE, null, cv);
        }
        mCursor.close();
        db.close();
    }


    /**
     * Reads only the Vehicle column and wraps each value in a Vehicle; returns an ArrayList rather
     * than a List.
     */
    public ArrayList<Vehicle> getAllVehicles() {
        ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor mCursor = db.query(TBL_VEHICLE, new String[] {VEHICLE}, null,
                null, null, null, null, null);
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                do {
                    try {
                        Vehicle tempVehicle = new Vehicle(mCursor.getString(mCursor.getColumnIndex(VEHICLE)));
                        vehicles.add(tempVehicle);
                    } catch (Exception e) {e.printStackTrace();}
                } while (mCursor.moveToNext()) ;
            }
        }
        mCursor.close();
        db.close();
        return vehicles;
    }



    /**
     * Same upsert as insertNRM on TblExpense, keyed on Expense_id, followed by the expense update
     * broadcast.
     */
    public void insertExpense (int id, String msg) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(EXPENSE_ID, id);
        cv.put(EXPENSE_TEXT, msg);
        Cursor mCursor = db.query(TBL_EXPENSE, new String[] {EXPENSE_ID, EXPENSE_TEXT}, EXPENSE_ID + "=?",
                new String[] { String.valueOf(id)}, null, null, null, null);
        if (mCursor.getCount() > 0) {
            db.update(TBL_EXPENSE, cv, EXPENSE_ID + "=" + id,null);
        } else {
            db.insert(TBL_EXPENSE, null, cv);
        }
        mCursor.close();
        db.close();
        ctx.sendBroadcast(new Intent(ExpenseFragment.EXPENSE_UPDATE_RECEIVER));
    }


    /**
     * Returns every expense row as Expense objects of id and text, in cursor order.
     */
    public List<Expense> getAllExpenses () {
        List<Expense> expenses = new ArrayList<Expense>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor mCursor = db.query(TBL_EXPENSE, new String[] {EXPENSE_ID, EXPENSE_TEXT}, null,
                null, null, null, null, null);
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                do {
                    try {
                        Expense tempExpense = new Expense(mCursor.getInt(mCursor.getColumnIndex(EXPENSE_ID)),
                                mCursor.getString(mCursor.getColumnIndex(EXPENSE_TEXT)));
                        expenses.add(tempExpense);
                    } catch (Exception e) {e.printStackTrace();}
                } while (mCursor.moveToNext()) ;
            }
        }
        mCursor.close();
        db.close();
        return expenses;
    }

    /**
     * Drops all six tables and rebuilds them through onCreate, so every stored row is lost on any
     * version change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TBL_TRANSACTION);
        db.execSQL("DROP TABLE IF EXISTS " + TBL_MESSAGE);
        db.execSQL("DROP TABLE IF EXISTS " + TBL_EXPENSE);
        db.execSQL("DROP TABLE IF EXISTS " + TBL_JOB);
        db.execSQL("DROP TABLE IF EXISTS " + TBL_NRM);
        db.execSQL("DROP TABLE IF EXISTS " + TBL_VEHICLE);

        onCreate(db);

    }


    /**
     * Plays the raw beep resource once through the context kept in ctx.
     */
    public void notifySound() {
        // Creates a new player on every call, plays at full volume on both channels and releases
        // it when done.
        MediaPlayer mediaPlayer = MediaPlayer.create(ctx, R.raw.beep );
        mediaPlayer.setVolume(1.0f, 1.0f);
        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
        mediaPlayer.start();
    }

}
